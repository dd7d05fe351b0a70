/*
 * Shared base for the Smartcast commands. It keeps the screen config, service instance and port,
 * builds the https base URL once in the constructor, and provides the argument check that each
 * subclass repeats at the start of action.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * @className: SmartcastBaseCommand
 * 
 */
public class SmartcastBaseCommand<T> extends Command<T> {

    /**
     * Public for tests; otherwise written only by createControlURLBase.
     */
    @VisibleForTesting
    public String mControlURLBase;

    protected ScreenDeviceConfig screenDeviceConfig;
    protected ServiceInstance serviceInstance;
    protected String smartCastPort;

    // CONSTRUCTOR

    public SmartcastBaseCommand(ScreenDeviceConfig theScreenDeviceConfig, ServiceInstance theServiceInstance, String smartCastPort) {
        this.screenDeviceConfig = theScreenDeviceConfig;
        this.serviceInstance = theServiceInstance;
        this.smartCastPort = smartCastPort;
        createControlURLBase();
    }

    @Override
    protected void action(ICommandCallback<T> commandCallback) {
        // Subclasses override this with the actual request
    }

    protected String getControlURLBase() {
        return mControlURLBase;
    }

    protected void createControlURLBase() {
        if (hasInvalidArgs()) {
            mControlURLBase = "";
            return;
        }
        mControlURLBase = "https://" + serviceInstance.getRealIP() + ":" + smartCastPort;
    }

    protected boolean hasInvalidArgs() {
        // A null config, instance or port is invalid, and so is an empty app store ID or package
        // name. An empty port string passes.
        if (null == screenDeviceConfig || TextUtils.isEmpty(screenDeviceConfig.mAppStoreId) || TextUtils.isEmpty(screenDeviceConfig.mPackageName)) {
            return true;
        }
        if (null == serviceInstance) {
            return true;
        }
        if (null == smartCastPort) {
            return true;
        }
        return false;
    }

}
