/*
 * Decides, before the flow goes on, whether device selection must wait for the remote config.
 * start reads the config mode. An already fetched config finishes at once. A fetch not started, or
 * no config, selects the phone and hands off to post-device selection. A fetch still in progress
 * within its two second budget starts a ConfigFetchWaiter, whose didFinish callback resumes the
 * decision; every other case falls back to the phone. The waiter is stopped in the stop, finish
 * and failure hooks, so its timer and config callback are cancelled when this manager ends.
 */
package tv.belsario.ui.workflows.common.entryPoint.configWaiter;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ConfigMode;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class ConfigFetchManager extends ParentStateManager implements IConfigFetchWaitListener {

    private ConfigFetchWaiter configFetchWaiter;
    /**
     * Total wait budget in seconds, counted from when the config fetch started rather than from
     * when this manager starts.
     */
    private static final Integer CONFIG_FETCH_WAIT_TIME = 2;

    public ConfigFetchManager(TreeStateManager p) {
        super(p);
    }

    @Override
    public boolean start(TreeStateManager parent) {
        // If the parent start refuses, no config check runs and no waiter is created.
        if (!super.start(parent)) {
            return false;
        }

        // Check the config status
        ConfigMode configMode = ConfigManager.getInstance().getConfigMode();

        if (null != configMode && configMode.equals(ConfigMode.CONFIG_SERVICE_MODE)) {
            Logger.v(LOG_TAG, "Invoking onFinish as config is already fetched");
            onFinish();
            return true;
        } else if (null != configMode && (configMode.equals(ConfigMode.CONFIG_FETCH_NOT_STARTED_MODE)
                || configMode.equals(ConfigMode.NO_CONFIG_MODE))) {
            Logger.v(LOG_TAG, "Invoking PlayOnPhone as config fetch not started or config fetch failed");
            setPhoneAsSelectedDeviceOnNoConfig();
            return true;
        } else if (null != configMode && configMode.equals(ConfigMode.CONFIG_FETCH_IN_PROGRESS_MODE)) {
            Long timeSinceConfigFetchStarted = ConfigManager.getInstance().timeSinceConfigFetchStartedInSeconds();
            // Example: a fetch started 1 second ago leaves 2 - 1 = 1 second for the waiter; at 2
            // seconds or more the result is 0 or less and control falls through to the phone
            // fallback.
            long timeRemainingForConfigfetch = CONFIG_FETCH_WAIT_TIME - timeSinceConfigFetchStarted;
            if (timeRemainingForConfigfetch > 0) {
                Logger.v(LOG_TAG, "Wait for config fetch to be completed remainingTime = " + timeRemainingForConfigfetch);
                configFetchWaiter = new ConfigFetchWaiter(this);
                configFetchWaiter.startWaitingWithTimeInSeconds(timeRemainingForConfigfetch);
                return true;
            }
        }
        // Reached for a null or unlisted mode, or when an in-progress fetch has already used up
        // its budget.
        Logger.v(LOG_TAG, "Invoking onFinish if config waiter time ended");

        setPhoneAsSelectedDeviceOnNoConfig();
        return true;
    }


    @Override
    protected boolean beforeStop() {
        // configFetchWaiter stays null unless start took the waiting branch, hence the null check
        // in all three hooks.
        if (null != configFetchWaiter) {
            configFetchWaiter.stopWaiting();
        }
        return super.beforeStop();
    }

    @Override
    protected boolean beforeOnFinish() {
        if (null != configFetchWaiter) {
            configFetchWaiter.stopWaiting();
        }
        return super.beforeOnFinish();
    }

    @Override
    protected boolean beforeOnFailure() {
        if (null != configFetchWaiter) {
            configFetchWaiter.stopWaiting();
        }
        return super.beforeOnFailure();
    }

    @Override
    public void didFinish(boolean isSuccess) {
        Logger.v(LOG_TAG, "Invoking onFinish as config waiter completed isSuccess = " + isSuccess);
        if (isSuccess) {
            onFinish();
        } else {
            setPhoneAsSelectedDeviceOnNoConfig();
        }
    }

    /**
     * Unlike plain onFinish, this passes a PostDeviceSelectionManager as the next manager, so the
     * flow continues with the local device already selected.
     */
    private void setPhoneAsSelectedDeviceOnNoConfig() {
        // Select the local device as the current device
        CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
        onFinish(new PostDeviceSelectionManager(this));
    }
}
