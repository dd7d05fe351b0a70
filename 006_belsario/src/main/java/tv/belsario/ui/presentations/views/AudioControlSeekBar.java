package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.core.graphics.drawable.DrawableCompat;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;

/**
 * Unified components for audio control seek bar, with options to configure the min and max button
 * colors from xml (for each seek bar xml)
 *
 */
public class AudioControlSeekBar extends FrameLayout implements IVolumeStatusListener {

    // Volume changes should be in non trivial amounts
    public static final int VOLUME_INTERVAL = 5;

    // Saved volume level
    private int mSavedVolumeLevel;

    // Saved mute state
    private boolean mIsMuted;

    // Visibility
    private int mVisibility = GONE;


    // Controllers
    private BelsarioImageView mMinButton;
    /**
     * Tapping the max button raises the volume one step, or restores the level saved when the min
     * button muted it.
     */
    private BelsarioImageView mMaxButton;
    private BelsarioSeekBar mSeekBar;

    // Device Controller
    private DeviceController mDeviceController;

    // Constructors
    public AudioControlSeekBar(Context context) {
        this(context, null);
    }

    public AudioControlSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_audioControlSeekBarStyle);
    }

    public AudioControlSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }


    /**
     * Initialize the seek bar
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Only min and max tint attributes are read here; visibility starts GONE until a
        // controller with volume control is set and VISIBLE is requested.
        LayoutInflater.from(getContext()).inflate(R.layout.vzb_view_audio_controller_slider, this);
        mMinButton = findViewById(R.id.audioControlSlider_min_button);
        mMinButton.setOnClickListener(mOnMinButtonClickListener);
        mSeekBar = findViewById(R.id.audioControlSlider_seekbar);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangedListener);
        mSeekBar.setMax(100); // device volume is 0-1, shown as 0-100
        mMaxButton = findViewById(R.id.audiocontrolslider_max_button);
        mMaxButton.setOnClickListener(mOnMaxButtonClickListener);
        setVisibility(GONE);
        applyAttributeSet(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Apply custom attributes from the XML file
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
	private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		Resources.Theme theme = context.getTheme();
        TypedArray attributes =
                theme.obtainStyledAttributes(attrs, R.styleable.VZBAudioControlSeekBar, defStyleAttr, defStyleRes);

        // Only attributes actually present in the set are visited, so a tint is applied only when
        // declared. It is also skipped if the button has no drawable yet.
        final int N = attributes.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = attributes.getIndex(i);
            if (R.styleable.VZBAudioControlSeekBar_vzb_minButtonColor == attr) {
                if (null != mMinButton.getDrawable()) {
                    int color = attributes.getColor(R.styleable.VZBAudioControlSeekBar_vzb_minButtonColor, Color.WHITE);
                    Drawable icon = DrawableCompat.wrap(mMinButton.getDrawable());
                    DrawableCompat.setTint(icon, color);
                }
            } else if (R.styleable.VZBAudioControlSeekBar_vzb_maxButtonColor == attr) {
                if (null != mMaxButton.getDrawable()) {
                    int color = attributes.getColor(R.styleable.VZBAudioControlSeekBar_vzb_maxButtonColor, Color.WHITE);
                    Drawable icon = DrawableCompat.wrap(mMaxButton.getDrawable());
                    DrawableCompat.setTint(icon, color);
                }
            }
        }
        // A TypedArray must be recycled after use so it can be reused.
        attributes.recycle();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() instanceof RemoteActivity) {
            ((RemoteActivity) getContext()).registerKeyEventListener(this);
        }
        if (null != mDeviceController && mDeviceController.supportsVolumeControl()) {
            mDeviceController.removeVolumeStatusListener(this);
            mDeviceController.addVolumeStatusListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof RemoteActivity) {
            ((RemoteActivity) getContext()).unregisterKeyEventLister(this);
        }
        if (null != mDeviceController) {
            mDeviceController.removeVolumeStatusListener(this);
        }
    }

    /**
     * Override to recognize the volume up and down keys to update the seek bar and set the volume on the device
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are consumed only on ACTION_DOWN, one step per press. Without a controller
        // that supports volume control, the event is reported as unhandled.
        if (null != mDeviceController && mDeviceController.supportsVolumeControl()) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        int volume = incrementVolume(getDeviceControllerVolume());
                        updateProgress(volume);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        int volume = decrementVolume(getDeviceControllerVolume());
                        updateProgress(volume);
                        return true;
                    }
                    break;
            }

            return super.dispatchKeyEvent(event);
        }

        return false;
    }

    /**
     * Set the device controller
     *
     * @param controller
     */
    public void setDeviceController(DeviceController controller) {
        // The requested visibility is reapplied because the actual visibility depends on whether
        // this controller supports volume control.
        mDeviceController = controller;
        if (null != controller) {
            if (controller.supportsVolumeControl()) {
                controller.addVolumeStatusListener(this);
                int volume = getDeviceControllerVolume();
                mSeekBar.setProgress(volume);
            }
        }
        setVisibility(mVisibility);
    }

    /**
     * User requested visibility of the underlying volume control
     * @param visibility
     */
    @Override
    public void setVisibility(int visibility) {
        // Shows the bar only if VISIBLE is requested and the controller supports volume control.
        // The requested value is still stored, so a later setDeviceController() can reapply it.
        if (VISIBLE == visibility
                && null != mDeviceController
                && mDeviceController.supportsVolumeControl()) {
            super.setVisibility(VISIBLE);
        }
        else {
            super.setVisibility(GONE);
        }

        mVisibility = visibility;
    }

    /**
     * Get the device controller volume
     *
     * @return
     */
    private int getDeviceControllerVolume() {
        // Maps the device's 0 to 1 volume to the bar's 0 to 100, rounding up. For example, 0.421
        // becomes 43. Gives 0 when no controller is set.
        return (null != mDeviceController) ? (int) Math.ceil(mDeviceController.getVolume() * 100) : 0;

    }

    /**
     * Increment the volume by a set amount
     *
     * @param volume
     * @return
     */
    private int incrementVolume(int volume) {
        // Clamped at 100; for example, 97 becomes 100.
        return Math.min(volume + VOLUME_INTERVAL, 100);

    }

    /**
     * Decrement the volume by a set amount
     *
     * @param volume
     * @return
     */
    private int decrementVolume(int volume) {
        // Clamped at 0; for example, 3 becomes 0.
        return Math.max(volume - VOLUME_INTERVAL, 0);
    }

    /**
     * Update the progress of the seekbar
     *
     * @param volume
     */
    private void updateProgress(int volume) {
        mSeekBar.setProgress(volume);
        updateVolumeLevel(volume);
    }

    /**
     * Update the internal volume level and send it over to the device
     *
     * @param volume
     */
    private void updateVolumeLevel(int volume) {
        if (null != mDeviceController) {
            // A level of 0 counts as muted and is sent as 0; any other level is divided by 100, so
            // 42 is sent as 0.42.
            mIsMuted = (0 == volume);

            // Set the volume from 0 - 1.0
            if (null != mDeviceController) {
                mDeviceController.setVolume(mIsMuted ? 0 : Float.valueOf(volume) / 100);
            }
        }
    }

    /**
     * Click handler for the min volume (mute) button
     */
    private OnClickListener mOnMinButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The level is saved only when going from unmuted to muted, so pressing mute twice
            // keeps the first saved level.
            if (!mIsMuted) {
                // Save the volume level when muted
                mSavedVolumeLevel = getDeviceControllerVolume();
                updateProgress(0);
            }
        }
    };

    /**
     * Click handler for the max volume button
     */
    private OnClickListener mOnMaxButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mIsMuted) {
                // Go back to the volume level before the mute
                updateProgress(mSavedVolumeLevel);
            } else {
                int volume = incrementVolume(getDeviceControllerVolume());
                updateProgress(volume);
            }
        }
    };

    /**
     * Change listener for the seek bar
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangedListener = new SeekBar.OnSeekBarChangeListener() {
        // Runs for programmatic setProgress() calls too, so mute state also follows remote volume
        // updates. Only user drags are sent back to the device, which keeps remote updates from
        // being echoed.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress of 0 should be equivalent to the mute
            mIsMuted = progress == 0;

            // The seek bar had its progress changed by user
            if (fromUser) {
                updateProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Intentionally empty
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Intentionally empty
        }
    };

    /**
     * The volume argument is not used; the level is read back from the controller, and mute forces
     * the bar to 0.
     */
    @Override
    public void onVolumeChanged(float volume, boolean mute) {
        if (mute) {
            mSeekBar.setProgress(0);
        }
        else {
            mSeekBar.setProgress(getDeviceControllerVolume());
        }
    }
}
