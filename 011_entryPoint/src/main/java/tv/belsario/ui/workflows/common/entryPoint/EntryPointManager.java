/*
 * Records which entry point started a workflow in a state object owned by this manager, and can
 * relaunch the app's launcher activity. The smart help, cast icon, smart play and deep link calls
 * each overwrite the stored entry point, while switchDevice and postAuth leave it unchanged. Other
 * code reads the state through getWorkflowState, for example to confirm that the latest entry
 * point is still smart help before acting on a background result.
 */
package tv.belsario.ui.workflows.common.entryPoint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class EntryPointManager extends ParentStateManager {

    public enum EntryPoint {
        SMART_HELP, SELECT_DEVICE, CAST_ICON, SMART_PLAY, DEEP_LINK, POST_AUTH, UNKNOWN;
    }

    /**
     * Created once per manager and never reassigned, so every caller of getWorkflowState shares
     * one instance holding whichever entry point was set last.
     */
    private final UIWorkflowState workflowState = new UIWorkflowState();

    public EntryPointManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    public void smartHelp(Activity activity) {
        workflowState.setEntryPoint(EntryPoint.SMART_HELP);
    }

    public void switchDevice(DeviceInstance device) {
    }

    public void castIcon(Activity activity) {
        workflowState.setEntryPoint(EntryPoint.CAST_ICON);
    }

    public void smartPlay(Activity activity) {
        workflowState.setEntryPoint(EntryPoint.SMART_PLAY);
    }

    public void deeplink(String guid, Activity activity) {
        workflowState.setEntryPoint(EntryPoint.DEEP_LINK);
    }

    public void postAuth(Activity activity) {
    }

    protected void goToLauncherActivity() {
        Activity activity = BelsarioUi.getStackManager().getPresentingActivity();
        // With no presenting activity there is nothing to start from, so the relaunch is skipped.
        if (null != activity) {
            PackageManager pm = BelsarioContext.getInstance().getApplicationContext().getPackageManager();
            String packageName = BelsarioContext.getInstance().getApplicationContext().getPackageName();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(launchIntent);
        }
    }

    @NonNull
    public UIWorkflowState getWorkflowState() {
        return workflowState;
    }

}
