/*
 * Shows a row of video playback controls: a fixed play/pause button plus four slots whose roles
 * (rewind, fast forward, stop, closed captions, audio track, or empty) come from an integer-array
 * resource chosen by what the connected device supports. At construction, styled attributes supply
 * the four candidate arrays, optional custom drawables and the live play/pause flag. Each
 * updateStatus call then re-picks the array, enables or disables buttons by playback state and
 * track availability, and stores the status so the seek listeners can compute targets from it.
 * Clicks go to one OnVideoControlButtonClickListener, and the play/pause and caption buttons also
 * update their own look at once. mButtonMap maps each role id to the slot that currently holds it,
 * and the enable and caption methods look buttons up there, so a role missing from the current
 * array is skipped without error.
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

public class PlaybackControlsView extends FrameLayout implements VideoControlWidget {

    private static final String LOG_TAG = "PlayerControlsView";

    /**
     * Seek step in milliseconds (30,000). Rewind clamps the target at 0 and fast forward clamps it
     * at the video duration.
     */
    private static final long REWIND = 30 * 1000; // ms
    private static final long FFWD = 30 * 1000; // ms


    // Button layout
    private int mButtonArrayDefaultResId;
    /**
     * Each array id stays -1 when its attribute is absent. getButtonArrayResourceId then falls
     * back to the SDK default array.
     */
    private int mButtonArrayCCSupportedResId;
    private int mButtonArrayAudioSupportedResId;
    private int mButtonArrayCCAndAudioSupportedResId;
    /**
     * Starts at the field default 0. Android resource ids are nonzero, and
     * getButtonArrayResourceId never returns -1, so the first updateButtonLayout call always
     * builds the slots.
     */
    private int mCurrentButtonArrayResId;

    // Button references
    private HashMap<Integer, BelsarioImageButton> mButtonMap = new HashMap<>();

    /**
     * The four configurable slots, filled in this order from the chosen array. The play/pause
     * button is not configurable.
     */
    private BelsarioImageButton mButton1;
    private BelsarioImageButton mButton2;
    private BelsarioImageButton mPlayPauseButton;
    private BelsarioImageButton mButton3;
    private BelsarioImageButton mButton4;

    // Button drawables
    private Drawable mPlayButtonDrawable;
    private Drawable mPauseButtonDrawable;
    private Drawable mStopButtonDrawable;
    private Drawable mRewindButtonDrawable;
    private Drawable mFastForwardButtonDrawable;
    private Drawable mClosedCaptionsButtonDrawable;
    private Drawable mAudioButtonDrawable;

    // Special case for live videos
    private boolean mShouldDisablePlayPauseButtonForLive;

    /**
     * Caption state kept apart from the button, so it survives a layout rebuild and is reapplied
     * to whichever slot becomes the caption button.
     */
    private boolean mIsCCActive;

    /**
     * Replaced by each non-null updateStatus and read by the seek listeners. It starts as an empty
     * message, so a seek click before the first status does not dereference null.
     */
    private volatile VideoStatusMessage mVideoStatus = new VideoStatusMessage();


    // Interface for listening to button click callbacks
    public interface OnVideoControlButtonClickListener {
        void onPauseButtonClick();

        void onPlayButtonClick();

        /**
         * Receives an absolute target position in milliseconds, already clamped by the rewind or
         * fast-forward listener.
         */
        void onSeek(long position);

        void onStopButtonClick();

        /**
         * Receives the caption state after the toggle has been applied.
         */
        void onClosedCaptionsButtonClick(boolean closedCaptionsActive);

        void onAudioButtonClick();
    }

    /**
     * When null, clicks still update this view's own icons and caption state, but nothing is
     * forwarded.
     */
    private OnVideoControlButtonClickListener mOnVideoControlButtonClickListener;


    public PlaybackControlsView(Context context) {
        this(context, null);
    }

    public PlaybackControlsView(Context context,
                                AttributeSet attrs) {
        // Falls back to the theme's vzb_playerControlsViewStyle attribute for default styling.
        this(context, attrs, R.attr.vzb_playerControlsViewStyle);
    }

    public PlaybackControlsView(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passes 0 as defStyleRes, so only the theme attribute supplies defaults.
        init(context, attrs, defStyleAttr, 0);
    }


    private void init(Context context,
                      AttributeSet attrs,
                      int defStyleAttr,
                      int defStyleRes) {
        // Inflates the layout and resolves the button fields before the attributes are applied,
        // because applyAttributeSet builds the slots and needs these fields set.
        LayoutInflater.from(context).inflate(R.layout.vzb_view_player_controls, this);

        mButton1 = findViewById(R.id.playerControls_button1);
        mButton2 = findViewById(R.id.playerControls_button2);
        mPlayPauseButton = findViewById(R.id.vzb_player_control_button_play_pause);
        mButton3 = findViewById(R.id.playerControls_button3);
        mButton4 = findViewById(R.id.playerControls_button4);

        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);

        // The view starts in the playing state, showing the pause icon with the pause listener
        // attached.
        setPlaying(true);
    }

    private void applyAttributeSet(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr,
                                   int defStyleRes) {
        Resources.Theme theme = context.getTheme();
        // Resolves attributes from the XML, the defStyleAttr theme style and defStyleRes, in that
        // order of precedence.
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.VZBPlayerControlsView, defStyleAttr, defStyleRes);

        // Reset to the -1 "not set" sentinel before the loop, because only attributes actually
        // present appear in the indices below.
        mButtonArrayDefaultResId                = -1;
        mButtonArrayCCSupportedResId            = -1;
        mButtonArrayAudioSupportedResId         = -1;
        mButtonArrayCCAndAudioSupportedResId    = -1;

        int indexCount = ta.getIndexCount();

        for (int i = 0; i < indexCount; i++) {
            int attr = ta.getIndex(i);
            if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtons == attr) {
                mButtonArrayDefaultResId = ta.getResourceId(attr, -1);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtonsCCSupported == attr) {
                mButtonArrayCCSupportedResId = ta.getResourceId(attr, -1);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtonsAudioSupported == attr) {
                mButtonArrayAudioSupportedResId = ta.getResourceId(attr, -1);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtonsCCAndAudioSupported == attr) {
                mButtonArrayCCAndAudioSupportedResId = ta.getResourceId(attr, -1);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_playButtonDrawable == attr) {
                mPlayButtonDrawable = ta.getDrawable(attr);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_pauseButtonDrawable == attr) {
                mPauseButtonDrawable = ta.getDrawable(attr);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_stopButtonDrawable == attr) {
                mStopButtonDrawable = ta.getDrawable(attr);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_rewindButtonDrawable == attr) {
                mRewindButtonDrawable = ta.getDrawable(attr);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_fastForwardButtonDrawable == attr) {
                mFastForwardButtonDrawable = ta.getDrawable(attr);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_closedCaptionsButtonDrawable == attr) {
                mClosedCaptionsButtonDrawable = ta.getDrawable(attr);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_audioButtonDrawable == attr) {
                mAudioButtonDrawable = ta.getDrawable(attr);
            }
            else if (R.styleable.VZBPlayerControlsView_vzb_disablePlayPauseButtonForLive == attr) {
                // Read by the styleable index constant rather than attr, but inside this branch
                // the two are equal.
                mShouldDisablePlayPauseButtonForLive = ta.getBoolean(R.styleable.VZBPlayerControlsView_vzb_disablePlayPauseButtonForLive, false);
            }
        }

        // The TypedArray must be recycled once all values have been copied into fields.
        ta.recycle();

        // The layout is built first so mButtonMap is filled. The disable calls then act on the
        // real buttons, and everything stays disabled until a status arrives.
        updateButtonLayout();
        enableClosedCaptions(false);
        enableAudioTracks(false);
        enableButtons(false);
        setAccessibilityValues();
    }

    private void updateButtonLayout() {
        // Chooses the array from the current connected device and current video, each read from
        // its singleton.
        int resourceId = getButtonArrayResourceId(null);

        // Only repopulate buttons if the array has changed
        if (resourceId != mCurrentButtonArrayResId) {
            // Recorded before the rebuild so a later call with the same array skips repopulating.
            mCurrentButtonArrayResId = resourceId;

            setupButtonsFromResourceArray(resourceId);
            setAccessibilityValues();
            // Reapplies the remembered caption state, because the caption role may now sit in a
            // different slot.
            setClosedCaptions(mIsCCActive);
        }
    }

    private void setupButtonsFromResourceArray(int resourceId) {
        BelsarioImageButton currentButton;

        // Guard so a -1 id still yields the SDK default array.
        int arrayResourceId = resourceId != -1 ? resourceId : R.array.belsario_player_control_buttons_default;
        int buttonResArray[] = getButtonResourceArray(arrayResourceId);
        BelsarioImageButton configurableButtons[] =
            new BelsarioImageButton[] {
                mButton1, mButton2, mButton3, mButton4
            };

        // Clear the HashMap
        mButtonMap.clear();

        // Only four slots are filled, so array entries past the fourth are ignored. If the array
        // has fewer than four entries, the remaining slots keep their previous drawable, listener
        // and visibility. For example, a two-entry array leaves mButton3 and mButton4 untouched.
        for (int i = 0; i < configurableButtons.length; i++) {

            if (i < buttonResArray.length) {
                int buttonResId = buttonResArray[i];
                currentButton = configurableButtons[i];
                // Cleared so the slot does not keep a description from its previous role.
                // setAccessibilityValues and setClosedCaptions set the new one afterwards.
                currentButton.setContentDescription(null);

                // An empty slot is hidden, has no listener and is left out of mButtonMap, so the
                // enable methods never reach it.
                if (R.id.vzb_player_control_button_empty == buttonResId) {
                    currentButton.setVisibility(View.GONE);
                    currentButton.setImageDrawable(null);
                    currentButton.setOnClickListener(null);
                }
                else if (R.id.vzb_player_control_button_forward_30_seconds == buttonResId) {
                    mButtonMap.put(R.id.vzb_player_control_button_forward_30_seconds, currentButton);

                    // The drawable from the styled attribute is used when given, otherwise the
                    // SDK's own icon. The other roles below follow the same pattern.
                    currentButton.setImageDrawable(mFastForwardButtonDrawable != null ? mFastForwardButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_ffwd));
                    currentButton.setOnClickListener(mFastForwardButtonClickListener);
                    currentButton.setVisibility(View.VISIBLE);
                }
                else if (R.id.vzb_player_control_button_rewind_30_seconds == buttonResId) {
                    mButtonMap.put(R.id.vzb_player_control_button_rewind_30_seconds, currentButton);

                    // Gives the slot its role id, so the view id matches the key it is stored
                    // under in mButtonMap.
                    currentButton.setId(R.id.vzb_player_control_button_rewind_30_seconds);
                    currentButton.setImageDrawable(null != mRewindButtonDrawable ? mRewindButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_rewind));
                    currentButton.setOnClickListener(mRewindButtonClickListener);
                    currentButton.setVisibility(View.VISIBLE);
                }
                else if (R.id.vzb_player_control_button_stop == buttonResId) {
                    mButtonMap.put(R.id.vzb_player_control_button_stop, currentButton);

                    currentButton.setId(R.id.vzb_player_control_button_stop);
                    currentButton.setImageDrawable(null != mStopButtonDrawable ? mStopButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_stop));
                    currentButton.setOnClickListener(mStopButtonClickListener);
                    currentButton.setVisibility(View.VISIBLE);
                }
                else if (R.id.vzb_player_control_button_closed_captions == buttonResId) {
                    mButtonMap.put(R.id.vzb_player_control_button_closed_captions, currentButton);

                    currentButton.setId(R.id.vzb_player_control_button_closed_captions);
                    currentButton.setImageDrawable(null != mClosedCaptionsButtonDrawable ? mClosedCaptionsButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_closed_captions));
                    currentButton.setOnClickListener(mClosedCaptionsButtonClickListener);
                    currentButton.setVisibility(View.VISIBLE);
                }
                else if (R.id.vzb_player_control_button_audio_track_selection == buttonResId) {
                    mButtonMap.put(R.id.vzb_player_control_button_audio_track_selection, currentButton);

                    currentButton.setId(R.id.vzb_player_control_button_audio_track_selection);
                    currentButton.setImageDrawable(null != mAudioButtonDrawable ? mAudioButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_audio));
                    currentButton.setOnClickListener(mAudioButtonClickListener);
                    currentButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets descriptions only for forward, rewind and stop. The caption description comes from
     * setClosedCaptions.
     */
    private void setAccessibilityValues() {
        View button;
        for (Integer key: mButtonMap.keySet()) {
            button = mButtonMap.get(key);
            if (R.id.vzb_player_control_button_forward_30_seconds == key.intValue()) {
                button.setContentDescription(
                        getResources().getString(R.string.vzb_accessibility_forward_30_seconds));
            } else if (R.id.vzb_player_control_button_rewind_30_seconds == key.intValue()) {
                button.setContentDescription(
                        getResources().getString(R.string.vzb_accessibility_rewind_30_seconds));
            } else if (R.id.vzb_player_control_button_stop == key.intValue()) {
                button.setContentDescription(
                        getResources().getString(R.string.vzb_accessibility_stop));
            }
        }
    }

    /**
     * Selection: captions and audio gives the CCAndAudio array; captions only gives CC; audio only
     * gives Audio; neither gives Default. Any of these left at -1 becomes the SDK default array.
     * For example, a device whose controller and config allow captions, but whose config disables
     * audio for live content, gets the CC array while a live video plays.
     */
    private int getButtonArrayResourceId(VideoStatusMessage videoStatusMessage) {
        int resId = -1;
        // With no connected device, both deviceType and deviceController are null, so both flags
        // end up false and the Default array is used.
        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
        DeviceType deviceType = null != connectedDevice ? connectedDevice.getDeviceType() : null;
        DeviceController deviceController = null != connectedDevice ? connectedDevice.mDeviceController : null;

        // Show closed captions button if the controller supports it and the device config enables it
        boolean isCCEnabled = (null != deviceType) &&
                (null != deviceController) &&
                deviceController.supportsClosedCaptions() &&
                deviceType.getDeviceConfig().isCCEnabled();

        // Live status is taken from the current video model and passed to the device config, which
        // can allow audio track selection differently for live and on-demand content.
        boolean isLive = false;
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        if (currentVideo != null && currentVideo.isLive()) {
            isLive = true;
        }

        // Show audio track button if the device config enables it for this kind of content
        boolean isAudioTrackEnabled = (null != deviceType) && deviceType.getDeviceConfig().isAudioTrackEnabled(isLive);

        if (isCCEnabled) {
            resId = isAudioTrackEnabled ? mButtonArrayCCAndAudioSupportedResId : mButtonArrayCCSupportedResId;
        } else {
            resId = isAudioTrackEnabled ? mButtonArrayAudioSupportedResId : mButtonArrayDefaultResId;
        }

        // Final fallback, so callers always get a usable array id.
        resId = resId != -1 ? resId : R.array.belsario_player_control_buttons_default;

        return resId;
    }

    private int[] getButtonResourceArray(int resId) {
        int resourceArray[];

        // In the layout editor the singletons are not available, so a fixed preview row is used:
        // empty, rewind, stop, empty.
        if (isInEditMode()) {
            resourceArray =
                    new int[]{
                            R.id.vzb_player_control_button_empty,
                            R.id.vzb_player_control_button_rewind_30_seconds,
                            R.id.vzb_player_control_button_stop,
                            R.id.vzb_player_control_button_empty
                    };
        } else {

            TypedArray btnArray;

            try {
                // Looks the array up in the application's resources first. If that throws for any
                // reason, it retries with the view's own context resources.
                btnArray = BelsarioContext.getInstance().getApplicationContext().getResources().obtainTypedArray(resId);
            } catch (Exception e) {
                Logger.w(LOG_TAG,
                        "Button array not specified in application's resources, defaulting to Belsario SDK's resources");

                btnArray = getContext().getResources().obtainTypedArray(resId);
            }

            resourceArray = new int[btnArray.length()];

            for (int i = 0; i < btnArray.length(); i++) {
                // Entries that are not resource references become the empty role, hiding that
                // slot.
                resourceArray[i] = btnArray.getResourceId(i, R.id.vzb_player_control_button_empty);
            }

            // Recycled after copying, so the returned int array does not depend on the TypedArray.
            btnArray.recycle();
        }

        return resourceArray;
    }

    /**
     * Replaces any previous listener. Only one listener is held at a time.
     */
    public void setOnVideoControlButtonClickListener(OnVideoControlButtonClickListener onVideoControlButtonClickListener) {
        mOnVideoControlButtonClickListener = onVideoControlButtonClickListener;
    }

    /**
     * The button shows the action a click will perform. While playing it shows pause and has the
     * pause listener attached, and the reverse when not playing.
     */
    public void setPlaying(boolean playing) {
        if (playing) {
            mPlayPauseButton.setImageDrawable(null != mPauseButtonDrawable ? mPauseButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_pause));
            mPlayPauseButton.setOnClickListener(mPauseButtonClickListener);
            mPlayPauseButton.setContentDescription(
                    getResources().getString(R.string.vzb_accessibility_pause));
        } else {
            mPlayPauseButton.setImageDrawable(null != mPlayButtonDrawable ? mPlayButtonDrawable : ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_play));
            mPlayPauseButton.setOnClickListener(mPlayButtonClickListener);
            mPlayPauseButton.setContentDescription(
                    getResources().getString(R.string.vzb_accessibility_play));
        }
    }

    /**
     * Does nothing when the current layout has no caption button.
     */
    public void enableClosedCaptions(boolean enabled) {
        BelsarioImageButton ccButton = mButtonMap.get(R.id.vzb_player_control_button_closed_captions);

        if (null != ccButton) {
            ccButton.setEnabled(enabled, 0);
        }
    }

    /**
     * Does nothing when the current layout has no audio track button.
     */
    public void enableAudioTracks(boolean enabled) {
        BelsarioImageButton audioButton = mButtonMap.get(R.id.vzb_player_control_button_audio_track_selection);

        if (null != audioButton) {
            audioButton.setEnabled(enabled, 0);
        }
    }

    /**
     * The state is stored even when no caption button exists, so updateButtonLayout can apply it
     * once one appears.
     */
    public void setClosedCaptions(boolean active) {
        mIsCCActive = active;

        BelsarioImageButton ccButton = mButtonMap.get(R.id.vzb_player_control_button_closed_captions);

        if (null != ccButton) {
            ccButton.setChecked(active);
            if (active) {
                ccButton.setContentDescription(
                        getResources().getString(R.string.vzb_accessibility_disable_closed_captions));
            } else {
                ccButton.setContentDescription(
                        getResources().getString(R.string.vzb_accessibility_enable_closed_captions));
            }
        }
    }

    /**
     * Steps run in order: store the status, rebuild the layout, set enable state from playback,
     * then apply track availability, caption state and live restrictions.
     */
    @Override
    public void updateStatus(VideoStatusMessage status) {
        // A null status is ignored and the previous mVideoStatus is kept for seeking.
        if (null == status) {
            return;
        }

        mVideoStatus = status;

        // Runs before any enable call, so those calls reach the buttons of the current layout.
        updateButtonLayout();

        // Handle enabling buttons based on playback state
        if ("PAUSED_BY_USER".equals(status.getVideoStatus()) ||
                "PAUSED_BY_UNKNOWN".equals(status.getVideoStatus())) {
            // Either pause status enables the controls and switches the button to show play.
            enableButtons(true);
            setPlaying(false);
        } else if ("PAUSED_BY_AD".equals(status.getVideoStatus()) ||
                "LOADING".equals(status.getVideoStatus())) {
            // During ads or loading every control is disabled and the method returns early. Track
            // availability, caption state and the live check are then skipped until a later
            // status.
            enableButtons(false);
            enableClosedCaptions(false);
            enableAudioTracks(false);
            return;
        } else {
            // Any other status value, including null, counts as playing.
            enableButtons(true);
            setPlaying(true);
        }

        // Handle enabling the closed captions button based on track availability
        enableClosedCaptions(status.getClosedCaptions().areTracksAvailable());

        // Handle enabling the audio tracks button based on track availability
        enableAudioTracks(status.getAudioTracks().areTracksAvailable());

        // Handle toggling the closed captions button based on the current closed caption track
        setClosedCaptions(null != status.getClosedCaptions().getCurrentTextTrack());

        // Handle disabling the rewind, fast forward, and play/pause buttons for live videos
        if ((null != CurrentVideoModel.getInstance().getCurrentVideo() &&
                CurrentVideoModel.getInstance().getCurrentVideo().isLive()) ||
                mVideoStatus.isLive()) {
            // A video counts as live if either the current video model or the status message says
            // so.
            disableButtonsForLive();
        }
    }

    /**
     * Affects only rewind, fast forward and play/pause. Stop, captions and audio keep their own
     * enable state.
     */
    private void enableButtons(boolean enabled) {
        if (mButtonMap.containsKey(R.id.vzb_player_control_button_rewind_30_seconds)) {
            mButtonMap.get(R.id.vzb_player_control_button_rewind_30_seconds).setEnabled(enabled, 0);
        }

        if (mButtonMap.containsKey(R.id.vzb_player_control_button_forward_30_seconds)) {
            mButtonMap.get(R.id.vzb_player_control_button_forward_30_seconds).setEnabled(enabled, 0);
        }

        mPlayPauseButton.setEnabled(enabled, 0);
    }

    private void disableButtonsForLive() {
        // Rewind and fast forward are always disabled for live content. Only play/pause depends on
        // the styled flag.
        enableButtons(false);

        // Play/pause stays enabled for live videos unless configured otherwise
        mPlayPauseButton.setEnabled(!mShouldDisablePlayPauseButtonForLive, 0);
    }


    ///////////////////////////////////////////////////////
    // Button click listeners
    private OnClickListener mRewindButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                // For example, at position 20,000 ms the target is max(0, -10,000), which is 0.
                mOnVideoControlButtonClickListener.onSeek(Math.max(0, mVideoStatus.getVideoPosition() - REWIND));
            }
        }
    };

    private OnClickListener mFastForwardButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                // For example, at 590,000 ms with a 600,000 ms duration the target is min(620,000,
                // 600,000), which is 600,000.
                mOnVideoControlButtonClickListener.onSeek(Math.min(mVideoStatus.getVideoPosition() + FFWD, mVideoStatus.getVideoDuration()));
            }
        }
    };

    private OnClickListener mPauseButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onPauseButtonClick();
            }

            // The icon switches at once without waiting for playback. The next updateStatus sets
            // it again from the actual state.
            setPlaying(false);
        }
    };

    private OnClickListener mPlayButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onPlayButtonClick();
            }

            setPlaying(true);
        }
    };

    private OnClickListener mStopButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onStopButtonClick();
            }
        }
    };

    private OnClickListener mClosedCaptionsButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles first, so the listener receives the new caption state and not the old one.
            setClosedCaptions(!mIsCCActive);

            if (null != mOnVideoControlButtonClickListener) {
                mOnVideoControlButtonClickListener.onClosedCaptionsButtonClick(mIsCCActive);
            }
        }
    };

    private OnClickListener mAudioButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mOnVideoControlButtonClickListener) {
                // Only forwarded. The view changes nothing itself for audio track selection.
                mOnVideoControlButtonClickListener.onAudioButtonClick();
            }
        }
    };
}
