package tv.belsario.ui.workflows.common.entryPoint.smartPlay;

import java.util.Locale;

import tv.belsario.api.SmartPlayCardVisibility;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.Logger;

/**
 * SmartPlayChecker internally uses a play count and determines the target device
 * based on the config settings
 */
public class SmartPlayChecker {
    private static final String LOG_TAG = "SmartPlayChecker";

    // Play count used when the count is not persisted across sessions
    private static int smartPlayCount = 0;

    // Options of the smart play request being checked, or null
    private SmartPlayOptions smartPlayOptions;

    public void setSmartPlayOptions(SmartPlayOptions smartPlayOptions) {
        this.smartPlayOptions = smartPlayOptions;
    }

    /**
     * Decides the target early without advancing the play count. Without network or allowed
     * devices, it selects and returns the phone. A null result means the user still has to pick.
     */
    public DeviceInstance precheckTargetDevice() {

        // No network or no discovered devices
        if (!Environment.isConnectedToLocalNetwork() ||
                DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
            return DeviceInstance.getLocalDevice();
        }

        // Target Device not decided
        DeviceInstance targetDevice = checkTargetDevice(false);
        // Play on phone
        if (targetDevice == DeviceInstance.getLocalDevice()) {
            // The check above did not count. This call advances the count once for the play going
            // to the phone; its result is ignored.
            checkIfSmartPlayFrequencyForcesPlayOnPhone(true);
            return DeviceInstance.getLocalDevice();
        }

        return targetDevice;
    }

    public DeviceInstance checkTargetDevice() {
        return checkTargetDevice(true);
    }

    /**
     * An already connected screen device always wins. In repeat-until-select mode, the phone is
     * chosen only if it is already connected and the count forces it. Otherwise null means ask the
     * user.
     */
    private DeviceInstance checkTargetDevice(boolean mayIncrementPlayCount) {
        DeviceInstance currentDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();

        if (null != currentDevice)
            return currentDevice;

        else if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
            // In case we are waiting for the user to select a device
            CurrentDeviceModel.DeviceState currentState =
                    CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
            if (currentState == CurrentDeviceModel.DeviceState.PHONE_CONNECTED
                    && checkIfSmartPlayFrequencyForcesPlayOnPhone(mayIncrementPlayCount))
                // Play on phone
                return DeviceInstance.getLocalDevice();
            else
                return null;
        }
        else if (checkIfSmartPlayFrequencyForcesPlayOnPhone(mayIncrementPlayCount))
            return DeviceInstance.getLocalDevice();

        else
            return null;
    }

    /**
     * True means play on the phone. A frequency of 0 or less always forces the phone. Otherwise
     * every play whose count is a multiple of the frequency is offered to a device. For example,
     * with frequency 3 in memory, counts 0,1,2,3 give false,true,true,false.
     */
    public boolean checkIfSmartPlayFrequencyForcesPlayOnPhone(boolean mayIncrementCount) {
        // A request that forces the smart play card to show or hide overrides the frequency
        if (null != smartPlayOptions && smartPlayOptions.smartPlayCardVisibility != SmartPlayCardVisibility.SmartPlayCardVisibilityShowHideBasedOnConfiguration)
            return smartPlayOptions.smartPlayCardVisibility == SmartPlayCardVisibility.SmartPlayCardVisibilityForceHide;

        int nPlays;
        int smartPlayFrequency = UiConfigManager.getInstance().getFlowSmartPlayFrequency();
        if (smartPlayFrequency <= 0)
            return true;

        if (UiConfigManager.getInstance().getFlowSmartPlayPersistAcrossSessions()) {

            nPlays = BelsarioStorage.getSmartPlayCount();

            int n;

            if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
                // Pre-increment nPlays to get the value of the play count we are currently on.
                nPlays++;
                // The advanced count is both checked and saved. For example, stored 2 with
                // frequency 3 gives 3%3=0, which saves 0 and returns false.
                nPlays = nPlays % smartPlayFrequency;
                n = nPlays;
            } else {
                // Store the next play count, wrapping around at smartPlayFrequency
                n = nPlays + 1;
                n = n % smartPlayFrequency;
            }

            if (mayIncrementCount) {
                BelsarioStorage.setSmartPlayCount(n);
            }

        } else {
            if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
                nPlays = smartPlayCount;
                nPlays++;
                nPlays = nPlays % smartPlayFrequency;
            } else {
                nPlays = smartPlayCount;
                nPlays = nPlays % smartPlayFrequency;
            }

            // The in-memory count grows without wrapping, because the modulo is applied on each
            // read.
            if (mayIncrementCount)
                smartPlayCount++;
        }

        Logger.v(LOG_TAG, String.format(Locale.US,"nPlays = %d | smartPlayFrequency = %d", nPlays, smartPlayFrequency));

        return nPlays != 0;
    }

    /**
     * Resets to 0 in repeat mode, since the check pre-increments it to 1, and to 1 otherwise.
     * Either way the next check sees a count of 1.
     */
    public void resetSmartPlayCount() {
        int resetFrequencyCount = 0;
        if (!UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice())
            resetFrequencyCount = 1;

        if (!UiConfigManager.getInstance().getFlowSmartPlayPersistAcrossSessions())
            smartPlayCount = resetFrequencyCount;
        else
            BelsarioStorage.setSmartPlayCount(resetFrequencyCount);
    }

}
