/*
 * Runs the smart help subflows as child managers in a fixed order: cast introduction, then smart
 * install, then smart handoff, then finish. onChildFinished picks the next child from the type of
 * the child that just ended. When it receives a manager from a finished child, this manager
 * finishes and passes that manager on instead of continuing the chain.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.entryPoint.smartHelp.SmartInstallManagerV2;

public class SmartHelpManager extends ParentStateManager {

    public SmartHelpManager(TreeStateManager p) {
        super(p);
    }

    @Override
    public boolean start(TreeStateManager parent) {
        if (!super.start(parent)) {
            return false;
        }

        boolean shouldPerformSmartHelp = true;

        // 1. Introduce Cast
        startChild(CastIntroductionManager.class);

        return true;
    }

    @Override
    protected boolean onChildFinished(TreeStateManager childManager) {
        if (!super.onChildFinished(childManager)) {
            return false;
        }

        // When a manager is received, it is handed on through onFinish and no further subflow in
        // the chain is started.
        if (null != childManager) {
            onFinish(childManager);
        } else if (childStateManager instanceof CastIntroductionManager) {
            // 2. Smart Install
            startChild(SmartInstallManagerV2.class);
        } else if (childStateManager instanceof SmartInstallManagerV2) {
            // 3. Smart Handoff
            startChild(SmartHandoffManager.class);
        } else {
            // Reached after smart handoff, or for any child type not listed above.
            onFinish();
        }

        return true;
    }
}
