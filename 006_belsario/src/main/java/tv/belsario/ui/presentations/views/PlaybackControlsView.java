/*
 * Inflates a playback control bar with a fixed play/pause button and four configurable slots, and
 * forwards button taps to a single registered listener. Which buttons fill the slots comes from an
 * array resource, picked by whether the connected device supports closed captions and audio track
 * selection. updateStatus is the runtime entry point: it stores the latest status, which the seek
 * buttons read for position and duration, rebuilds the slots if the picked array changed, and then
 * enables or disables buttons and flips the play/pause icon. Buttons are looked up through
 * mButtonMap, so state calls for a kind that is not in the current slots do nothing.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * View that acts as a control bar for playback of video on the screen
 */
public class PlaybackControlsView extends FrameLayout implements VideoControlWidget {

    /*
     * LOCAL DATA
     */

    private static final String LOG_TAG = "PlayerControlsView";

    /**
     * Both steps are 30,000; the seek listeners add or subtract them from the status position, so
     * that position is taken in the same unit.
     */
    private static final long REWIND = 30 * 1000L; // 30 seconds
    private static final long FFWD = 30 * 1000L; // 30 seconds

    // Resource IDs from custom attribute set (TypedArray's)
    private int mButtonArrayDefaultResId;
    /**
     * These hold -1 until the matching attribute is found; getButtonArrayResourceId picks one of
     * the four by capability and maps -1 to the default array.
     */
    private int mButtonArrayCCSupportedResId;
    private int mButtonArrayAudioSupportedResId;
    private int mButtonArrayCCAndAudioSupportedResId;
    /**
     * Starts at 0, and Android resource ids are non-zero, so the first updateButtonLayout call
     * always builds the slots.
     */
    private int mCurrentButtonArrayResId;

    // Convenience map for storing buttons by resource ID
    private HashMap<Integer, BelsarioImageButton> mButtonMap = new HashMap<>();

    /**
     * Slots in array order: entry 0 goes to mButton1, 1 to mButton2, 2 to mButton3, 3 to mButton4;
     * the play/pause button is never reassigned.
     */
    private BelsarioImageButton mButton1;
    private BelsarioImageButton mButton2;
    private BelsarioImageButton mPlayPauseButton;
    private BelsarioImageButton mButton3;
    private BelsarioImageButton mButton4;

    /**
     * Optional theme overrides; when one is null, the matching SDK drawable is used at the point
     * the icon is set.
     */
    private Drawable mPlayButtonDrawable;
    private Drawable mPauseButtonDrawable;
    private Drawable mStopButtonDrawable;
    private Drawable mRewindButtonDrawable;
    private Drawable mFastForwardButtonDrawable;
    private Drawable mClosedCaptionsButtonDrawable;
    private Drawable mAudioButtonDrawable;

    // Flag to conditionally disable play button (toggle button) when playing
    // live video.
    private boolean mShouldDisablePlayPauseButtonForLive;

    // Keep track of Closed Caption state
    private boolean mIsCCActive;

    /**
     * Replaced whole by updateStatus; the seek listeners read position and duration from whichever
     * instance is current when they are clicked.
     */
    private volatile VideoStatusMessage mVideoStatus = new VideoStatusMessage();

    /**
     * At most one listener; while it is null, clicks still update local icon and caption state but
     * notify no one.
     */
    private OnVideoControlButtonClickListener mOnVideoControlButtonClickListener;

    /*
     * PUBLIC INTERFACE
     */

    public PlaybackControlsView(Context context) {
        this(context, null);
    }

    public PlaybackControlsView(Context context, AttributeSet attrs) {
        // The default style attribute lets a theme supply the button arrays and drawables without
        // any XML attributes.
        this(context, attrs, R.attr.vzb_playerControlsViewStyle);
    }

    public PlaybackControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    /* Initialization */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyle) {
        // Inflating into this view (attach to root) must happen before the findViewById calls
        // below, or they return null.
        LayoutInflater.from(context).inflate(R.layout.vzb_view_player_controls, this);

        // Components
        mButton1 = findViewById(R.id.playerControls_button1);
        mButton2 = findViewById(R.id.playerControls_button2);
        mPlayPauseButton = findViewById(R.id.vzb_player_control_button_play_pause);
        mButton3 = findViewById(R.id.playerControls_button3);
        mButton4 = findViewById(R.id.playerControls_button4);

        // Must follow the findViewById calls, because applying attributes lays out the slots and
        // sets their state.
        applyAttributeSet(context, attrs, defStyleAttr, defStyle);

        // Initial state
        setPlaying(true);
    }

    // Apply custom attribute set
    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyle) {
        // Load attributes
        final Resources.Theme theme = context.getTheme();
        // defStyle is always 0 from the constructors, so only defStyleAttr and the XML attributes
        // feed the array.
        final TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.VZBPlayerControlsView, defStyleAttr,
                defStyle);

        // -1 marks each array as unset, so a missing attribute falls back to the default array.
        mButtonArrayDefaultResId = mButtonArrayCCSupportedResId = mButtonArrayAudioSupportedResId = mButtonArrayCCAndAudioSupportedResId = -1;

        int count = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);

            // The loop visits only attributes actually present, so absent ones keep -1, null or
            // false.
            if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtons == attr) {

                mButtonArrayDefaultResId = a.getResourceId(attr, -1);

            } else if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtonsCCSupported == attr) {

                mButtonArrayCCSupportedResId = a.getResourceId(attr, -1);

            } else if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtonsAudioSupported == attr) {

                mButtonArrayAudioSupportedResId = a.getResourceId(attr, -1);

            } else if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtonsCCAndAudioSupported == attr) {

                mButtonArrayCCAndAudioSupportedResId = a.getResourceId(attr, -1);

            } else if (R.styleable.VZBPlayerControlsView_vzb_playButtonDrawable == attr) {
                mPlayButtonDrawable = a.getDrawable(attr);
            } else if (R.styleable.VZBPlayerControlsView_vzb_pauseButtonDrawable == attr) {
                mPauseButtonDrawable = a.getDrawable(attr);
            } else if (R.styleable.VZBPlayerControlsView_vzb_stopButtonDrawable == attr) {
                mStopButtonDrawable = a.getDrawable(attr);
            } else if (R.styleable.VZBPlayerControlsView_vzb_rewindButtonDrawable == attr) {
                mRewindButtonDrawable = a.getDrawable(attr);
            } else if (R.styleable.VZBPlayerControlsView_vzb_fastForwardButtonDrawable == attr) {
                mFastForwardButtonDrawable = a.getDrawable(attr);
            } else if (R.styleable.VZBPlayerControlsView_vzb_closedCaptionsButtonDrawable == attr) {
                mClosedCaptionsButtonDrawable = a.getDrawable(attr);
            } else if (R.styleable.VZBPlayerControlsView_vzb_audioButtonDrawable == attr) {
                mAudioButtonDrawable = a.getDrawable(attr);
            } else if (R.styleable.VZBPlayerControlsView_vzb_disablePlayPauseButtonForLive == attr) {
                // Reads by the styleable index, which is the same value as attr in this branch.
                mShouldDisablePlayPauseButtonForLive = a.getBoolean(
                        R.styleable.VZBPlayerControlsView_vzb_disablePlayPauseButtonForLive, false);
            }
        }

        // The TypedArray must be recycled once read; the drawables already pulled from it stay
        // valid.
        a.recycle();

        // Slots are built before the enable calls below, since those look buttons up in
        // mButtonMap.
        updateButtonLayout();

        // Initial state
        enableClosedCaptions(false);
        enableAudioTracks(false);
        // Seek and play/pause stay disabled until the first status arrives.
        enableButtons(false);

        setAccessibilityValues();
    }

    private void updateButtonLayout() {
        // Determine which button array to use
        int buttonArrayResId = getButtonArrayResourceId(null);
        // Skips the rebuild when the chosen array is unchanged, so repeated status updates do not
        // reset icons, listeners and descriptions.
        if (buttonArrayResId != mCurrentButtonArrayResId) {
            mCurrentButtonArrayResId = buttonArrayResId;
            setupButtonsFromResourceArray(buttonArrayResId);
            setAccessibilityValues();
        }
    }

    private void setupButtonsFromResourceArray(int resourceId) {
        // -1 maps to the SDK default array.
        resourceId = resourceId != -1 ? resourceId : R.array.belsario_player_control_buttons_default;

        int[] buttonArray = getButtonResourceArray(resourceId);

        final BelsarioImageButton[] configurableButtons = {mButton1, mButton2, mButton3, mButton4};

        mButtonMap.clear();

        // Update icons
        BelsarioImageButton button;
        for (int i = 0; i < configurableButtons.length; ++i) {

            // An array shorter than four leaves later slots untouched, and entries past the fourth
            // are ignored; a two-entry array configures only mButton1 and mButton2.
            if (i >= buttonArray.length) {
                break;
            }

            int buttonId = buttonArray[i];
            button = configurableButtons[i];
            // Descriptions are cleared here; setAccessibilityValues refills forward, rewind and
            // stop, setClosedCaptions handles the captions button, and the audio button keeps
            // none.
            button.setContentDescription(null);

            // Empty slots are removed from layout with GONE and lose their icon and listener. An
            // id matching no branch leaves the slot as it was and keeps it out of mButtonMap.
            if (R.id.vzb_player_control_button_empty == buttonId) {
                button.setVisibility(View.GONE);
                button.setImageDrawable(null);
                button.setOnClickListener(null);
            } else if (R.id.vzb_player_control_button_forward_30_seconds == buttonId) {
                mButtonMap.put(R.id.vzb_player_control_button_forward_30_seconds, button);
                button.setImageDrawable(mFastForwardButtonDrawable != null ? mFastForwardButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_ffwd));
                button.setOnClickListener(mFastForwardButtonClickListener);
                button.setVisibility(View.VISIBLE);
            } else if (R.id.vzb_player_control_button_rewind_30_seconds == buttonId) {
                mButtonMap.put(R.id.vzb_player_control_button_rewind_30_seconds, button);
                button.setId(R.id.vzb_player_control_button_rewind_30_seconds);
                button.setImageDrawable(null != mRewindButtonDrawable ? mRewindButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_rewind));
                button.setOnClickListener(mRewindButtonClickListener);
                button.setVisibility(View.VISIBLE);
            } else if (R.id.vzb_player_control_button_stop == buttonId) {
                mButtonMap.put(R.id.vzb_player_control_button_stop, button);
                button.setId(R.id.vzb_player_control_button_stop);
                button.setImageDrawable(null != mStopButtonDrawable ? mStopButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_stop));
                button.setOnClickListener(mStopButtonClickListener);
                button.setVisibility(View.VISIBLE);
            } else if (R.id.vzb_player_control_button_closed_captions == buttonId) {
                mButtonMap.put(R.id.vzb_player_control_button_closed_captions, button);
                button.setId(R.id.vzb_player_control_button_closed_captions);
                button.setImageDrawable(null != mClosedCaptionsButtonDrawable ? mClosedCaptionsButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_closed_captions));
                button.setOnClickListener(mClosedCaptionsButtonClickListener);
                button.setVisibility(View.VISIBLE);
            } else if (R.id.vzb_player_control_button_audio_track_selection == buttonId) {
                mButtonMap.put(R.id.vzb_player_control_button_audio_track_selection, button);
                button.setId(R.id.vzb_player_control_button_audio_track_selection);
                button.setImageDrawable(null != mAudioButtonDrawable ? mAudioButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_audio));
                button.setOnClickListener(mAudioButtonClickListener);
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setAccessibilityValues() {
        // Assign appropriate accessibility strings for buttons found
        for (Integer key : mButtonMap.keySet()) {
            View view = mButtonMap.get(key);

            if (R.id.vzb_player_control_button_forward_30_seconds == key) {
                view.setContentDescription(getResources().getString(R.string.vzb_accessibility_forward_30_seconds));
            } else if (R.id.vzb_player_control_button_rewind_30_seconds == key) {
                view.setContentDescription(getResources().getString(R.string.vzb_accessibility_rewind_30_seconds));
            } else if (R.id.vzb_player_control_button_stop == key) {
                view.setContentDescription(getResources().getString(R.string.vzb_accessibility_stop));
            }
        }

    }

    /**
     * Captions count as supported only if the device has a type and a controller, the controller
     * supports captions and the device config enables them. Audio needs a device type and the
     * config enabling audio tracks for the current live flag. For example, captions supported and
     * audio not gives mButtonArrayCCSupportedResId, and if that is -1 the default array.
     */
    private int getButtonArrayResourceId(VideoStatusMessage status) {
        // Determine best button array based on screen device and video
        // status
        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
        DeviceType deviceType = null != connectedDevice ? connectedDevice.getDeviceType() : null;
        DeviceController deviceController = null != connectedDevice ? connectedDevice.mDeviceController : null;

        boolean isCCSupported =
                (null != deviceType
                        && null != deviceController
                        && deviceController.supportsClosedCaptions()
                        && connectedDevice.getScreenDeviceConfig().isCCEnabled());

        // Live here comes from the current video model alone; with no video loaded it is false.
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getCurrentVideo();

        boolean isLive = (videoInfo != null) && videoInfo.isLive();

        boolean isAudioTrackSupported =
                (null != deviceType
                        && connectedDevice
                        .getScreenDeviceConfig()
                        .isAudioTrackEnabled(isLive));

        int resId;
        if (isCCSupported) {
            resId = isAudioTrackSupported ? mButtonArrayCCAndAudioSupportedResId : mButtonArrayCCSupportedResId;
        } else {
            resId = isAudioTrackSupported ? mButtonArrayAudioSupportedResId : mButtonArrayDefaultResId;
        }

        // Every return value is a real array id, never -1.
        resId = resId != -1 ? resId : R.array.belsario_player_control_buttons_default;

        return resId;
    }

    private int[] getButtonResourceArray(int resourceResId) {
        int[] buttonArray;

        // The layout editor gets a fixed sample row and never touches BelsarioContext.
        if (isInEditMode()) {

            // Fixed sample row shown in the layout editor: rewind and stop in the middle slots,
            // outer slots hidden.
            buttonArray = new int[]{R.id.vzb_player_control_button_empty, R.id.vzb_player_control_button_rewind_30_seconds, R.id.vzb_player_control_button_stop, R.id.vzb_player_control_button_empty};

        } else {

            TypedArray typedArray;

            try {
                // Tries the application context's resources first, then falls back to this view's
                // context if any exception is thrown; a failure in the fallback is not caught.
                typedArray = BelsarioContext.getInstance().getApplicationContext().getResources().obtainTypedArray(resourceResId);
            } catch (Exception e) {
                Logger.w(LOG_TAG, "Button array not specified in application's resources, defaulting to Belsario SDK's resources");
                typedArray = getContext().getResources().obtainTypedArray(resourceResId);
            }

            buttonArray = new int[typedArray.length()];

            for (int index = 0; index < typedArray.length(); ++index) {
                // Entries that are not resource references read as the empty slot.
                buttonArray[index] = typedArray.getResourceId(index, R.id.vzb_player_control_button_empty);
            }

            // Recycled after copying the ids, so the returned int array does not depend on it.
            typedArray.recycle();
        }

        return buttonArray;
    }

    /**
     * Replaces any earlier listener; null detaches it.
     */
    public void setOnVideoControlButtonClickListener(OnVideoControlButtonClickListener onVideoControlButtonClickListener) {
        mOnVideoControlButtonClickListener = onVideoControlButtonClickListener;
    }

    /**
     * The icon shows the action a tap will take: playing shows pause and binds the pause listener,
     * paused shows play and binds the play listener.
     */
    public void setPlaying(boolean isPlaying) {
        // Update button states
        if (isPlaying) {

            mPlayPauseButton.setImageDrawable(null != mPauseButtonDrawable ? mPauseButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_pause));
            mPlayPauseButton.setOnClickListener(mPauseButtonClickListener);
            mPlayPauseButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_pause));

        } else {

            mPlayPauseButton.setImageDrawable(null != mPlayButtonDrawable ? mPlayButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_play));
            mPlayPauseButton.setOnClickListener(mPlayButtonClickListener);
            mPlayPauseButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_play));

        }

    }

    public void enableClosedCaptions(boolean isCCAvailable) {
        // Update button state
        BelsarioImageButton button = mButtonMap.get(R.id.vzb_player_control_button_closed_captions);
        if (null != button) {
            // Does nothing when the current slots contain no captions button.
            button.setEnabled(isCCAvailable, 0);
        }
    }

    public void enableAudioTracks(boolean isAudioTracksAvailable) {
        // Update button state
        BelsarioImageButton button = mButtonMap.get(R.id.vzb_player_control_button_audio_track_selection);
        if (null != button) {
            button.setEnabled(isAudioTracksAvailable, 0);
        }
    }

    public void setClosedCaptions(boolean isCCActive) {
        // Stored even when there is no captions button, because the captions click listener
        // toggles from this flag.
        mIsCCActive = isCCActive;

        // Update button state
        BelsarioImageButton button = mButtonMap.get(R.id.vzb_player_control_button_closed_captions);
        if (null != button) {
            button.setChecked(isCCActive);

            if (isCCActive) {
                button.setContentDescription(getResources().getString(R.string.vzb_accessibility_disable_closed_captions));
            } else {
                button.setContentDescription(getResources().getString(R.string.vzb_accessibility_enable_closed_captions));
            }
        }

    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatus) {

        // A null status is ignored and the previous one is kept for the seek listeners.
        if (null == videoStatus) {
            return;
        }

        mVideoStatus = videoStatus;

        // The device or video may have changed since the last status, so the slots are rechosen
        // before any button state is applied.
        updateButtonLayout();

        // A user or unknown pause enables the controls and shows the play icon.
        if ("PAUSED_BY_USER".equals(videoStatus.getVideoStatus())
                || "PAUSED_BY_UNKNOWN".equals(videoStatus.getVideoStatus())) {

            enableButtons(true);
            setPlaying(false);

        } else if ("PAUSED_BY_AD".equals(videoStatus.getVideoStatus())
                || "LOADING".equals(videoStatus.getVideoStatus())) {

            // During an ad or loading, all controls are disabled, and the early return skips the
            // icon, track and live updates, so the play/pause icon keeps its previous state.
            enableButtons(false);
            enableClosedCaptions(false);
            enableAudioTracks(false);

            // Early exit
            return;

        } else {

            // Any other status, including a null status string, is treated as playing.
            enableButtons(true);
            setPlaying(true);

        }

        // Captions and audio buttons are enabled only when the status reports tracks for them.
        enableClosedCaptions(videoStatus.getClosedCaptions().areTracksAvailable());
        enableAudioTracks(videoStatus.getAudioTracks().areTracksAvailable());

        // Captions count as active exactly when the status has a current text track, which also
        // sets the toggle and its description.
        setClosedCaptions(null != videoStatus.getClosedCaptions().getCurrentTextTrack());

        // Belsario UI customizations can control whether or not to disable
        // the play/pause button as necessary
        boolean mCurrentlyPlayingVideoIsLive = (null != CurrentVideoModel.getInstance().getCurrentVideo() && CurrentVideoModel.getInstance().getCurrentVideo().isLive()) || mVideoStatus.isLive();
        // Live is true if either the video model or the status says so. Seeking is then disabled,
        // and play/pause is enabled only when the disable-for-live attribute is false.
        if (mCurrentlyPlayingVideoIsLive == true) {
            disableButtonsForLive();
        }

    }

    /*
     * PRIVATE INTERFACE
     */
    private void enableButtons(boolean isEnabled) {
        // Only rewind, forward and play/pause change here; stop, captions and audio keep their
        // state.
        if (mButtonMap.containsKey(R.id.vzb_player_control_button_rewind_30_seconds)) {
            mButtonMap.get(R.id.vzb_player_control_button_rewind_30_seconds).setEnabled(isEnabled, 0);
        }
        if (mButtonMap.containsKey(R.id.vzb_player_control_button_forward_30_seconds)) {
            mButtonMap.get(R.id.vzb_player_control_button_forward_30_seconds).setEnabled(isEnabled, 0);
        }
        mPlayPauseButton.setEnabled(isEnabled, 0);
    }

    private void disableButtonsForLive() {
        enableButtons(false);
        // Runs after enableButtons(false), so it overrides only the play/pause button's state.
        mPlayPauseButton.setEnabled(!mShouldDisablePlayPauseButtonForLive, 0);
    }

    private View.OnClickListener mRewindButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                // Clamped at zero: at position 20,000, 20,000 minus 30,000 is -10,000, so the seek
                // goes to 0.
                mOnVideoControlButtonClickListener.onSeek(
                        Math.max(0, mVideoStatus.getVideoPosition() - REWIND));
            }
        }
    };
    private View.OnClickListener mFastForwardButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                // Clamped at the duration: at position 100,000 with duration 110,000, 130,000 is
                // cut to 110,000.
                mOnVideoControlButtonClickListener.onSeek(
                        Math.min(mVideoStatus.getVideoPosition() + FFWD, mVideoStatus.getVideoDuration()));
            }
        }
    };
    private View.OnClickListener mPauseButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onPauseButtonClick();
            }

            // The icon flips at once without waiting for the player; the next updateStatus sets it
            // from the real status.
            setPlaying(false);
        }
    };
    private View.OnClickListener mPlayButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onPlayButtonClick();
            }

            setPlaying(true);
        }
    };
    /**
     * Stop leaves the play/pause icon and every button state unchanged.
     */
    private View.OnClickListener mStopButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onStopButtonClick();
            }
        }
    };
    private View.OnClickListener mClosedCaptionsButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Update image to change state
            setClosedCaptions(!mIsCCActive);

            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onClosedCaptionsButtonClick(mIsCCActive);
            }
        }
    };
    /**
     * Only notifies; no local state changes.
     */
    private View.OnClickListener mAudioButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onAudioButtonClick();
            }
        }
    };

    /*
     * INTERFACES
     */

    public interface OnVideoControlButtonClickListener {
        /**
         * The target position is already clamped by the seek listeners, in the same unit as the
         * status position.
         */
        void onSeek(long position);

        void onPlayButtonClick();

        void onPauseButtonClick();

        void onStopButtonClick();

        void onClosedCaptionsButtonClick(boolean isCCActive);

        void onAudioButtonClick();
    }

}
