/*
 * Shows an overlay card that introduces casting, with a header title and subtitle, a list of
 * allowed devices and a confirm button, all texts taken from UiConfigManager. A tap on a listed
 * device and a tap on confirm both end in selectDevice, which passes the device to the card's
 * controller. Confirm picks the first entry of the cache's allowed list at the moment of the tap.
 */
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import tv.belsario.R;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.CastIntroductionView;
import tv.belsario.ui.presentations.views.DeviceListView;

public class CastIntroductionOverlayCard extends OverlayFragment<CastIntroductionCardContract.Controller>
        implements CastIntroductionCardContract.View {
    private CastIntroductionView introView;

    /**
     * Forwards a tapped list entry to selectDevice, the same path the confirm button takes.
     */
    private final DeviceListView.OnDeviceClickListener deviceClickListener = new DeviceListView.OnDeviceClickListener() {
        @Override
        public void onDeviceClicked(DeviceInstance deviceInstance) {
            selectDevice(deviceInstance);
        }
    };

    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The device comes from the cache at tap time, not from the rows on screen. With an
            // empty allowed list the tap does nothing.
            List<DeviceInstance> devices = DeviceCache.getInstance().getAllowedDeviceList();
            if (!devices.isEmpty()) {
                DeviceInstance firstDevice = devices.get(0);
                selectDevice(firstDevice);
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setContentView(R.layout.vzb_fragment_cast_introduction_overlay);

        UiConfigManager appConfig = UiConfigManager.getInstance();

        // Initialize IntroductionView
        introView = view.findViewById(R.id.vzb_castIntroduction_introduction_view);

        // Title
        introView.getHeaderStackView().getTitleTextView().setText(appConfig.getCardCastIntroductionTitle());

        // Subtitle
        introView.getHeaderStackView().getSubTitleTextView().setText(appConfig.getCardCastIntroductionSubtitle(), TextView.BufferType.SPANNABLE);

        // Devices
        introView.getDeviceListView().setOnDeviceClickListener(deviceClickListener);
        // Seeds the list from the cache once the view exists. Any later list arrives through
        // onDeviceListUpdated.
        onDeviceListUpdated(DeviceCache.getInstance().getAllowedDeviceList());

        // Confirm button
        introView.getActionControlsView().getConfirmActionButton().setText(appConfig.getCardCastIntroductionConfirmActionLabel());
        introView.getActionControlsView().getConfirmActionButton().setOnClickListener(confirmClickListener);
    }

    @Override
    public void onDeviceListUpdated(List<DeviceInstance> devices) {
        // onDeviceListUpdated can be called before onViewCreated assigns introView. Such calls are
        // dropped, and onViewCreated seeds the list from the cache instead.
        if (introView != null) {
            introView.getDeviceListView().updateData(devices);
        }
    }

    /**
     * The one exit for both tap paths. The device is handed to the controller only if one is
     * attached; otherwise the selection is dropped without notice.
     */
    private void selectDevice(@NonNull DeviceInstance device) {
        CastIntroductionCardContract.Controller presenter = getCardController();
        if (presenter != null) {
            presenter.onDeviceSelected(device);
        }
    }

    @Override
    public String getCardName() {
        return "CAST_INTRODUCTION_OVERLAY_CARD";
    }
}
