// Told by ConfigFetchWaiter when the wait for the cloud config ends.
package tv.belsario.ui.workflows.common.entryPoint.configWaiter;

public interface IConfigFetchWaitListener {

    /**
     * @param isSuccess true when the config arrived in time, false on failure or timeout
     */
    void didFinish(boolean isSuccess);
}
