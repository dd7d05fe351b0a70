/*
 * Shows an overlay card inviting the user to install the app on one device supplied by the
 * controller, and passes the confirm tap back to the controller as userDidYes. The shown metric is
 * reported in onCreate; the layout, device info, title, subtitle and button label are filled in
 * onViewCreated. Each text has a default and a guided variant, and the guided one is picked when
 * the device's controller cannot launch an app store. Without a controller, none of these steps
 * runs.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.ActionControlsView;
import tv.belsario.ui.presentations.views.DeviceInfoStackView;
import tv.belsario.ui.presentations.views.SmartInstallView;
import tv.belsario.utils.Logger;

public class SmartInstallOverlayFragment extends OverlayFragment<SmartInstallCardContract.Controller> implements SmartInstallCardContract.View {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected final String LOG_TAG = getClass().getSimpleName();

    /**
     * Factor given to resizeDeviceIcon once the view is about to draw.
     */
    private final static float RESIZE_ICON_MULTIPLIER = 2.0f;

    private SmartInstallView smartInstallView;

    @Override
    public String getCardName() {
        return "SMART_INSTALL_OVERLAY_CARD";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SmartInstallCardContract.Controller controller = getCardController();
        if (null != controller) {
            MetricsAdapter.smartInstallCardShown(controller.getAppInstallDevice());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setContentView(R.layout.vzb_fragment_smart_install_overlay);

        smartInstallView = view.findViewById(R.id.vzb_smartinstall_introduction_view);

        SmartInstallCardContract.Controller cardController = getCardController();
        if (null != cardController) {


            DeviceInstance appInstallDevice = cardController.getAppInstallDevice();
            // With no device, the headers, label and click listener are never set, so the card
            // offers no working confirm action.
            if (null == appInstallDevice) {
                Logger.e(LOG_TAG, "The installed device is not valid.");
                return;
            }
            DeviceInfoStackView deviceInfoStackView = smartInstallView.getDeviceInfoStackView();
            deviceInfoStackView.getDeviceInfoView().setDevice(appInstallDevice);

            // The icon resize waits for the first pre-draw, after layout, when sizes are known;
            // the listener removes itself so the resize happens once rather than before every
            // frame, and returning true lets that frame draw.
            smartInstallView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    smartInstallView.getViewTreeObserver().removeOnPreDrawListener(this);
                    smartInstallView.getDeviceInfoStackView().getDeviceInfoView().resizeDeviceIcon(RESIZE_ICON_MULTIPLIER);
                    return true;
                }
            });

            String title = getTitle(appInstallDevice);
            deviceInfoStackView.getHeaderStackView().setTitleTextView(title);

            String subtitle = getSubtitle(appInstallDevice);
            deviceInfoStackView.getHeaderStackView().setSubTitleTextView(subtitle);

            ActionControlsView actionControlsView = smartInstallView.getActionControlsView();
            actionControlsView.getConfirmActionButton().setText(getConfirmActionLabel(appInstallDevice));
            actionControlsView.getConfirmActionButton().setOnClickListener(installNowClickListener);
        }
    }

    private String getTitle(DeviceInstance appInstallDevice) {

        UiConfigManager uiConfigProvider = UiConfigManager.getInstance();
        UiConfigTextEnricher uiConfigtextEnricher = new UiConfigTextEnricher(getContext());

        String title = uiConfigProvider.getCardSmartInstallTitle();

        // The guided template replaces the default before enrichment, so whichever template is
        // chosen receives the device's details.
        if (!appInstallDevice.mDeviceController.canLaunchAppStore()) {
            title = uiConfigProvider.getCardSmartInstallGuidedTitle();
        }

        title = uiConfigtextEnricher.enrichText(title, appInstallDevice);


        return title;
    }

    private String getSubtitle(DeviceInstance appInstallDevice) {
        UiConfigManager uiConfigProvider = UiConfigManager.getInstance();
        UiConfigTextEnricher uiConfigtextEnricher = new UiConfigTextEnricher(getContext());

        // The default subtitle goes through toString, while the guided subtitle is used as
        // returned.
        String subtitle = uiConfigProvider.getCardSmartInstallSubtitle().toString();

        if (!appInstallDevice.mDeviceController.canLaunchAppStore()) {
            subtitle = uiConfigProvider.getCardSmartInstallGuidedSubtitle();
        }

        subtitle = uiConfigtextEnricher.enrichText(subtitle, appInstallDevice);
        return subtitle;
    }

    private String getConfirmActionLabel(DeviceInstance appInstallDevice) {
        UiConfigManager uiConfigProvider = UiConfigManager.getInstance();

        // Unlike the title and subtitle, the label is not passed through the text enricher.
        String label = uiConfigProvider.getCardSmartInstallConfirmActionLabel();
        if (!appInstallDevice.mDeviceController.canLaunchAppStore()) {
            label = uiConfigProvider.getCardSmartInstallGuidedConfirmActionLabel();
        }

        return label;
    }

    /**
     * Created once per fragment; the tap goes through the private userDidYes so that a missing
     * controller is skipped.
     */
    private final View.OnClickListener installNowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            userDidYes();
        }
    };

    // Controller Methods

    private void userDidYes() {
        SmartInstallCardContract.Controller controller = getCardController();
        if (null != controller) {
            controller.userDidYes();
        }
    }


}
