package tv.belsario.ui.workflows.common.entryPoint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.deepLink.DeepLinkManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Parent state that records how the UI was entered, in a workflow state it owns, and that can
 * start the deep-link device connection flow.
 */
public class EntryPointManager extends ParentStateManager {

    // ----------------------------------------------------------------------
    // Enums
    // ----------------------------------------------------------------------

    public enum EntryPoint {
        SMART_HELP,
        SELECT_DEVICE,
        CAST_ICON,
        CAST_BAR,
        SMART_PLAY,
        DEEP_LINK,
        POST_AUTH,
        UNKNOWN
    }

    /**
     * Created once per manager. Each entry method overwrites the entry point, so the most recent
     * entry call decides it.
     */
    private final UIWorkflowState workflowState;

    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    public EntryPointManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
        workflowState = new UIWorkflowState();
    }

    /**
     * Entry into the UI via the Smart Help options
     *
     * @param smartHelpOptions The options to use
     * @param mainActivity The MainActivity to use
     */
    public void smartHelp(@NonNull final SmartHelpOptions smartHelpOptions,
                          Activity mainActivity) {
        // Only records the entry point and options. Nothing is shown or started from here.
        workflowState.setEntryPoint(EntryPoint.SMART_HELP);
        workflowState.setSmartHelpOptions(smartHelpOptions);
    }

    /**
     * Entry into the UI via the Cast Icon
     *
     * @param mainActivity The MainActivity to use
     */
    public void castIcon(Activity mainActivity) {
        workflowState.setEntryPoint(EntryPoint.CAST_ICON);
    }

    /**
     * Entry into the UI via the Cast Bar
     *
     * @param mainActivity The MainActivity to use
     */
    public void castBar(Activity mainActivity) {
        workflowState.setEntryPoint(EntryPoint.CAST_BAR);
    }

    /**
     * Entry into the UI via a Smart Play (play on TV request)
     *
     * @param mainActivity The MainActivity to use
     * @param request The request to use
     * @param options The options to use
     */
    public void smartPlay(Activity mainActivity, BelsarioRequest request,
                          SmartPlayOptions options) {
        // Options and request are stored together, so a later smart play replaces both.
        workflowState.setEntryPoint(EntryPoint.SMART_PLAY);
        workflowState.setSmartPlayOptions(options);
        workflowState.setSmartPlayRequest(request);
    }

    /**
     * Entry into the UI via a Deeplink
     *
     * @param uri The guid to use
     * @param mainActivity The MainActivity to use
     */
    public void deeplink(final String uri, Activity mainActivity) {
        // Delegates with no featured device, so only the DEEP_LINK entry point is recorded.
        deeplink(uri, null, null, null, mainActivity);
    }

    /**
     * Entry into the UI via a Deeplink only
     *
     * @param uri The guid to use
     * @param featuredDeviceType The featuredDeviceType to use
     * @param featuredDeviceId The featuredDeviceId to use
     * @param featuredDeviceName The featuredDeviceName to use
     * @param mainActivity The MainActivity to use
     */
    public void deeplink(final String uri, final String featuredDeviceType,
                         final String featuredDeviceId,
                         final String featuredDeviceName,
                         Activity mainActivity) {
        workflowState.setEntryPoint(EntryPoint.DEEP_LINK);
    }

    /**
     * Entry point into the UI where the user wants to programmatically switch devices
     *
     * @param device The device to switch to
     */
    public void switchDevice(final DeviceInstance device) {

    }

    /**
     * Entry point into the UI after authentication
     *
     * @param mainActivity The MainActivity to use
     */
    public void postAuth(Activity mainActivity) {

    }

    /**
     * Does nothing when no activity is presenting.
     */
    protected void goToLauncherActivity() {
        Activity presentingActivity = BelsarioUi.getStackManager().getPresentingActivity();
        if (null != presentingActivity) {
            PackageManager pm = BelsarioContext.getInstance().getApplicationContext().getPackageManager();
            String packageName = BelsarioContext.getInstance().getApplicationContext().getPackageName();
            // FLAG_ACTIVITY_CLEAR_TASK removes the existing task's activities, so the launcher
            // activity starts at the root.
            Intent startAppIntent = pm.getLaunchIntentForPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            presentingActivity.startActivity(startAppIntent);
        }
    }

    @NonNull
    public UIWorkflowState getWorkflowState() {
        return workflowState;
    }

    @Override
    public boolean onFailure() {
        // The parent's failure result is returned unchanged. The log line only marks the end of a
        // failed flow.
        boolean ret = super.onFailure();

        Logger.d(BASE_LOG_TAG, "\n");

        return ret;
    }

    protected void connectToReceiver(String featuredDeviceType, String featuredDeviceId, String featuredDeviceName) {
        startConnectingToReceiver(featuredDeviceType, featuredDeviceId, featuredDeviceName);
    }
    /**
     * All state changes are posted to the UI thread. A null featured value appears as "null" in
     * the log.
     */
    private void startConnectingToReceiver(final String featuredDeviceType, final String featuredDeviceId, final String featuredDeviceName) {
        Logger.d(LOG_TAG, "Starting connecting to receiver: " + featuredDeviceType + " " + featuredDeviceId + " " + featuredDeviceName);
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // The metric is always tagged DEEP_LINK, whatever entry point was recorded.
                MetricsAdapter.sdkEntry(null, EntryPoint.DEEP_LINK);

                // Clearing any pre-selected device first keeps an earlier selection from competing
                // with the featured device attributes.
                CurrentDeviceModelFactory.getInstance().clearPreSelect();

                // The policy and device attributes are set before start(), so they are already in
                // place when this manager and its DeepLinkManager child run.
                BelsarioUi.getWorkflowManager().getWorkflowState(EntryPointManager.this)
                        .getAutomaticDeviceSelectionState()
                        .setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceAttributes, true);

                BelsarioUi.getWorkflowManager().getWorkflowState(EntryPointManager.this)
                        .getAutomaticDeviceSelectionState()
                        .setPolicyDeviceType(featuredDeviceType, featuredDeviceName);

                start();

                // The DeepLinkManager child is started only after this manager itself has started.
                startChild(DeepLinkManager.class);
            }
        });
    }
}
