/*
 * Shows the device selection card as an overlay. It has the same allowed-device list,
 * launch-disabled check, help button and refresh signals as DeviceSelectionCardFragment, placed
 * inside an OverlayLayout that may be a DeviceListBottomSheetView. Unlike the plain card, it caps
 * the visible rows from a string resource, starts with the no-devices subtitle, and fills the list
 * during onViewCreated by running the allowed-list signal handler itself. When the overlay is a
 * bottom sheet, updateDeviceState also hands the allowed list to the sheet.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.DeviceListBottomSheetView;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.presentations.views.OverlayLayout;
import tv.belsario.utils.Logger;

public class DeviceSelectionOverlayCardFragment extends OverlayFragment<DeviceSelectionCardContract.Controller>
        implements DeviceSelectionCardContract.View {

    private static final String LOG_TAG = "CastButtonDeviceSelectionCardOverlayFragment";

    private DeviceListView deviceListView;
    /**
     * Bound in onViewCreated. Only its runtime type is used, to decide where updateDeviceState
     * sends the list.
     */
    private OverlayLayout bottomSheetView;

    /**
     * A device whose screen config carries a non-empty launch-disabled message gets a dialog and
     * is not selected. The local device, and any device whose lookup throws, go on to the
     * controller.
     */
    private DeviceListView.OnDeviceClickListener deviceClickListener = new DeviceListView.OnDeviceClickListener() {

        // The dialog's title is the device type's name. Its OK button only closes it.
        private void showLaunchDisabledDialog(DeviceInstance device, String errorMessage) {
            new AlertDialog.Builder(getContext())
                    .setTitle(device.getDeviceType().mDeviceName)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, null).show();
        }

        @Override
        public void onDeviceClicked(DeviceInstance device) {
            DeviceSelectionCardContract.Controller presenter = getCardController();

            // Check the screen device config for launch status
            if (!DeviceInstance.getLocalDevice().equals(device)) {
                try {
                    // Any exception from this chain is caught below and printed. The tap then
                    // proceeds to selection as if no message were set.
                    String launchDisabledErrorMessage = ConfigManager.getInstance().getScreenDeviceConfig(device.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;
                    if (!launchDisabledErrorMessage.isEmpty()) {
                        showLaunchDisabledDialog(device, launchDisabledErrorMessage);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A null controller means the tap ends here with no visible effect.
            if (presenter != null) {
                presenter.userDidSelectDevice(device);
            }
        }
    };

    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                Context context = view.getContext();
                // Uses the tapped view's context, not the fragment's, to start the help page.
                openHelpUrl(context);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fires on each creation of the fragment, not on resume.
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment host adds the view to container.
        return inflater.inflate(R.layout.vzb_fragment_device_selection_cast_button_overlay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bottomSheetView = view.findViewById(R.id.vzb_overlay_layout);
        deviceListView = view.findViewById(R.id.device_list_view);

        String title = UiConfigManager.getInstance().getCardCastIconTitle();
        // The subtitle starts as the no-devices text. The onAllowedDeviceListChanged call below
        // clears it to an empty string when the cache already holds devices.
        String subTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesSubTitle();
        deviceListView.setTitleText(title);
        deviceListView.setSubTitleText(subTitle);
        deviceListView.setOnDeviceClickListener(deviceClickListener);

        deviceListView.setShowPhoneAsOption(false);
        // Stays -1 when the fragment has no context, and then the resource is never read.
        float maxVisibleRows = -1;
        if (getContext() != null) {
            // The cap is stored as text and parsed as a float, so a value such as 2.5 is accepted.
            // Text that is not a number throws NumberFormatException here, inside onViewCreated.
            maxVisibleRows = Float.parseFloat(getContext().getResources().getString(R.string.vzb_device_selection_overlay_collapsed_device_count));
        }
        deviceListView.setMaxNumberOfVisibleRow(maxVisibleRows);

        // This will handle the no devices text from app config
        onAllowedDeviceListChanged();

        // Handle help button
        boolean shouldShowHelp = UiConfigManager.getInstance().getFlowCastIconShouldShowHelp();
        Logger.v(LOG_TAG, "View created - shouldShowHelp = " + shouldShowHelp);
        // The help text and listener are set only here. Later refreshes change only the button's
        // visibility.
        if (shouldShowHelp) {
            Button helpButton = deviceListView.getHelpButton();
            if (helpButton != null) {
                helpButton.setVisibility(View.VISIBLE);

                String helpText = UiConfigManager.getInstance().getCardCastIconHelpTitle();
                helpButton.setText(helpText);
                helpButton.setOnClickListener(helpClickListener);
            }
        }
    }

    /*
        LIFE CYCLE
     */

    @Override
    public void onResume() {
        super.onResume();

        Logger.v(LOG_TAG, "External signal - onResume deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        // Rebuilds from the cache on every resume, so changes missed while the fragment was not
        // resumed still show.
        refreshDevices();
    }

    @Override
    public void smoothScrollToListPosition(int position) {

    }

    @Override
    public String getCardName() {
        // Fixed name that identifies this overlay card.
        return "CAST_ICON_DEVICE_SELECTION_OVERLAY_CARD";
    }

    /*
        EXTERNAL SIGNALS
     */

    @Override
    public void onWifiStatusChanged() {
        Toast.makeText(getActivity(), "Handle Wifi State changed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAllowedDeviceListChanged() {
        // Also called directly from onViewCreated after deviceListView is bound, so that first
        // call always fills the list and sets the texts.
        Logger.i(LOG_TAG, "External signal - Allowed device list changed with deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        refreshDevices();
    }

    @Override
    public void onDeviceConnectionStatusChanged() {
        Logger.i(LOG_TAG, "External signal - Device connection status changed with deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        refreshDevices();
    }

    /*
        HELPER METHODS
     */

    private void refreshDevices() {
        // Null until onViewCreated, so signals that arrive before the view exists are dropped, and
        // onViewCreated or onResume rebuilds the list afterwards.
        if (deviceListView != null) {
            // deviceListView gets the allowed list here. updateDeviceState then sends the list
            // either to the bottom sheet or to deviceListView again.
            deviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            updateDeviceState();
        }
    }

    /**
     * Switches the title, the subtitle and the help visibility by the cache's allowed count, then
     * routes the list by overlay type. Example: with a count of 0 it shows the no-devices texts
     * and the help button if shouldShowHelp is true. With a count of 2 it shows the normal title,
     * sets the subtitle to an empty string, and hides help unless shouldShowHelpOnAvailableDevices
     * is true.
     */
    private void updateDeviceState() {
        // Update devices list
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {

            String noDevicesTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesTitle();
            String noDevicesSubTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesSubTitle();
            Logger.v(LOG_TAG, "No available devices - noDevicesTitle = " + noDevicesTitle
                    + " noDevicesSubTitle = " + noDevicesSubTitle);

            deviceListView.setTitleText(noDevicesTitle);
            deviceListView.setSubTitleText(noDevicesSubTitle);

            // Handle help button
            boolean shouldShowHelp = UiConfigManager.getInstance().getFlowCastIconShouldShowHelp();
            Logger.v(LOG_TAG, "shouldShowHelp = " + shouldShowHelp);
            if (shouldShowHelp) {
                Button helpButton = deviceListView.getHelpButton();
                if (helpButton != null) {
                    helpButton.setVisibility(View.VISIBLE);
                }
            }

        } else {

            String title = UiConfigManager.getInstance().getCardCastIconTitle();

            deviceListView.setTitleText(title);
            deviceListView.setSubTitleText("");

            // Handle help button
            boolean shouldShowHelpOnAvailableDevices = UiConfigManager.getInstance().getFlowCastIconShouldShowHelpOnAvailableDevices();
            Logger.v(LOG_TAG, "shouldShowHelpOnAvailableDevices = " + shouldShowHelpOnAvailableDevices);
            // Only hides. With the flag true, the button keeps whatever visibility onViewCreated
            // or an earlier empty state gave it.
            if (!shouldShowHelpOnAvailableDevices) {
                Button helpButton = deviceListView.getHelpButton();
                if (helpButton != null) {
                    helpButton.setVisibility(View.GONE);
                }
            }
        }
        if (deviceListView != null) {
            // A bottom-sheet overlay receives the allowed list directly. Any other layout, or a
            // null bottomSheetView, for which instanceof is false, sends it to deviceListView.
            if (bottomSheetView instanceof DeviceListBottomSheetView) {
                ((DeviceListBottomSheetView) bottomSheetView).updateData(DeviceCache.getInstance().getAllowedDeviceList());
            } else {
                deviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            }

        }
    }

    private void openHelpUrl(Context context) {
        // Recorded before the URL check, so every help tap counts, even when no page opens.
        MetricsAdapter.castIconCardHelpTapped();
        String url = UiConfigManager.getInstance().getCardCastIconHelpURL();
        // A null or empty URL skips the launch.
        if (!TextUtils.isEmpty(url)) {
            String action = Intent.ACTION_VIEW;
            try {
                Intent intent = new Intent(action, Uri.parse(url));
                // A null context skips the launch without notice, with the metric already
                // recorded.
                if (context != null) {
                    context.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                // No activity handles ACTION_VIEW for this URL. The failure is only logged.
                Logger.e(LOG_TAG, "Did not find a browser to launch helpURL");
            }
        }
    }
}
