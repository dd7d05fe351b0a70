// Leaf workflow state whose transitions may come from any thread (command callbacks, broadcasts,
// the UI): each transition runs under this state's lock, so only one of them wins.
package tv.belsario.ui.workflows.states.types;

import androidx.fragment.app.Fragment;

public abstract class ThreadSafeStateManager extends TreeStateManager {

    public ThreadSafeStateManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public synchronized boolean start(TreeStateManager nextState) {
        return super.start(nextState);
    }

    @Override
    public synchronized boolean resume(TreeStateManager nextState) {
        return super.resume(nextState);
    }

    @Override
    public synchronized boolean stop() {
        return super.stop();
    }

    @Override
    public synchronized boolean onFinish(TreeStateManager nextState) {
        return super.onFinish(nextState);
    }

    @Override
    public synchronized boolean onFailure() {
        return super.onFailure();
    }

    @Override
    protected synchronized boolean show() {
        return super.show();
    }

    @Override
    public synchronized void cardWasDismissed(Fragment fragment) {
        super.cardWasDismissed(fragment);
    }
}
