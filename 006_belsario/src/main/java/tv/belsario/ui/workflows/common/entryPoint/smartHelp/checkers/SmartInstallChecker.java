/*
 * Decides whether the smart install subflow may run and, if so, which device to offer it for. The
 * same ordered gates as in cast introduction run first: API subflow bit, remote switch with a day
 * gap, local network, a non-empty device cache and no active session. Next the allowed device list
 * is stored in fields and walked one device at a time through asynchronous recursion. The walk
 * succeeds with a SuccessBlock wrapping the first eligible device whose app is missing, or whose
 * install query fails while unpaired devices are included and the device needs pairing. Both
 * fields are reset at each call, so overlapping walks on one instance would share one index.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;

import org.json.JSONObject;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.stack.CardStatManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.SuccessBlock;
import tv.belsario.utils.BelsarioError;

public class SmartInstallChecker extends FlowCheckerCommand<SuccessBlock> {

    /**
     * The list returned by the cache once the gates pass; the walk reads this reference instead of
     * asking the cache again.
     */
    @VisibleForTesting
    ArrayList<DeviceInstance> allowedDevices;

    /**
     * Position of the next device to examine. It is advanced before each examination, so no device
     * is visited twice within one walk.
     */
    @VisibleForTesting
    int allowedDeviceIndex;

    @Override
    public void shouldProceedWithFlow(@NonNull final ICommandCallback<SuccessBlock> callback) {

        // Check if enabled in API options (bit 8 = smart install subflow)
        EntryPointManager entryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
        boolean includeSmartInstallSubflow = false;

        if (null != entryPointManager) {
            SmartHelpOptions smartHelpOptions = entryPointManager.getWorkflowState().getSmartHelpOptions();
            includeSmartInstallSubflow = (null != smartHelpOptions && ((smartHelpOptions.enabledSubflows & SmartHelpOptions.SUBFLOW_SMART_INSTALL) != 0));
        }

        boolean enableRule0 = includeSmartInstallSubflow;

        if (!enableRule0) {
            Logger.v(LOG_TAG, "Subflow enable rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Subflow enable rule failed"));
            return;
        }

        // Check if enabled via remote config
        CardStatManager cardStatManager =
                BelsarioUi.getStackManager().getCardStatManager();

        // Unlike cast introduction, the gap here counts only from the last SMART_INSTALL card.
        long daysSinceCardShown = cardStatManager.daysSinceCardShown(Card.SMART_INSTALL);
        int minimumGap = UiConfigManager.getInstance().getFlowSmartInstallMinimumGapInDays();
        boolean enableRule1 = UiConfigManager.getInstance().getFlowSmartInstallEnable() &&
                daysSinceCardShown >= minimumGap;

        if (!enableRule1) {
            Logger.v(LOG_TAG, "Minimum gap rule failed. Gap=" +
                    minimumGap +
                    "daysSinceCardShown=" + daysSinceCardShown);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                    "Config check failed for showing smart install"));
            return;
        }

        // Check local network availability
        boolean enableRule2 = Environment.getNetworkInfo().isConnectedToLocalNetwork();

        if (!enableRule2) {
            Logger.v(LOG_TAG, "Smart Install wifi and device check rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
            return;
        }

        // Check if there are any devices discovered
        boolean enableRule3 = (DeviceCache.getInstance().getAllowedDeviceCount() != 0);

        if (!enableRule3) {
            Logger.v(LOG_TAG, "Smart Install wifi and device check rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
            return;
        }

        // Do NOT show if some session is there
        if (CurrentDeviceModelFactory.getInstance().isSelectedDeviceConnectingOrConnected()) {
            Logger.v(LOG_TAG, "Smart Install no selected device check rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Some device seems to have been selected"));
            return;
        }

        // Both fields are reset on every call, so each walk starts from the first device.
        allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
        allowedDeviceIndex = 0;

        // The chosen device is wrapped with true in a SuccessBlock, while the walk's error is
        // passed through unchanged.
        checkInstallStatusOfAllowedDevices(new ICommandCallback<DeviceInstance>() {
            @Override
            public void onSuccess(DeviceInstance deviceInstance) {
                callback.onSuccess(new SuccessBlock(true, deviceInstance));
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    @VisibleForTesting
    void checkInstallStatusOfAllowedDevices(ICommandCallback<DeviceInstance> callback) {

        // At most six devices are examined per walk. Example: with 8 allowed devices, the walk
        // fails once the index reaches 6, whether or not devices 7 and 8 lack the app.
        final int MAX_DEVICES = 6;
        if (allowedDeviceIndex >= allowedDevices.size() || allowedDeviceIndex >= MAX_DEVICES) {
            Logger.v(LOG_TAG, "Smart Install no allowed device without installed app check failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No allowed device without installed app"));
            return;
        }

        final DeviceInstance device = allowedDevices.get(allowedDeviceIndex);
        // Incrementing before any async call means each recursive step resumes at the following
        // device.
        allowedDeviceIndex++;

        JSONObject flowSmartInstallGuidedConfig =
                UiConfigManager.getInstance().getFlowSmartInstallGuided(
                        device.mBelsarioDeviceType.mConfigName);

        // getValueOrDefault(false) treats the guided option as disabled when it can't be read from
        // the config.
        final boolean isSmartInstallGuidedEnabled = (Boolean)
                JSONReadHelper.readBoolean(flowSmartInstallGuidedConfig, "enable").getValueOrDefault(false);

        // A device is skipped when it needs no app install, or when it can neither launch an app
        // store nor use guided install, since there is nothing to offer for it.
        if (!device.mDeviceController.requiresAppInstall() ||
                (!device.mDeviceController.canLaunchAppStore() &&
                        !isSmartInstallGuidedEnabled)) {
            checkInstallStatusOfAllowedDevices(callback);
            return;
        }

        // The install check is asynchronous, so the recursion continues from inside its callbacks
        // and only one device is queried at a time.
        device.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAppInstalled) {
                if (isAppInstalled) {

                    checkInstallStatusOfAllowedDevices(callback);
                } else {

                    callback.onSuccess(device);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {

                boolean shouldIncludeUnpairedDevices =
                        UiConfigManager.getInstance().getFlowSmartInstallIncludeUnpairedDevices();

                // A failed install query selects the device only when config includes unpaired
                // devices and the device requires pairing; any other failure moves on to the next
                // device.
                if (shouldIncludeUnpairedDevices &&
                        device.mDeviceController.requiresPairing()) {
                    Logger.d(LOG_TAG, "UNPAIRED DEVICE FOUND " + device.getDeviceType() + " Show SmartInstallCard");
                    callback.onSuccess(device);
                } else {

                    checkInstallStatusOfAllowedDevices(callback);
                }
            }
        });
    }
}
