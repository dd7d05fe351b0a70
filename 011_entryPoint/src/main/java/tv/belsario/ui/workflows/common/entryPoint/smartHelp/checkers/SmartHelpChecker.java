/*
 * Gates the smart help flow in two stages. First, the hours since any card was shown must reach
 * the configured minimum, or the supplied checker command never runs. Second, the command runs
 * with a timeout, and its success is re-validated in the callback: the host activity must still be
 * visible, and the most recently created entry point manager must still be SMART_HELP. Only then
 * is the smart play count optionally reset and the command's result forwarded. Failures are passed
 * on unchanged, except that a null error is replaced by a generic one.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.stack.CardStatManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class SmartHelpChecker {

    /**
     * Passed to setTimeout on the checker command before each execute.
     */
    private static final long CHECKER_COMMAND_TIMEOUT = 2000L;
    public void shouldProceedWithFlow(@NonNull final FlowCheckerCommand runFlowCheckerConfig,
                                      @NonNull final ICommandCallback callback) {

        boolean isMinimumGapSinceLastCardShownOK = true;

        CardStatManager statManager =
                BelsarioUi.getStackManager().getCardStatManager();

        long hoursSinceCardShown =
                statManager.hoursSinceCardShown(Card.ANY);

        {
            // With a configured minimum of 24 hours and a card shown 5 hours ago, this fails and
            // the checker command is not executed.
            isMinimumGapSinceLastCardShownOK = hoursSinceCardShown >= UiConfigManager.getInstance().getFlowSmartHelpMinimumGapInHours();

            if (!isMinimumGapSinceLastCardShownOK) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Not enough time since cards shown previously"));
                return;
            }
        }

        // The timeout is set before execute so that it applies to this run.
        runFlowCheckerConfig.setTimeout(CHECKER_COMMAND_TIMEOUT);
        runFlowCheckerConfig.execute(new ICommandCallback() {
                @Override
                public void onSuccess(Object result) {
                    boolean isHostAppViewVisible = false;

                    // Checked again here because time has passed while the command ran, and the
                    // user may have left the host screen.
                    isHostAppViewVisible = isHostAppViewVisible();

                    if (!isHostAppViewVisible) {
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Host app presenting activity no longer visible"));
                        return;
                    }

                    EntryPointManager lastEntryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
                    // Reads the last created manager rather than one tied to this request, so a
                    // newer entry point of another kind makes this result stale. A null manager
                    // also counts as stale.
                    boolean canPlay = null != lastEntryPointManager && lastEntryPointManager.getWorkflowState().getEntryPoint().equals(EntryPointManager.EntryPoint.SMART_HELP);
                    if (canPlay) {
                        resetSmartPlayFrequency();
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "New SDK entry point triggered while we were processing this in bg"));
                    }

                }

                @Override
                public void onFailure(BelsarioError error) {
                    // Ensures the caller always receives a non-null error.
                    if (null != error)
                        callback.onFailure(error);
                    else
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Child flow returned failure"));
                }
        });
    }

    @VisibleForTesting
    public boolean isHostAppViewVisible() {
        Activity lastPresentedActivity = BelsarioUi.getStackManager().getHostActivity();
        Activity currentActivity = AppStateMonitor.getInstance().getVisibleActivity();

        // The host activity must be the very activity now visible. A null host activity always
        // gives false.
        return null != lastPresentedActivity && lastPresentedActivity.equals(currentActivity);
    }

    private void resetSmartPlayFrequency() {
        // When the config flag is off, the smart play count is left untouched.
        if (!UiConfigManager.getInstance().getFlowSmartHelpResetSmartPlay())
            return;

        // A fresh checker is enough because the count it resets lives in a static field or in
        // storage, not in the instance.
        SmartPlayChecker smartPlayChecker = new SmartPlayChecker();
        smartPlayChecker.resetSmartPlayCount();
    }

}
