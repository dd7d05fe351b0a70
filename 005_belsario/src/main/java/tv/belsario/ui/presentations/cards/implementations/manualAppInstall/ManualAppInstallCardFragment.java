/*
 * Shows the manual app install card: a header, a television view with an app-store overlay, the
 * selected device's thumbnail and a confirm button, with the text taken from UI config and filled
 * in with the selected device's name. onViewCreated stores the root view, applies any cached
 * window insets and registers for an insets-changed local broadcast, and each broadcast reapplies
 * the insets. onDestroyView unregisters that receiver, and a tap on the button forwards a dismiss
 * to the controller.
 */
package tv.belsario.ui.presentations.cards.implementations.manualAppInstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.EdgeUtils;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.StyleableBelsarioTelevisionView;
import tv.belsario.ui.presentations.views.BelsarioButton;
import tv.belsario.ui.presentations.views.BelsarioImageView;
import tv.belsario.ui.presentations.views.BelsarioTextView;
import tv.belsario.utils.Logger;

public class ManualAppInstallCardFragment extends BaseFragment<ManualAppInstallCardContract.Controller> implements ManualAppInstallCardContract.View {

    private static final String LOG_TAG = "ManualAppInstallCardFragment";
    /**
     * Null until onViewCreated; the broadcast receiver checks it so a broadcast arriving before
     * then is ignored.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MetricsAdapter.logStage(MetricsEvent.MANUAL_APP_INSTALL_CARD_SHOWN, 0L, 0L);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.vzb_fragment_manual_app_install, container, false);
    }

    /**
     * Reapplies the insets each time the insets-changed broadcast arrives, as long as a root view
     * exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(LOG_TAG, "onReceive: " + intent.getAction() + " - " + intent.getExtras() + " rootView: " + rootView);
            if (null == rootView) {
                Logger.w(LOG_TAG, "rootView is null");
                return;
            }
            applyInsets();
        }
    };

    private void applyInsets() {
        // Insets are applied only when EdgeUtils already holds activity insets; otherwise nothing
        // changes until a broadcast arrives.
        if (null != EdgeUtils.getActivityInsets()) {
            Logger.d(LOG_TAG, "onViewCreated: Applying cached insets: " + EdgeUtils.getActivityInsets());
            EdgeUtils.applyInsets(rootView, 0, 0, 0, 0, false, true, false, true, true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        BelsarioTextView headingTextView = view.findViewById(R.id.vzb_manualAppInstall_headerTextView);
        headingTextView.setText(getTitle());

        StyleableBelsarioTelevisionView televisionView = view.findViewById(R.id.vzb_manualAppInstall_televisionView);
        televisionView.showAppStoreOverlay(getAppIcon());

        // Device Thumbnail
        BelsarioImageView deviceThumbnailImageView = view.findViewById(R.id.vzb_manualAppInstall_deviceThumbnail);
        updateDeviceThumbnail(deviceThumbnailImageView);

        BelsarioButton button = view.findViewById(R.id.vzb_manualAppInstall_button);
        button.setText(getConfirmActionLabel());
        button.setOnClickListener(mDismissButtonClickListener);

        // Must be assigned before the next two calls, since applyInsets pads this view and
        // registerForInsets takes its context.
        rootView = view;
        applyInsets();
        registerForInsets();
    }

    private void registerForInsets() {
        Logger.d(LOG_TAG, "onViewCreated: Unregistering receiver first");
        // Unregistering first keeps a second onViewCreated from registering the same receiver
        // twice.
        unregisterForInsets();
        Logger.d(LOG_TAG, "onViewCreated: Registering receiver for insets changed event");
        IntentFilter filter = new IntentFilter("tv.belsario.action.INSETS_CHANGED");
        LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterForInsets() {
        // With no context there is no LocalBroadcastManager to reach, so the unregister is
        // skipped.
        if (null == getContext()) {
            return;
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.d(LOG_TAG, "onDestroyView: unregistering receiver, context = " + getContext());
        // Pairs with the registration in onViewCreated so the receiver does not outlive the view
        // it pads.
        unregisterForInsets();
    }

    private String getTitle() {

        // The configured title is a template; its placeholders are replaced only when a device is
        // selected.
        String headerTextViewTitle = UiConfigManager.getInstance().getCardManualAppInstallTitle();

        DeviceInstance deviceInstance = getSelectedDevice();
        if (null != deviceInstance) {
            UiConfigTextEnricher uiConfigTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> replacemap = new HashMap<>();
            // The "<screen_device_type>" and "<screen_friendly_name>" placeholders get the device
            // type's name and the friendly name.
            replacemap.put("<screen_device_type>", deviceInstance.getDeviceType().getDeviceName());
            replacemap.put("<screen_friendly_name>", deviceInstance.mFriendlyName);
            headerTextViewTitle = uiConfigTextEnricher.enrichText(headerTextViewTitle, replacemap);
        }
        return headerTextViewTitle;
    }

    /**
     * Uses the same two placeholders and substitution as getTitle, starting from the configured
     * confirm label.
     */
    private String getConfirmActionLabel() {
        String cardManualAppInstallConfirmActionLabel = UiConfigManager.getInstance().getCardManualAppInstallConfirmActionLabel();

        DeviceInstance deviceInstance = getSelectedDevice();
        if(null != deviceInstance){
            UiConfigTextEnricher uiConfigTextEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> replaceconfirmActionLabelMap = new HashMap<>();
            replaceconfirmActionLabelMap.put("<screen_device_type>", deviceInstance.getDeviceType().getDeviceName());
            replaceconfirmActionLabelMap.put("<screen_friendly_name>", deviceInstance.mFriendlyName);
            cardManualAppInstallConfirmActionLabel = uiConfigTextEnricher.enrichText(cardManualAppInstallConfirmActionLabel, replaceconfirmActionLabelMap);
        }
        return cardManualAppInstallConfirmActionLabel;
    }


    private void updateDeviceThumbnail(BelsarioImageView imageView) {
        // With no selected device, the thumbnail from the layout is left as it is.
        DeviceInstance deviceInstance = getSelectedDevice();
        if (null != deviceInstance) {
            int screenDeviceImageResource = UiUtils.getDeviceInstanceThumbnailResource(deviceInstance);
            imageView.setImageResource(screenDeviceImageResource);
        }
    }

    /*
     * Return the Belsario icon when the device's app is Belsario, otherwise the app icon from the theme
     */
    private Drawable getAppIcon() {
        String appName = getAppName();
        // The comparison ignores case; an empty name, from no device or a failed lookup, falls
        // back to the themed app icon.
        if (!TextUtils.isEmpty(appName) && appName.equalsIgnoreCase("Belsario")) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.vzb_ic_vga);
        } else {
            return UiUtils.resolveDrawableFromAttr(getActivity(), R.attr.vzb_appIcon);
        }
    }

    private String getAppName() {
        // Empty unless the selected device's screen config supplies an app name.
        String appName = "";

        DeviceInstance deviceInstance = getSelectedDevice();
        if (null != deviceInstance) {
            try {
                appName = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mAppName;
            } catch (Exception ex) {
                Logger.w(LOG_TAG, ex.getLocalizedMessage());
            }
        }
        return appName;
    }

    /**
     * A tap only forwards a dismiss to the controller, and nothing happens
     * without one.
     */
    private final View.OnClickListener mDismissButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ManualAppInstallCardContract.Controller controller = getCardController();
            if (null != controller) {
                controller.userDidTapDismissButton();
            }

        }
    };
}
