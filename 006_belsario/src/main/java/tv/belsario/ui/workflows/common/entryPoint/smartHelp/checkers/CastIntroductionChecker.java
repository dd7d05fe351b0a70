/*
 * Decides whether the cast introduction subflow may run by applying a fixed chain of gates in
 * order. The gates read shared state: the last created entry point manager's smart help options,
 * card display history, remote UI config, network state, the device cache and the current device
 * session. The first gate that fails reports through the callback's onFailure and returns at once,
 * so each call with a non-null callback gets exactly one result. onSuccess(true) is reported only
 * when every gate passes.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.List;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.stack.CardStatManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CastIntroductionChecker extends FlowCheckerCommand<Boolean> {

    @Override
    public void shouldProceedWithFlow(@NonNull final ICommandCallback<Boolean> callback) {
        // A null callback gets no result at all, because there is nowhere to report one, so the
        // method returns before reading any shared state.
        if (null == callback) {
            return;
        }

        // Check if enabled in API options (bit 4 = cast introduction subflow)
        EntryPointManager entryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
        boolean includeCastIntroSubFlow = false;

        // With no entry point manager yet, the flag stays false and the subflow counts as
        // disabled.
        if (null != entryPointManager) {
            SmartHelpOptions smartHelpOptions = entryPointManager.getWorkflowState().getSmartHelpOptions();
            // The subflow is on only when options exist and the SUBFLOW_CAST_INTRODUCTION bit is
            // set in the enabledSubflows mask; null options disable it.
            includeCastIntroSubFlow = (null != smartHelpOptions && ((smartHelpOptions.enabledSubflows & SmartHelpOptions.SUBFLOW_CAST_INTRODUCTION) != 0));
        }

        boolean enableRule0 = includeCastIntroSubFlow;

        if (!enableRule0) {
            Logger.v(LOG_TAG, "Subflow enable rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Subflow enable rule failed"));
            return;
        }

        // Check if enabled via remote config
        CardStatManager cardStatManager = BelsarioUi.getStackManager().getCardStatManager();

        // The gap counts from the last card of any kind, not only this one. Example: with
        // minimumGap 3, a card shown 2 days ago fails, while 3 days passes, since the test is >=.
        long daysSinceCardShown = cardStatManager.daysSinceCardShown(Card.ANY);
        int minimumGap = UiConfigManager.getInstance().getFlowCastIntroductionMinimumGapInDays();
        // Both the remote switch and the gap must hold, so a config disable fails regardless of
        // how long ago a card was shown.
        boolean enableRule1 = UiConfigManager.getInstance().getFlowCastIntroductionEnable() &&
                daysSinceCardShown >= minimumGap;

        if (!enableRule1) {
            Logger.v(LOG_TAG, "Minimum gap rule failed. Gap=" +
                    minimumGap +
                    "daysSinceCardShown=" + daysSinceCardShown);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                    "Config check failed for showing cast introduction"));
            return;
        }

        // Check local network availability
        boolean enableRule2 = Environment.getNetworkInfo().isConnectedToLocalNetwork();

        if (!enableRule2) {
            // A missing local network is reported with the same message as an empty device list
            // below, so the two cases can't be told apart from the text.
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
            return;
        }

        // Check if there are any devices discovered
        boolean enableRule3 = (DeviceCache.getInstance().getAllowedDeviceCount() != 0);

        if (!enableRule3) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
            return;
        }

        // Do NOT show if some session is there
        boolean enableRule4 = !CurrentDeviceModelFactory.getInstance().isSelectedDeviceConnectingOrConnected();

        // Fails while the selected device is connecting or already connected, so the introduction
        // is not offered during a session.
        if (!enableRule4) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Some device seems to have been selected"));
            return;
        }

        // All good, return success
        callback.onSuccess(true);
    }

    /**
     * Scans the allowed device list and returns true at the first device whose type is not
     * CHROMECAST. An empty list, or a list holding only CHROMECAST devices, gives false.
     */
    @VisibleForTesting
    public boolean checkNonChromecastDeviceAvailable() {

        List<DeviceInstance> allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
        for (DeviceInstance deviceInstance : allowedDevices) {
            if (deviceInstance.mBelsarioDeviceType != DeviceType.CHROMECAST) {
                return true;
            }
        }

        return false;
    }

}
