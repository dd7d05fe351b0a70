/*
 * Runs the gates shared by smart help subflows, then delegates to a subflow-specific
 * FlowCheckerCommand and relays its result. A cloud-driven reset is honored first. When a reset
 * subflow is due and present in the API options, only the matching command may proceed; it skips
 * the minimum gap and may have its storage entry rewritten at start. Otherwise the hours since any
 * card was shown must reach the configured gap. The command then runs with a timeout, and its
 * success is passed on only if the host activity is still visible and the last created entry point
 * is still SMART_HELP.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.stack.CardStatManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class SmartHelpChecker {

    private final static String LOG_TAG = "SmartHelpChecker";
    /**
     * Applied to every delegated command through setTimeout before it is executed.
     */
    private static final long CHECKER_COMMAND_TIMEOUT = 2000; // millisecs


    public void shouldProceedWithFlow(@NonNull FlowCheckerCommand checkerCommand,
                                      @NonNull ICommandCallback callback) {
        /**
         * Check basic criteria
         */

        // Check overall reset
        boolean enableRule1 = true;

        boolean shouldReset = SmartHelpUtil.INSTANCE.shouldReset();
        int resetSubFlow = SmartHelpUtil.INSTANCE.getResetSubFlow();
        boolean isResetSubflowPresentInAPIOptions = SmartHelpUtil.INSTANCE.isResetSubflowPresentInAPIOptions(resetSubFlow);
        // All four reset values are computed up front, but the command match matters only when a
        // reset is due and its subflow is in the API options.
        boolean matchesResetSubFlow = SmartHelpUtil.INSTANCE.doesCommandMatchResetSubflow(checkerCommand, resetSubFlow);

        if (shouldReset && isResetSubflowPresentInAPIOptions) {

            // While a reset is pending for another subflow, any other command is refused, which
            // leaves the next showing to the reset subflow.
            if (!matchesResetSubFlow) {
                String log = "Subflow enable rule failed. Cloud requires reset for subflow " +
                        resetSubFlow + " but current command is " +
                        checkerCommand;

                Logger.v(LOG_TAG, log);
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", log));
                return;
            }

            // The reset subflow skips the minimum-gap check, so it can show even if a card
            // appeared recently.
            enableRule1 = false;

            // Update subflow display time on remote config reset and storage
            String strStoreSuccessOn = UiConfigManager.getInstance().getFlowSmartHelpResetStoreSuccessOn();
            // The reset end time is written to storage here only with the "onStart" setting; other
            // settings leave storage untouched at this point.
            if ("onStart".equals(strStoreSuccessOn)) {

                long resetEndTime = UiConfigManager.getInstance().getFlowSmartHelpResetEndTime();

                int resetSubFlowId = SmartHelpUtil.INSTANCE.getResetSubFlow();
                String resetSubflowStorageKey = SmartHelpUtil.INSTANCE.getSubflowName(resetSubFlowId);
                // The entry is keyed by the reset subflow's name and holds JSON built from the
                // configured reset end time.
                BelsarioStorage.putJSONObject(resetSubflowStorageKey, SmartHelpUtil.INSTANCE.getJson(resetEndTime));
            }
        }

        CardStatManager cardStatManager =
                BelsarioUi.getStackManager().getCardStatManager();
        long hoursSinceAnyCardShown = cardStatManager.hoursSinceCardShown(Card.ANY);

        Logger.d(LOG_TAG, " enableRule1 = " + enableRule1 +
                ", hoursSinceAnyCardShown = " + hoursSinceAnyCardShown + " hours,  flow minimum gap = " +
                UiConfigManager.getInstance().getFlowSmartHelpMinimumGapInHours());

        if (enableRule1) {
            // Example: with a 24-hour gap and a card shown 10 hours ago, 10 < 24 fails the flow;
            // at 24 hours it proceeds.
            if (hoursSinceAnyCardShown < UiConfigManager.getInstance().getFlowSmartHelpMinimumGapInHours()) {
                Logger.d(LOG_TAG, "Not enough time since cards shown previously");
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Not enough time since cards shown previously"));
                return;
            }
        }
        // Set before execute, so the timeout is in place when the command starts.
        checkerCommand.setTimeout(CHECKER_COMMAND_TIMEOUT);

        // The command's result arrives asynchronously, so the visibility and entry-point checks
        // run against the state at completion, not at start.
        checkerCommand.execute(new ICommandCallback() {
            @Override
            public void onSuccess(Object successObject) {

                // Check if host activity is still visible
                boolean hostAppViewVisible = false;

                hostAppViewVisible = isHostAppViewVisible();
                if (!hostAppViewVisible) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Host app presenting activity no longer visible"));
                    return;
                }

                // Check if there is no parallel flow running already
                EntryPointManager lastEntryPointManager =
                        BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();

                // A missing or different last entry point means another SDK entry point was
                // created while the command ran, so this result is dropped as stale.
                boolean enableRule4 =
                        (null != lastEntryPointManager &&
                                lastEntryPointManager.getWorkflowState().getEntryPoint()
                                        .equals(EntryPointManager.EntryPoint.SMART_HELP));

                if (!enableRule4) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "New SDK entry point triggered while we were processing this in bg"));
                    return;
                }

                // The smart play count is reset only after all checks pass, just before success is
                // reported.
                resetSmartPlayFrequency();

                callback.onSuccess(successObject);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A null error from the command is replaced with a generic one, so the outer
                // callback always receives a non-null error.
                if (null != error) {
                    callback.onFailure(error);
                } else {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Child flow returned failure"));
                }
            }
        });
    }


    /**
     * True only when a host activity exists and equals the currently visible activity; a null host
     * gives false even when no activity is visible.
     */
    @VisibleForTesting
    public boolean isHostAppViewVisible() {

        Activity activityShowingStack = BelsarioUi.getStackManager().getHostActivity();
        Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();

        Logger.v(LOG_TAG, "Host activity = " + activityShowingStack +
                " Visible activity = " + visibleActivity);

        boolean hostAppViewVisible =
                (null != activityShowingStack &&
                        activityShowingStack.equals(visibleActivity));

        return hostAppViewVisible;
    }

    /**
     * Does nothing unless the remote config flag asks for it; otherwise a new SmartPlayChecker
     * clears the smart play count.
     */
    private void resetSmartPlayFrequency() {

        // Toggle is not there.
        if (!UiConfigManager.getInstance().getFlowSmartHelpResetSmartPlay()) {
            return;
        }

        // Reset smart play count.
        SmartPlayChecker smartPlayChecker = new SmartPlayChecker();
        smartPlayChecker.resetSmartPlayCount();
    }

}
