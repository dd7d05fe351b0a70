// First step of the cast icon flow: the first time the user taps the cast icon, shows the first
// time help (welcome) card when the UI config asks for it, then hands back to CastIconManager.
package tv.belsario.ui.workflows.common.entryPoint.castIcon;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * Finishes at once when the card is not due (already shown, turned off by the host through
 * disableFirstTimeHelpCard, or not enabled in the UI config) or no card could be shown. Otherwise
 * it ends when the user closes the card.
 */
public class FirstTimeManager extends ThreadSafeStateManager implements FirstTimeCardContract.Controller {

    public FirstTimeManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState)) {
            return false;
        }

        if (!BelsarioStorage.shouldShowWalkThrough()
                || !UiConfigManager.getInstance().getFlowHelpShowFirstTimeOnCastIcon()) {
            onFinish();
            return true;
        }

        show();
        if (null == view) {
            Logger.d(LOG_TAG, "No first time help card to show");
            onFinish();
        }
        return true;
    }

    @Override
    protected boolean show() {
        if (!super.show()) {
            return false;
        }

        view = BelsarioUi.getStackManager().showWelcomeCard(this);
        if (null != view) {
            // Shown once only
            BelsarioStorage.setShowWalkThrough(false);
        }
        return true;
    }

    /**
     * Closing the welcome card is the normal way on, not a failure.
     */
    @Override
    protected void onDismissed() {
        onFinish();
    }
}
