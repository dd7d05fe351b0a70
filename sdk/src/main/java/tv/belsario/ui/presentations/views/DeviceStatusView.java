// Status row of the unextended player card: the selected device, its connection state (with a
// spinner while connecting), the TV's volume while a video plays, and a disconnect (or cancel)
// button.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;

public class DeviceStatusView extends LinearLayout {

    private final DeviceInfoView mDeviceInfoView;
    private final BelsarioProgressSpinner mSpinner;
    private final BelsarioTextView mStatusTextView;
    private final AudioControlSeekBar mAudioControlSeekBar;
    private final BelsarioButton mDisconnectButton;

    /**
     * The volume bar shows only while both of these flags are true; each setter changes one flag
     * and then re-evaluates visibility, so the two may be called in either order.
     */
    private boolean mShowAudioController = false;
    private boolean mIsPlayingVideo = false;

    public DeviceStatusView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceStatusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        // The info view gets zero width and weight 1, so it takes all the row space the spinner,
        // added after it, leaves over.
        LinearLayout deviceRow = new LinearLayout(context);
        deviceRow.setOrientation(HORIZONTAL);
        deviceRow.setGravity(Gravity.CENTER_VERTICAL);
        mDeviceInfoView = new DeviceInfoView(context);
        deviceRow.addView(mDeviceInfoView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mSpinner = new BelsarioProgressSpinner(context);
        // The spinner has no real progress to report, so it spins; it stays hidden until setState
        // reports a connecting state.
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(GONE);
        deviceRow.addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(deviceRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mStatusTextView = new BelsarioTextView(context);
        addView(mStatusTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mAudioControlSeekBar = new AudioControlSeekBar(context);
        addView(mAudioControlSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mDisconnectButton = new BelsarioButton(context);
        // This label holds only until setState runs, which rewrites it for every state.
        mDisconnectButton.setText(UiConfigManager.getInstance().getCardDeviceStatusDisconnectButtonText());
        addView(mDisconnectButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A null device (none selected) leaves the last one shown.
     */
    public void setDevice(@Nullable DeviceInstance device) {
        // Returning early keeps both the shown device and the volume bar's controller from the
        // last non-null call.
        if (null == device) {
            return;
        }
        mDeviceInfoView.setDevice(device);
        mAudioControlSeekBar.setDeviceController(device.mDeviceController);
    }

    public void setState(CurrentDeviceModel.DeviceState deviceState) {
        UiConfigManager uiConfigManager = UiConfigManager.getInstance();
        String statusText;
        // Starts as true so that every state except SCREEN_CONNECTED, DISCONNECTED and
        // PHONE_CONNECTED, including any that reaches the default branch, shows the spinner; for
        // example SCREEN_PAIRING_STARTED gives the pairing text, a visible spinner and the cancel
        // label.
        boolean isConnecting = true;
        switch (deviceState) {
            case SCREEN_SELECTED:
                statusText = uiConfigManager.getCardDeviceStatusSelectedText();
                break;
            case SCREEN_POWER_ON_STARTED:
                statusText = uiConfigManager.getCardDeviceStatusPoweringOnText();
                break;
            case SCREEN_PAIRING_STARTED:
                statusText = uiConfigManager.getCardDeviceStatusPairingText();
                break;
            case SCREEN_INSTALL_STARTED:
                statusText = uiConfigManager.getCardDeviceStatusInstallingText();
                break;
            case SCREEN_APP_LAUNCH_STARTED:
                statusText = uiConfigManager.getCardLDeviceStatusLaunchingText();
                break;
            case SCREEN_CONNECTED:
                statusText = uiConfigManager.getCardDeviceStatusConnectedText();
                isConnecting = false;
                break;
            // Both states share the not-connected text without a spinner, yet the button below
            // still reads as cancel, since only SCREEN_CONNECTED gets the disconnect label.
            case DISCONNECTED:
            case PHONE_CONNECTED:
                statusText = uiConfigManager.getCardDeviceStatusNotConnectedText();
                isConnecting = false;
                break;
            // Any state not listed above falls back to the generic connecting text, with the
            // spinner shown.
            default:
                statusText = uiConfigManager.getCardDeviceStatusConnectingText();
                break;
        }
        mStatusTextView.setText(statusText);
        mSpinner.setVisibility(isConnecting ? VISIBLE : GONE);
        // While connecting the button cancels the connection
        mDisconnectButton.setText(CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == deviceState
                ? uiConfigManager.getCardDeviceStatusDisconnectButtonText()
                : uiConfigManager.getCardDeviceStatusCancelButtonText());
    }

    public void setIsPlayingVideo(boolean isPlayingVideo) {
        mIsPlayingVideo = isPlayingVideo;
        updateAudioControllerVisibility();
    }

    /**
     * The same listener receives clicks whether the button reads disconnect or cancel; the click
     * carries no state, so the listener has to tell the two cases apart itself.
     */
    public void setOnDisconnectionButtonClickListener(OnClickListener listener) {
        mDisconnectButton.setOnClickListener(listener);
    }

    /**
     * The volume control shows while a video plays, on a TV whose volume the SDK can set.
     */
    public void showAudioController(boolean showAudioController) {
        mShowAudioController = showAudioController;
        updateAudioControllerVisibility();
    }

    /**
     * Example: showAudioController(true) while no video plays leaves the bar GONE; a later
     * setIsPlayingVideo(true) makes it VISIBLE, and setIsPlayingVideo(false) hides it again.
     */
    private void updateAudioControllerVisibility() {
        mAudioControlSeekBar.setVisibility(mShowAudioController && mIsPlayingVideo ? VISIBLE : GONE);
    }
}
