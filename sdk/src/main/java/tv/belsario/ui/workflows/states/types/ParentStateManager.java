// Workflow state that runs child states one at a time: it pauses while a child runs and, when the
// child finishes or fails, resumes and decides in onChildFinished what comes next.
package tv.belsario.ui.workflows.states.types;

import androidx.annotation.NonNull;

import tv.belsario.utils.Logger;

public abstract class ParentStateManager extends TreeStateManager {

    public ParentStateManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    /**
     * Creates a child of the given class (through its constructor taking the parent state), makes
     * it the current child, pauses this state and starts the child. The child may finish within
     * its own start, in which case onChildFinished has already run when this returns.
     *
     * @return true if the child was started
     */
    protected boolean startChild(@NonNull Class<? extends TreeStateManager> childClass) {
        TreeStateManager child;
        try {
            child = childClass.getConstructor(TreeStateManager.class).newInstance(this);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "startChild(): cannot create " + childClass.getSimpleName(), e);
            return false;
        }

        if (!beforePause()) {
            Logger.w(LOG_TAG, "startChild(): not running, " + childClass.getSimpleName() + " not started");
            return false;
        }

        childStateManager = child;
        return child.start();
    }

    /**
     * Called by a child that finished (with the state it wants to run next, or null) or failed
     * (always null).
     */
    @Override
    public boolean resume(TreeStateManager nextState) {
        if (!super.resume(nextState)) {
            return false;
        }
        return onChildFinished(nextState);
    }

    /**
     * The child in childStateManager has ended and this state has resumed. Subclasses call super
     * first and go on only when it returns true, then start the next child or finish.
     *
     * @param nextState the state the child asked for, or null
     * @return true if this state is in charge and may act on the result
     */
    protected boolean onChildFinished(TreeStateManager nextState) {
        return isStateStartedOrResumed();
    }
}
