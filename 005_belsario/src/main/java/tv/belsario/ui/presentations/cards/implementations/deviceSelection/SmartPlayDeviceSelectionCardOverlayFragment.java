/*
 * Shows the smart-play device chooser as an overlay and decides what happens when it closes.
 * onViewCreated picks the title and subtitle from UI config, depending on whether the controller's
 * smart play options mark the request as coming from a smart notification, then fills the list
 * from the device cache. A tap sets isDeviceSelected and either shows a launch-disabled dialog or
 * passes the device to the controller. onDestroy reads that flag: if nothing was picked and the
 * last workflow state holds a smart play request with a callback, the requested video is played on
 * the phone instead.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioStatus;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.DeviceListBottomSheetView;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.presentations.views.OverlayLayout;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.utils.Logger;

public class SmartPlayDeviceSelectionCardOverlayFragment extends OverlayFragment<DeviceSelectionCardContract.Controller> implements DeviceSelectionCardContract.View
{
    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private final String LOG_TAG = this.getClass().getSimpleName();

    private OverlayLayout mOverlayLayout;
    private DeviceListView mDeviceListView;
    /**
     * Written only by the click listener and read only in onDestroy, where true suppresses the
     * play-on-phone fallback.
     */
    private boolean isDeviceSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MetricsAdapter.deviceSelectionCardShown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.vzb_fragment_device_selection_smart_play_overlay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOverlayLayout = view.findViewById(R.id.vzb_overlay_layout);
        mDeviceListView = view.findViewById(R.id.device_list_view);

        // With no controller there are no smart play options, so the plain smart-play title and
        // subtitle are used.
        DeviceSelectionCardContract.Controller controller = getCardController();
        boolean isFromSmartNotification = false;
        if (null != controller) {
            SmartPlayOptions smartPlayOptions = controller.getSmartPlayOptions();
            isFromSmartNotification = smartPlayOptions.isFromSmartNotification;
            if (isFromSmartNotification) {
                setSmartNotificationDeviceSelectionTitleSubTitle();
            } else {
                setDeviceSelectionTitleSubTitle();
            }
        }else{
            setDeviceSelectionTitleSubTitle();
        }

        // The bottom-sheet variant of the overlay gets a zero-height help button.
        if (mOverlayLayout instanceof DeviceListBottomSheetView) {
            ((DeviceListBottomSheetView) mOverlayLayout).setHelpButtonHeight(0);
        }
        // Stays -1 when the fragment has no context, and that value is passed to the list view
        // unchanged.
        float maxNumberOfVisibleRow = -1;

        if (null != getContext() ) {
            // The row count is stored as a string resource and parsed here, so a non-numeric value
            // would throw NumberFormatException.
            maxNumberOfVisibleRow = Float.parseFloat(getContext().getResources().getString(R.string.vzb_device_selection_overlay_collapsed_device_count));
        }
        mDeviceListView.setMaxNumberOfVisibleRow(maxNumberOfVisibleRow);
        // Lists the phone itself as a target; a tap on it is recognised below by comparing against
        // DeviceInstance.getLocalDevice().
        mDeviceListView.setShowPhoneAsOption(true);
        mDeviceListView.setOnDeviceClickListener(mDeviceClickListener);
        // Update available devices
        onAllowedDeviceListChanged();
    }

    /**
     * The DeviceInstance cast selects that enrichText overload while passing no device.
     */
    private void setDeviceSelectionTitleSubTitle() {
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayTitle());
        mDeviceListView.setSubTitleText(new UiConfigTextEnricher(getContext()).enrichText(UiConfigManager.getInstance().getCardSmartPlaySubTitle(), (DeviceInstance) null));
    }

    private void setSmartNotificationDeviceSelectionTitleSubTitle() {
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayNotificationTitle());
        mDeviceListView.setSubTitleText(new UiConfigTextEnricher(getContext()).enrichText(UiConfigManager.getInstance().getCardSmartPlayNotificationSubtitle(), (DeviceInstance) null));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Only a close without a device choice falls back to playback on the phone.
        if (!isDeviceSelected) {
            UIWorkflowState workflowState = BelsarioUi.getWorkflowManager().getLastWorkflowState();
            // Each link in the chain is null-checked, so a workflow with no smart play request or
            // no callback leaves the overlay closing silently.
            if (null != workflowState && null != workflowState.getSmartPlayRequest() && null != workflowState.getSmartPlayRequest().getCallback()) {
                callPlayOnPhoneOnDismiss();
            }
        }
    }

    private void callPlayOnPhoneOnDismiss() {
        // The video, start position and autoplay flag are the pending request held in
        // CurrentVideoModel.
        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        if (null != requestedVideo && null != requestedVideo.getAppVideoObject()) {
            long requestedStartPosition = CurrentVideoModel.getInstance().getRequestedVideoPosition();
            boolean requestedVideoShouldNotAutoPlay = CurrentVideoModel.getInstance().shouldRequestedVideoNotAutoPlay();

            MetricsAdapter.newMobileView(requestedVideo);

            CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
            // Any device state other than the two checked below keeps this default status.
            BelsarioStatus status = new BelsarioStatus();
            if (deviceState == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
                status = new BelsarioStatus(BelsarioStatus.USER_SELECTED_PLAY_ON_PHONE);
            } else if (deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
                status = new BelsarioStatus(5);
            }

            Activity presentingActivity = BelsarioUi.getStackManager().getPresentingActivity();
            // Autoplay is the inverse of the "should not auto play" flag, e.g. false there means
            // playback starts immediately.
            BelsarioContext.getInstance().playVideoOnPhone(presentingActivity, requestedVideo.getAppVideoObject(), requestedStartPosition, !requestedVideoShouldNotAutoPlay, status, null);
        } else {
            Logger.d(LOG_TAG, "RequestedVideo is null, nothing to play on phone.");
        }
    }

    private DeviceListView.OnDeviceClickListener mDeviceClickListener = new DeviceListView.OnDeviceClickListener() {
        @Override
        public void onDeviceClicked(DeviceInstance deviceInstance) {

            DeviceSelectionCardContract.Controller controller = getCardController();
            // Set before the launch-disabled check, so a tap that only opens the dialog still
            // counts as a selection for onDestroy.
            isDeviceSelected = true;

            // The local phone skips the config lookup and goes straight to the controller.
            if (!DeviceInstance.getLocalDevice().equals(deviceInstance)) {
                String lanchDisabledMessage = null;
                try {
                    // Any failure here, including a null message reaching isEmpty, is caught and
                    // printed, and the device is then selected as normal.
                    lanchDisabledMessage = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;
                    // A non-empty message blocks the selection: the dialog is shown and the
                    // controller is never told.
                    if (!lanchDisabledMessage.isEmpty()) {
                        showDialog(deviceInstance, lanchDisabledMessage);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (null != controller) {
                controller.userDidSelectDevice(deviceInstance);
            }
        }

        private void showDialog(DeviceInstance deviceInstance, String message) {
            // The OK button has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle(deviceInstance.getDeviceType().mDeviceName)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    };

    // DeviceSelectionCardContract.View methods

    @Override
    public void onWifiStatusChanged() {

    }

    @Override
    public void onAllowedDeviceListChanged() {
        // Guards calls that arrive before onViewCreated has looked up the views.
        if (null != mDeviceListView) {
            // The bottom-sheet overlay takes the device list itself, not the inner list view.
            if (mOverlayLayout instanceof DeviceListBottomSheetView) {
                ((DeviceListBottomSheetView) mOverlayLayout).updateData(DeviceCache.getInstance().getAllowedDeviceList());
            } else {
                mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            }
        }
    }

    @Override
    public void onDeviceConnectionStatusChanged() {}

    @Override
    public void smoothScrollToListPosition(int position) {}

    @Override
    public void showError(String errorMessage) {}

    @Override
    public String getCardName() {
        return "SMART_PLAY_DEVICE_SELECTION_OVERLAY_CARD";
    }
}
