/*
 * Runs the smart-help flow as a chain of children: a cast introduction first, then the smart
 * install step, then finishing.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.entryPoint.smartHelp.SmartInstallManagerV2;

public class SmartHelpManager extends ParentStateManager {

    public SmartHelpManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {

        if (!super.start(nextState)) {
            return false;
        }

        boolean shouldPerformSmartHelp = true;

        startChild(CastIntroductionManager.class);

        return true;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager nextState) {
        if (!super.onChildFinished(nextState)) {
            return false;
        }

        // A child that finishes with a next state ends this manager with that state, skipping the
        // install step.
        if(null != nextState) {
            onFinish(nextState);
            return true;
        }

        // Only the introduction leads to the install step; the install child finishing ends the
        // flow.
        if (childStateManager instanceof CastIntroductionManager) {
            startChild(SmartInstallManagerV2.class);
        } else {
            onFinish();
        }

        return true;
    }
}
