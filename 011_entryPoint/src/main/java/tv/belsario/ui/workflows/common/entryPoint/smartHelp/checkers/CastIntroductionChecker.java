/*
 * Decides whether the cast introduction may be shown and reports the answer through a callback.
 * The checks run in a fixed order: config enable flag and day gap first, then network and devices,
 * then the current selection. The first failing check calls onFailure with a message and stops,
 * and onSuccess(true) is reached only when every check passes.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.List;

import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.stack.CardStatManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CastIntroductionChecker extends FlowCheckerCommand<Boolean> {

    @Override
    public void shouldProceedWithFlow(@NonNull ICommandCallback<Boolean> callback) {

        // A null callback makes the method return at once, without evaluating any rule.
        if (null == callback) return;

        boolean isCastIntroEnabled = true;
        boolean isEnoughTimeSinceLastCardShown = true;
        boolean isLocalNetworkAvailable = true;
        boolean areDevicesAvailable = true;
        boolean isDeviceSelected = false;

        CardStatManager statManager =
                BelsarioUi.getStackManager().getCardStatManager();
        long daysSinceCardShown =
                statManager.daysSinceCardShown(Card.ANY);
        int gap =
                UiConfigManager.getInstance().getFlowCastIntroductionMinimumGapInDays();

        {
            isCastIntroEnabled = UiConfigManager.getInstance().getFlowCastIntroductionEnable();
            // With a gap of 7, cards last shown 3 days ago fail the check and 7 days ago pass it.
            // A gap of 0 or less lets any non-negative day count through.
            isEnoughTimeSinceLastCardShown = daysSinceCardShown >= gap;
            if (!isCastIntroEnabled || !isEnoughTimeSinceLastCardShown) {
                String msg = "Minimum gap rule failed. Gap=" + gap + "daysSinceCardShown=" + daysSinceCardShown;
                Logger.v(LOG_TAG, msg);
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Config check failed for showing cast introduction"));
                return;
            }

            isLocalNetworkAvailable = Environment.getNetworkInfo().isConnectedToLocalNetwork();
            // The && skips the device cache when there is no local network, and either case ends
            // in the same failure below.
            areDevicesAvailable = isLocalNetworkAvailable && DeviceCache.getInstance().getAllowedDeviceCount() != 0;
            if (!isLocalNetworkAvailable || !areDevicesAvailable) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
                return;
            }

            // Any state other than DISCONNECTED counts as selected, so a phone-connected state
            // also blocks the introduction.
            isDeviceSelected = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() != CurrentDeviceModel.DeviceState.DISCONNECTED;

            if (isDeviceSelected) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Some device seems to have been selected"));
                return;
            }
        }

        // After all checks, allow cast intro
        callback.onSuccess(true);
    }


    @VisibleForTesting
    public boolean checkNonChromecastDeviceAvailable() {
        List<DeviceInstance> allowedDeviceList = DeviceCache.getInstance().getAllowedDeviceList();
        for (DeviceInstance device : allowedDeviceList) {
            // Returns true on the first allowed device that is not a Chromecast. An empty list, or
            // a list of only Chromecasts, gives false.
            if (device.mBelsarioDeviceType != DeviceType.CHROMECAST) {
                return true;
            }
        }

        return false;
    }
}
