/*
 * Records how the UI flow was entered into one workflow state object owned by this manager, which
 * callers read back through getWorkflowState. Each entry method overwrites the stored entry point.
 * The smart help and smart play paths also store the options and request that came with them, so a
 * later call replaces what an earlier one stored. goToLauncherActivity restarts the app's own
 * launcher activity from whichever activity the stack manager reports as presenting, and
 * clearPreSelect resets the shared current device model's preselection.
 */
package tv.belsario.ui.workflows.common.entryPoint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * A class responsible for entry points of CastUI
 * This class records the entry point and its options in the workflow state
 */

public class EntryPointManager extends ParentStateManager {

    // ------------------------------------------------------------------------
    // Enums
    // ------------------------------------------------------------------------

    public enum EntryPoint {
        SMART_HELP,
        SELECT_DEVICE,
        CAST_ICON,
        CAST_BAR,
        SMART_PLAY,
        DEEP_LINK,
        POST_AUTH,
        /**
         * No method in this class records UNKNOWN; it is only available to other code that reads
         * or sets the entry point.
         */
        UNKNOWN
    }

    /**
     * One state instance lives as long as this manager. It is final and returned by reference, so
     * changes made through getWorkflowState's result are the same state these entry methods write.
     */
    private final UIWorkflowState workflowState = new UIWorkflowState();

    public EntryPointManager(TreeStateManager p) {
        super(p);
    }

    /**
     * The request may be null and is stored as given next to the options, so readers of the smart
     * help request must allow for null.
     */
    public void smartHelp(@NonNull SmartHelpOptions smartHelpOptions, @Nullable BelsarioRequest request,Activity activity) {
        workflowState.setEntryPoint(EntryPoint.SMART_HELP);
        workflowState.setSmartHelpOptions(smartHelpOptions);
        workflowState.setSmartHelpRequest(request);
    }


    public void castIcon(Activity activity) {
        workflowState.setEntryPoint(EntryPoint.CAST_ICON);
    }

    public void castBar(Activity activity) {
        workflowState.setEntryPoint(EntryPoint.CAST_BAR);
    }

    public void smartPlay(Activity activity, BelsarioRequest request, SmartPlayOptions smartPlayOptions) {
        workflowState.setEntryPoint(EntryPoint.SMART_PLAY);
        workflowState.setSmartPlayOptions(smartPlayOptions);
        workflowState.setSmartPlayRequest(request);
    }

    /**
     * Only the entry point is recorded; the guid is not stored in the workflow state.
     */
    public void deeplink(String guid, Activity activity) {
        workflowState.setEntryPoint(EntryPoint.DEEP_LINK);
    }

    public void postAuth(Activity activity) {
    }

    public void switchDevice(DeviceInstance device) {
    }

    /**
     * Does nothing when no activity is presenting. The launch intent is looked up by this app's
     * own package name, so the activity started is the app's launcher entry, with
     * FLAG_ACTIVITY_CLEAR_TASK added.
     */
    protected void goToLauncherActivity() {
        Activity presentingActivity = BelsarioUi.getStackManager().getPresentingActivity();

        if (null != presentingActivity) {
            PackageManager pm = BelsarioContext.getInstance().getApplicationContext().getPackageManager();
            String packageName = BelsarioContext.getInstance().getApplicationContext().getPackageName();

            Intent intent = pm.getLaunchIntentForPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            presentingActivity.startActivity(intent);

        }
    }

    @NonNull
    public UIWorkflowState getWorkflowState() {
        return workflowState;
    }

    /**
     * Works on the singleton current device model, so the cleared preselection is seen by every
     * user of that model, not only by this manager.
     */
    protected void clearPreSelect() {
        // Clear preselect when user selects a device
        CurrentDeviceModelFactory.getInstance().clearPreSelect();
    }
}
