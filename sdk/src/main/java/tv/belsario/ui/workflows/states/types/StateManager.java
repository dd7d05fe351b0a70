// Root of the workflow state types: a small state machine (start, pause, resume, stop, finish,
// failure) whose before* hooks accept or refuse each transition.
package tv.belsario.ui.workflows.states.types;

import tv.belsario.utils.Logger;

/**
 * A state of a UI workflow. Every public transition goes through its before* hook, which moves
 * the state only when the transition is allowed from the current state and returns whether it
 * did. Subclasses extend the hooks (calling super first) to act on accepted transitions.
 */
public abstract class StateManager {

    /**
     * Tag shared by all states, so the log of a whole workflow reads in one place.
     */
    protected static final String BASE_LOG_TAG = "StateManager";

    protected final String LOG_TAG = getClass().getSimpleName();

    protected enum State {
        INITIAL,
        STARTED,
        PAUSED,
        RESUMED,
        STOPPED,
        FINISHED,
        FAILED;

        @Override
        public String toString() {
            // Padded to 16 characters so the state column lines up with the card state column.
            return String.format("%16s", name());
        }
    }

    private volatile State mState = State.INITIAL;

    // ----------------------------------------------------------------------
    // Transitions
    // ----------------------------------------------------------------------

    public boolean start() {
        return beforeStart();
    }

    public boolean resume() {
        return beforeResume();
    }

    public boolean stop() {
        return beforeStop();
    }

    public boolean onFinish() {
        return beforeOnFinish();
    }

    public boolean onFailure() {
        return beforeOnFailure();
    }

    // ----------------------------------------------------------------------
    // Hooks
    // ----------------------------------------------------------------------

    /**
     * A state that is not running (new, stopped, finished or failed) can be started again.
     */
    protected boolean beforeStart() {
        if (isStateActive()) {
            return false;
        }
        setState(State.STARTED);
        return true;
    }

    /**
     * Only a running state can be paused, for example while a child state runs.
     */
    protected boolean beforePause() {
        if (!isStateStartedOrResumed()) {
            return false;
        }
        setState(State.PAUSED);
        return true;
    }

    /**
     * Only a paused state resumes.
     */
    protected boolean beforeResume() {
        if (State.PAUSED != mState) {
            return false;
        }
        setState(State.RESUMED);
        return true;
    }

    protected boolean beforeStop() {
        if (!isStateActive()) {
            return false;
        }
        setState(State.STOPPED);
        return true;
    }

    /**
     * A running or stopped state may finish; one that was never started or has already ended may
     * not.
     */
    protected boolean beforeOnFinish() {
        if (!isStateActive() && State.STOPPED != mState) {
            return false;
        }
        setState(State.FINISHED);
        return true;
    }

    protected boolean beforeOnFailure() {
        if (!isStateActive() && State.STOPPED != mState) {
            return false;
        }
        setState(State.FAILED);
        return true;
    }

    // ----------------------------------------------------------------------
    // Queries
    // ----------------------------------------------------------------------

    public boolean isStateStartedOrResumed() {
        return State.STARTED == mState || State.RESUMED == mState;
    }

    /**
     * True once the state has finished; false while it runs and after it failed.
     */
    public boolean isStateFinished() {
        return State.FINISHED == mState;
    }

    /**
     * True while the workflow is in progress: running, waiting for a child, or stopped without
     * having finished or failed.
     */
    public boolean isStateStartedOrPausedOrStopped() {
        return isStateActive() || State.STOPPED == mState;
    }

    private boolean isStateActive() {
        return State.STARTED == mState || State.PAUSED == mState || State.RESUMED == mState;
    }

    public String getStateNameString() {
        return getClass().getSimpleName();
    }

    private void setState(State state) {
        mState = state;
        Logger.d(BASE_LOG_TAG, String.format("%s %s", state, getStateNameString()));
    }
}
