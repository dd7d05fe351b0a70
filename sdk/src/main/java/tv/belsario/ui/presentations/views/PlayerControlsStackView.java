// Controls of the v2 player card, stacked top to bottom: the connected TV, the video seek bar, the
// playback buttons and the TV's volume bar.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

public class PlayerControlsStackView extends LinearLayout {

    private static final String LOG_TAG = PlayerControlsStackView.class.getSimpleName();

    private static final int INTERNAL_MARGIN_DP = 16;

    private final DeviceInfoView mDeviceInfoView;
    private final VideoControlSeekBar mVideoControlSeekBar;
    private final PlaybackControlsView mPlaybackControlsView;
    private final AudioControlSeekBar mAudioControlSeekBar;

    public PlayerControlsStackView(Context context) {
        this(context, null);
    }

    public PlayerControlsStackView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerControlsStackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        int margin = (int) (INTERNAL_MARGIN_DP * getResources().getDisplayMetrics().density);

        mDeviceInfoView = new DeviceInfoView(context);
        addView(mDeviceInfoView, stackParams(0));

        mVideoControlSeekBar = new VideoControlSeekBar(context);
        addView(mVideoControlSeekBar, stackParams(margin));

        mPlaybackControlsView = new PlaybackControlsView(context);
        addView(mPlaybackControlsView, stackParams(margin));

        // Stays hidden until a device controller that supports volume control is set.
        mAudioControlSeekBar = new AudioControlSeekBar(context);
        addView(mAudioControlSeekBar, stackParams(margin));
    }

    /**
     * Shows the device in the device row and hands its controller to the volume bar. With no device
     * the device row keeps what it showed and the volume bar hides.
     */
    public void setDevice(@Nullable DeviceInstance device) {
        Logger.d(LOG_TAG, "setDevice: " + device);
        if (null != device) {
            mDeviceInfoView.setDevice(device);
        }
        mAudioControlSeekBar.setDeviceController(null != device ? device.mDeviceController : null);
    }

    public void setOnDeviceInfoClickListener(@Nullable OnClickListener listener) {
        mDeviceInfoView.setOnClickListener(listener);
    }

    public void setOnVideoControlButtonClickListener(
            @Nullable PlaybackControlsView.OnVideoControlButtonClickListener listener) {
        mPlaybackControlsView.setOnVideoControlButtonClickListener(listener);
    }

    public void setOnVideoPositionChangeListener(
            @Nullable VideoControlSeekBar.OnVideoPositionChangeListener listener) {
        mVideoControlSeekBar.setOnVideoPositionChangeListener(listener);
    }

    /**
     * Hands the TV's video status to the seek bar and the playback buttons.
     */
    public void updateStatus(VideoStatusMessage status) {
        mVideoControlSeekBar.updateStatus(status);
        mPlaybackControlsView.updateStatus(status);
    }

    private static LayoutParams stackParams(int topMargin) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }
}
