package tv.belsario.ui.workflows.common.deviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.workflows.common.userAuth.UserAuthStateManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * DeviceSelectionCardManager handles interactions to and from DeviceSelectionView
 */
public class DeviceSelectionCardManager extends ParentStateManager implements
        DeviceSelectionCardContract.Controller {

    //******************************************************
    // LIFE CYCLE

    public DeviceSelectionCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    //******************************************************
    // STATE MANAGER

    @Override
    public boolean start(TreeStateManager nextState) {
        // Each exit path (onFinish and onFailure) reports the UI as hidden, so every shown call
        // here is paired with a hidden call.
        DiscoveryManager.getInstance().onBelsarioUIShown();
        if (!super.start(nextState)) return false;
        // After the host signed the user in (postAuth), the TV picked before goes on, with no list
        if (null != CurrentDeviceModelFactory.getInstance().getPreSelectedDevice()) {
            startChild(UserAuthStateManager.class);
        } else {
            show();
        }
        return true;
    }

    @Override
    protected boolean show() {
        if (!super.show()) return false;
        view = BelsarioUi.getStackManager().showDeviceSelectionCard(this);
        return true;
    }

    // The selected device is paired, then gets the app, before the device card connects to it.
    // When pairing or the install fails (the user dismissed its card), the device is let go and
    // the user picks again.
    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {
        if (!super.onChildFinished(nextState)) return false;
        if (!childStateManager.isStateFinished()) {
            if (null != CurrentDeviceModelFactory.getInstance().getSelectedDevice()) {
                CurrentDeviceModelFactory.getInstance().deselect();
            }
            // The list to pick from, when the TV went on without it
            show();
        } else if (childStateManager instanceof UserAuthStateManager) {
            if (null == nextState) {
                selectDevice(CurrentDeviceModelFactory.getInstance().getPreSelectedDevice());
            } else {
                // The host signs the user in; EntryPointManagerV2.postAuth goes on with the TV
                onFinish();
            }
        } else if (childStateManager instanceof PairingCardManager) {
            startChild(AppInstallCardManager.class);
        } else {
            shouldPopCardOnHide = false;
            onFinish();
        }
        return true;
    }

    @Override
    public boolean onFinish(TreeStateManager nextState) {
        // Paired with onBelsarioUIShown() in start().
        DiscoveryManager.getInstance().onBelsarioUIHidden();
        return super.onFinish(nextState);
    }

    @Override
    public boolean onFailure() {
        // Failure also ends the card, so discovery is told the UI is hidden just as on finish.
        DiscoveryManager.getInstance().onBelsarioUIHidden();
        return super.onFailure();
    }

    @Override
    protected void addModelListeners() {
        super.addModelListeners();

        // Each broadcast only forwards to the view. The view decides how to refresh.
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
                onAllowedDeviceListChanged();
            }
        }, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "SELECTED_DEVICE_STATE_CHANGED_EVENT received");
                onSelectedDeviceStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        // This is Android's connectivity broadcast action. It is used here as the Wi-Fi status
        // signal.
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "CONNECTIVITY_ACTION received");
                onWifiStatusChanged();
            }
        }, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    }

    //******************************************************
    // DEVICE SELECTION CARD CONTROLLER

    private void onWifiStatusChanged(){
        // The view is null while no card is attached. Events that arrive then are dropped, not
        // queued.
        if (null != view) {
            ((DeviceSelectionCardContract.View) view).onWifiStatusChanged();
        }
    }

    private void onAllowedDeviceListChanged() {
        if (null != view) {
            ((DeviceSelectionCardContract.View) view).onAllowedDeviceListChanged();
        }
    }

    @Override
    public void userDidSelectDevice(DeviceInstance device) {
        if (isDeviceAlreadySelectedOrInvalid(device)) return;
        if (DeviceInstance.getLocalDevice() == device) {
            selectDevice(device);
        } else {
            // A TV is kept, pre-selected, while the host signs the user in where it must
            CurrentDeviceModelFactory.getInstance().preSelect(device);
            startChild(UserAuthStateManager.class);
        }
    }

    private void selectDevice(DeviceInstance device) {
        CurrentDeviceModelFactory.getInstance().select(device);
        // The phone needs no pairing; post device selection plays on it
        if (CurrentDeviceModel.DeviceState.PHONE_CONNECTED == CurrentDeviceModelFactory.getInstance().getSelectedDeviceState()) {
            onFinish();
        } else {
            MetricsAdapter.deviceSelected();
            startChild(PairingCardManager.class);
        }
    }

    @Override
    public void userAcknowledgedTroubleShootingView() {

    }

    @Override
    public SmartPlayOptions getSmartPlayOptions() {
        // The options are read from the workflow state that owns this manager, not stored locally.
        return BelsarioUi.getWorkflowManager().getWorkflowState(this).getSmartPlayOptions();
    }

    /**
     * Only the connection-started, connected and app-launch-started states close the card. Every
     * other state leaves it open.
     */
    protected void onSelectedDeviceStateChanged() {
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory
                .getInstance().getSelectedDeviceState();
        switch (deviceState) {
            case SCREEN_CONNECTION_STARTED:
            case SCREEN_CONNECTED:
            case SCREEN_APP_LAUNCH_STARTED:
                Logger.d(LOG_TAG, "onFinish() - Device state changed to: " + deviceState);
                // Cleared before onFinish() so that finishing does not also pop the card.
                shouldPopCardOnHide = false;
                onFinish();
                break;

            default:
                break;
        }
    }

    /**
     * Checks if the given device is already selected (pre or otherwise)
     * OR if the device is invalid in some way (off and cannot be powered on)
     */
    protected boolean isDeviceAlreadySelectedOrInvalid(DeviceInstance device) {
        // A new PowerController is built on every call from the application context.
        PowerController powerController = new PowerController(
                BelsarioContext.getInstance().getApplicationContext());

        // Checks run in order: pre-selected, then selected, then powered off. The first match
        // wins. The device argument must be non-null, because equals is called on it.
        DeviceInstance preselectedDevice = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        // if this is the pre-selected device, then ignore it as we do
        // not want to re-trigger transitions
        if ((null != preselectedDevice) && device.equals(preselectedDevice)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - already pre-selected");
            return true;
        }

        // if this is the selected device, then ignore it as we do not
        // want to re-trigger transitions
        if ((null != selectedDevice) && device.equals(selectedDevice)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - already selected");
            return true;
        }

        // When a device is "off", we cannot connect to it, unless it can be
        // powered on. If it cannot be powered on, then show an error and
        // ignore the selection.
        if (device.isOff() && !powerController.canPowerOn(device)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - cannot be powered on");
            // Without a view, no error is shown, but the selection is still rejected.
            if (null != view) {
                view.showError(String.format("Power on your %1$s to play videos",
                        device.getDeviceType().getDeviceName()));
            }
            return true;
        }

        // False means the caller may go ahead with the selection.
        return false;
    }
}
