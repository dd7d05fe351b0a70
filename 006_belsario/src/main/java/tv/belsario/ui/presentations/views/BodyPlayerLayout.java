/*
 * Lays out a poster image with a centred status overlay, playback buttons, a video position bar
 * and an audio bar, sizing and placing them by hand instead of through the inflated constraints.
 * Construction inflates the layout, adds the status view to the image container, reads style
 * attributes, creates all three control widgets and shows only those listed in a resource array,
 * then shows the styled default image. loadImageURL may later swap in a downloaded bitmap. The
 * default image and an accepted bitmap both record the drawable's intrinsic size, which onMeasure
 * turns into an aspect ratio to fit the image between the bars. onLayout then stacks audio bar,
 * image and video bar, and updateStatus forwards playback status to the status view, buttons and
 * video bar.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Objects;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Implements VideoControlWidget through updateStatus; listeners and the device are handed straight
 * to the child widget that uses them.
 */
public class BodyPlayerLayout extends ConstraintLayout implements VideoControlWidget
{
    private static final String LOG_TAG = "BodyPlayerLayout";

    /**
     * Gets the same exact size and bounds as the image view in onMeasure and onLayout, holds the
     * status view, and has its background set to the dimmer colour once a download succeeds.
     */
    private ConstraintLayout mImageContainer;
    private BelsarioImageView mImageView;
    private PlaybackControlsView mPlaybackControlsView;
    private VideoControlSeekBar mVideoControlSeekBar;
    private AudioControlSeekBar mAudioControlSeekBar;
    private VideoStatusView mVideoStatusView;

    // Image
    private int drawableIntrinsicWidth;
    /**
     * With the width field above, the size of the drawable last shown; onMeasure derives the image
     * aspect ratio from them, and while either is 0 it falls back to a ratio of 1.
     */
    private int drawableIntrinsicHeight;
    /**
     * Holds -1 when the style names no default image, in which case initDefaultPosterImage does
     * nothing.
     */
    private int backupImageDrawableResId;
    private int backupImageTintColor;
    private boolean hasBackupImageTint;
    /**
     * Holds -1 when no alpha was styled; otherwise a fraction from 0 to 1 that is scaled to the
     * 0..255 drawable alpha.
     */
    private float backupImageAlpha;
    /**
     * Widest width-to-height ratio a downloaded bitmap may have and still replace the default
     * image; it defaults to 1, so only square or portrait bitmaps pass unless the style raises it.
     */
    private float imageMaxAllowedAspectRatio;
    /**
     * Background for the image container, set after each successful download; the default of -1 is
     * opaque white.
     */
    private int imageOverlayDimmerColor;

    // Audio control seek bar position
    private boolean showAudioControlsSeekbarAboveImage;

    /**
     * Path for creating the view in code; attrs is null, so only the default style attribute
     * supplies values.
     */
    public BodyPlayerLayout(Context context)
    {
        this(context, null);
    }

    /**
     * Inflation path; passes the theme's body player style attribute on as defStyleAttr.
     */
    public BodyPlayerLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.vzb_bodyPlayerLayoutStyle);
    }

    public BodyPlayerLayout(Context context, AttributeSet attrs,
                            int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // A defStyleRes of 0 means there is no fallback style resource when the theme attribute is
        // unset.
        init(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes)
    {
        // Inflating attaches the XML children to this view, so the findViewById calls below can
        // only find them after this line.
        LayoutInflater.from(context).inflate(R.layout.vzb_layout_body_player, this);
        int actionBarHeight = actionBarHeight(context);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        Logger.d(LOG_TAG, "paddingLeft = " + paddingLeft + " paddingTop = " + paddingTop + " paddingRight = " + paddingRight + " paddingBottom = " + paddingBottom + " actionBarHeight = " + actionBarHeight);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Both views must be found before applyAttributeSet, because setWidgets creates the video
        // seek bar whose constraints point at the container's id and initDefaultPosterImage writes
        // into the image view.
        mImageView = findViewById(R.id.body_player_image);
        mImageContainer = findViewById(R.id.body_player_overlay_container);

        // To show the video status text directly above the video for better visibility
        // It is added dynamically
        mVideoStatusView = new VideoStatusView(context);
        mVideoStatusView.setId(R.id.vzb_body_player_layout_video_status);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        mImageContainer.addView(mVideoStatusView, params); // add it as the next view in the image container so that it can be on top of the image view
        // Cloning captures the container's current constraints, so connecting all four sides of
        // the status view to the container centres it both ways without dropping the constraints
        // of the inflated children.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mImageContainer);
        constraintSet.connect(mVideoStatusView.getId(), ConstraintSet.TOP, mImageContainer.getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(mVideoStatusView.getId(), ConstraintSet.BOTTOM, mImageContainer.getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.connect(mVideoStatusView.getId(), ConstraintSet.START, mImageContainer.getId(), ConstraintSet.START, 0);
        constraintSet.connect(mVideoStatusView.getId(), ConstraintSet.END, mImageContainer.getId(), ConstraintSet.END, 0);
        constraintSet.applyTo(mImageContainer);

        // Attributes must be read first, because initDefaultPosterImage depends on the drawable
        // id, tint and alpha stored here.
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);
        initDefaultPosterImage();
    }

    private void applyAttributeSet(Context context, AttributeSet attrs,
                                   int defStyleAttr, int defStyleRes)
    {
        Logger.d(LOG_TAG, "applyAttributeSet");
        // Obtain a typed array of attributes
        Resources.Theme theme = context.getTheme();
        // Values resolve in the usual order: attributes in the XML, then the style referenced by
        // defStyleAttr, then defStyleRes.
        TypedArray a = theme.obtainStyledAttributes(attrs,
                R.styleable.VZBBodyPlayerLayout,
                defStyleAttr,
                defStyleRes);

        // Extract custom attributes into member variables
        backupImageDrawableResId = a.getResourceId(
                R.styleable.VZBBodyPlayerLayout_vzb_defaultImageDrawable,
                -1);
        backupImageTintColor = a.getColor(
                R.styleable.VZBBodyPlayerLayout_vzb_defaultImageDrawableTint,
                -1);
        // getColor cannot signal absence since every int is a valid colour, so presence of the
        // tint is tracked separately.
        hasBackupImageTint = a.hasValue(R.styleable.VZBBodyPlayerLayout_vzb_defaultImageDrawableTint);
        backupImageAlpha = a.getFloat(
                R.styleable.VZBBodyPlayerLayout_vzb_defaultImageDrawableAlpha,
                -1);
        imageMaxAllowedAspectRatio = a.getFloat(
                R.styleable.VZBBodyPlayerLayout_vzb_imageMaxAllowedAspectRatio,
                1f);

        imageOverlayDimmerColor = a.getColor(
                R.styleable.VZBBodyPlayerLayout_vzb_imageOverlayDimmerColor,
                -1);

        showAudioControlsSeekbarAboveImage = a.getBoolean(
                R.styleable.VZBBodyPlayerLayout_vzb_showAudioControlsSeekbarAboveImage,
                false);

        // Falls back to the SDK's own widget list when the style names none.
        int widgetArrayResId = a.getResourceId(
                R.styleable.VZBBodyPlayerLayout_vzb_widgetList,
                R.array.belsario_v3_player_control_widgets_default);

        // Called before recycle, but it only needs the resource id, not the typed array.
        setWidgets(widgetArrayResId);

        // Recycle the TypedArray
        a.recycle();
    }

    /**
     * Builds all three control widgets whatever the list says and then only toggles their
     * visibility, so the widget fields are set once this returns. An empty list leaves all three
     * GONE, ids that match no widget are ignored, and a repeated id just sets VISIBLE again.
     */
    private void setWidgets(int resourceResId)
    {
        TypedArray widgetArray;

        try
        {
            // Resolves the array through the application's resources first so an app can supply
            // its own list under the same id; any failure falls back to this view's own resources,
            // and a failure there escapes the constructor.
            widgetArray = BelsarioContext.getInstance().getApplicationContext().getResources().obtainTypedArray(resourceResId);
        }
        catch (Exception ex)
        {
            Logger.w(LOG_TAG, "Widget array not specified in application's resources, " +
                    "defaulting to Belsario SDK's resources");
            widgetArray = getContext().getResources().obtainTypedArray(resourceResId);
        }

        int[] widgetsList = new int[widgetArray.length()];
        for (int i = 0; i < widgetsList.length; i++)
        {
            // Entries that are not resource references read as android.R.id.empty, which matches
            // none of the three widget ids.
            widgetsList[i] = widgetArray.getResourceId(i, android.R.id.empty);
        }
        widgetArray.recycle();

        // Each add clones the constraints already present, so connections made by earlier adds
        // survive the later ones.
        addPlaybackControlsView(R.id.vzb_player_control_playback_buttons);
        addAudioControlSeekBar(R.id.vzb_player_control_audio_seek_bar);
        addVideoControlSeekBar(R.id.vzb_player_control_video_seek_bar);

        mPlaybackControlsView.setVisibility(View.GONE);
        mAudioControlSeekBar.setVisibility(View.GONE);
        mVideoControlSeekBar.setVisibility(View.GONE);

        for (int widgetResId : widgetsList)
        {
            if (R.id.vzb_player_control_playback_buttons == widgetResId)
            {
                mPlaybackControlsView.setVisibility(View.VISIBLE);
            }
            else if (R.id.vzb_player_control_audio_seek_bar == widgetResId)
            {
                mAudioControlSeekBar.setVisibility(View.VISIBLE);
            }
            else if (R.id.vzb_player_control_video_seek_bar == widgetResId)
            {
                mVideoControlSeekBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize to pixels for the current display, or returns 0 when the
     * theme does not define it.
     */
    private int actionBarHeight(Context context)
    {
        int actionBarHeight = 0;

        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(
                android.R.attr.actionBarSize, typedValue, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    typedValue.data, getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    private void initDefaultPosterImage()
    {
        // The -1 sentinel from applyAttributeSet means no default image was styled.
        if (backupImageDrawableResId != -1)
        {
            // Wrapping and mutating give this view its own drawable state, so the tint and alpha
            // below do not change other users of the same resource; requireNonNull throws if the
            // id resolves to no drawable.
            Drawable mBackupImage = DrawableCompat.wrap(Objects.requireNonNull(ContextCompat.getDrawable(getContext(), backupImageDrawableResId))).mutate();
            // The tint is applied whenever the style sets one, opaque white (-1) included.
            if (hasBackupImageTint)
            {
                DrawableCompat.setTint(mBackupImage, backupImageTintColor);
            }
            if (backupImageAlpha != -1f)
            {
                // Example: an alpha of 0.5 gives (int) 127.5, which is 127 out of 255.
                mBackupImage.setAlpha((int) (255f * backupImageAlpha));
            }

            mImageView.setImageDrawable(mBackupImage);
            // Recording the size lets onMeasure shape the image view to the default picture before
            // any URL is loaded.
            drawableIntrinsicWidth = mBackupImage.getIntrinsicWidth();
            drawableIntrinsicHeight = mBackupImage.getIntrinsicHeight();
            Logger.d(LOG_TAG, "default image loaded - drawableIntrinsicWidth = " + drawableIntrinsicWidth + ", drawableIntrinsicHeight = " + drawableIntrinsicHeight);

            // The tag records what the image view is showing; loadImageURL overwrites it with the
            // URL when it accepts a bitmap.
            mImageView.setTag(getResources().getString(backupImageDrawableResId));
        }
    }

    /**
     * Fills the width and is pinned to all four edges of this layout; onLayout later re-centres it
     * over the image regardless of these constraints.
     */
    private void addPlaybackControlsView(@IdRes int resId)
    {
        mPlaybackControlsView = new PlaybackControlsView(getContext());
        mPlaybackControlsView.setId(resId);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        addView(mPlaybackControlsView, params);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(mPlaybackControlsView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(mPlaybackControlsView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.connect(mPlaybackControlsView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        constraintSet.connect(mPlaybackControlsView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
        constraintSet.applyTo(this);
    }

    /**
     * Uses the V3 video seek bar style and ties the bar's bottom to the image container's bottom;
     * onLayout then places it directly beneath the image.
     */
    private void addVideoControlSeekBar(@IdRes int resId)
    {
        mVideoControlSeekBar = new VideoControlSeekBar(getContext(), null, R.attr.vzb_videoControlSeekBarStyleV3);
        mVideoControlSeekBar.setId(resId);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        addView(mVideoControlSeekBar, params);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(mVideoControlSeekBar.getId(), ConstraintSet.BOTTOM, mImageContainer.getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.connect(mVideoControlSeekBar.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        constraintSet.connect(mVideoControlSeekBar.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
        constraintSet.applyTo(this);
    }

    /**
     * Uses the V3 audio style and pins the bar to this layout's bottom and sides; onLayout moves
     * it either above the image or below the video bar.
     */
    private void addAudioControlSeekBar(@IdRes int resId)
    {
        mAudioControlSeekBar = new AudioControlSeekBar(getContext(), null, R.attr.vzb_seekBarAudioStyleV3);
        mAudioControlSeekBar.setId(resId);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        addView(mAudioControlSeekBar, params);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(mAudioControlSeekBar.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.connect(mAudioControlSeekBar.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        constraintSet.connect(mAudioControlSeekBar.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
        constraintSet.applyTo(this);
    }

    /**
     * Does nothing for a null or empty URL; otherwise downloads asynchronously and keeps the
     * current image on failure or when the bitmap is too wide.
     */
    public void loadImageURL(final String url)
    {
        Logger.d(LOG_TAG, "loadImageURL with url = " + url);
        if (null != mImageView && !TextUtils.isEmpty(url))
        {
            UiUtils.getImageAsync(url, new ICommandCallback<Bitmap>()
            {
                @Override
                public void onSuccess(final Bitmap bitmap)
                {
                    // Update the views on the UI thread.
                    BodyPlayerLayout.this.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            // Multiplying by 1.0f forces float division; 1280x720 gives 1.78 and
                            // is rejected under the default limit of 1, while 600x800 gives 0.75
                            // and is shown.
                            float bitmapAspectRatio = bitmapWidth * 1.0f / bitmapHeight;
                            Logger.d(LOG_TAG, "Bitmap loaded bitmap width = " + bitmapWidth + " bitmap height = " + bitmapHeight + " bitmap aspect ratio = " + bitmapAspectRatio + " max allowed aspect ratio = " + imageMaxAllowedAspectRatio);

                            if (bitmapAspectRatio <= imageMaxAllowedAspectRatio)
                            {
                                // This sets image height to wrap_content so that we essentially measure the image height properly
                                mImageView.getLayoutParams().height =  ViewGroup.LayoutParams.WRAP_CONTENT;
                                mImageView.setImageBitmap(bitmap);
                                mImageView.setTag(url);
                                // These sizes feed the aspect ratio the next onMeasure uses to
                                // size the image view and its container.
                                drawableIntrinsicWidth = mImageView.getDrawable().getIntrinsicWidth();
                                drawableIntrinsicHeight = mImageView.getDrawable().getIntrinsicHeight();
                                Logger.d(LOG_TAG, "Image loaded drawableIntrinsicWidth = " + drawableIntrinsicWidth + ", drawableIntrinsicHeight = " + drawableIntrinsicHeight);
                            }
                            else
                            {
                                Logger.d(LOG_TAG, "Aspect ratio does not meet the criteria. Sticking to the default image.");
                            }
                            // The dimmer colour is set after every successful download, even when
                            // the bitmap is rejected and the default image stays.
                            mImageContainer.setBackgroundColor(imageOverlayDimmerColor);
                        }
                    });
                }

                @Override
                public void onFailure(BelsarioError error)
                {
                    // Failure is only logged; the current image and its recorded size stay in
                    // place.
                    Logger.w(LOG_TAG, "image load failed");
                }
            });
        }
    }

    /**
     * Each setter checks for null, which only matters before setWidgets has created the widgets;
     * after construction the call always reaches the child.
     */
    public void setOnVideoControlButtonClickListener(PlaybackControlsView.OnVideoControlButtonClickListener listener)
    {
        if (null != mPlaybackControlsView)
        {
            mPlaybackControlsView.setOnVideoControlButtonClickListener(listener);
        }
    }

    public void setOnVideoPositionChangeListener(VideoControlSeekBar.OnVideoPositionChangeListener listener)
    {
        if (null != mVideoControlSeekBar)
        {
            mVideoControlSeekBar.setOnVideoPositionChangeListener(listener);
        }
    }

    /**
     * A null device is ignored; otherwise the audio bar receives the device's controller.
     */
    public void setDevice(DeviceInstance deviceInstance)
    {
        if (null != deviceInstance && null != mAudioControlSeekBar)
        {
            mAudioControlSeekBar.setDeviceController(deviceInstance.mDeviceController);
        }
    }


    // ------------------------------------------------------------
    // View - Measure
    // ------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The constraint pass runs first to fix this view's own size and measure children such as
        // the status view; the code below then remeasures the image, container and control widgets
        // with its own specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int mTotalWidth = getMeasuredWidth();
        int mTotalHeight = getMeasuredHeight();

        int paddingStart = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingEnd = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Example: a 1080x900 measurement with 40 px left and right padding and 50 px top and
        // bottom gives a usable area of 1000x800.
        int usableWidth = mTotalWidth - paddingStart - paddingEnd;
        int usableHeight = mTotalHeight - paddingTop - paddingBottom;

        Logger.v(LOG_TAG, "onMeasure()" +
                "\nmeasuredWidth = " + mTotalWidth +
                "\nmeasuredHeight = " + mTotalHeight +
                "\npaddingLeft = " + paddingStart +
                "\npaddingTop = " + paddingTop +
                "\npaddingRight = " + paddingEnd +
                "\npaddingBottom = " + paddingBottom +
                "\nusableWidth = " + usableWidth +
                "\nusableHeight = " + usableHeight);

        // We need to know the media size upfront, so let's lay out widgets
        // whose remaining size depend on media size first.

        // Let's start with the video control seek bar.
        if (mVideoControlSeekBar.getVisibility() == View.VISIBLE)
        {
            // AT_MOST lets the bar take its preferred size up to the usable area.
            int videoControlsSeekBarWidthMSpec = MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.AT_MOST);
            int videoControlsSeekBarHeightMSpec = MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST);
            mVideoControlSeekBar.measure(videoControlsSeekBarWidthMSpec, videoControlsSeekBarHeightMSpec);
        }

        // Let's do audio control seek bar next
        if (mAudioControlSeekBar.getVisibility() == View.VISIBLE)
        {
            // EXACTLY forces the audio bar to the full usable width, which onLayout relies on when
            // it starts the bar at the left padding.
            int audioControlsSeekBarWidthMSpec = MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY);
            int audioControlsSeekBarHeightMSpec = MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST);
            mAudioControlSeekBar.measure(audioControlsSeekBarWidthMSpec, audioControlsSeekBarHeightMSpec);
        }

        // Measure the image now, minding the height available to it
        int imageWidth = 0, imageHeight = 0;

        // Both bar heights are subtracted from the usable height before the image is sized, which
        // is why the bars are measured before the image.
        int videoControlsSeekBarHeight = mVideoControlSeekBar.getMeasuredHeight();
        int audioControlsSeekBarHeight = mAudioControlSeekBar.getMeasuredHeight();

        float drawableAspectRatio = 1.0f;
        if (drawableIntrinsicHeight != 0 && drawableIntrinsicWidth != 0)
        {
            drawableAspectRatio = drawableIntrinsicWidth * 1.0f / drawableIntrinsicHeight;
        }
        // Example: with 800 usable, a 60 px video bar and a 40 px audio bar leave 700; a 1600x900
        // drawable (ratio 1.78) gives a maximum width of 1244, clamped to the 1000 usable, so the
        // height becomes (int)(1000 / 1.78) = 562, under the 700 limit.
        int maxHeightAllowedForImageView = usableHeight - videoControlsSeekBarHeight - audioControlsSeekBarHeight;
        int maxWidthAllowedForImageView = (int)(maxHeightAllowedForImageView * drawableAspectRatio);

        imageWidth = Math.min(maxWidthAllowedForImageView, usableWidth);
        imageHeight = (int)(imageWidth / drawableAspectRatio);
        // Keeps the image height within the space left between the bars.
        imageHeight = Math.min(imageHeight, maxHeightAllowedForImageView);

        int imageWidthMSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY);
        int imageHeightMSpec = MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY);
        mImageView.measure(imageWidthMSpec, imageHeightMSpec);
        // The container gets exactly the image's size so its background and the centred status
        // view cover the picture and nothing more.
        mImageContainer.measure(imageWidthMSpec, imageHeightMSpec);

        // PlaybackControlsView measure
        int playbackControlsViewWidthMSpec = MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.AT_MOST);
        int playbackControlsViewHeightMSpec = MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST);
        // The playback controls are measured last because onLayout centres them over the image
        // rather than giving them space of their own.
        mPlaybackControlsView.measure(playbackControlsViewWidthMSpec, playbackControlsViewHeightMSpec);

        // Set dimensions
        setMeasuredDimension(mTotalWidth, mTotalHeight);
    }

    // ------------------------------------------------------------
    // View - Layout
    // ------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom)
    {
        // The constraint layout pass runs first; each widget handled below is then repositioned,
        // overriding where the constraints put it.
        super.onLayout(changed, left, top, right, bottom);

        int mTotalWidth = getMeasuredWidth();
        int mTotalHeight = getMeasuredHeight();

        int paddingStart = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingEnd = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int usableWidth = mTotalWidth - paddingStart - paddingEnd;
        int usableHeight = mTotalHeight - paddingTop - paddingBottom;

        int audioControlsSeekBarHeight = mAudioControlSeekBar.getMeasuredHeight();
        int videoControlsSeekBarHeight = mVideoControlSeekBar.getMeasuredHeight();
        int imageHeight = mImageView.getMeasuredHeight();

        int layoutHeight = audioControlsSeekBarHeight + videoControlsSeekBarHeight + imageHeight - paddingTop  + paddingBottom;
        // Half of this leftover height becomes the top of the stack, so the image and bars sit
        // centred vertically.
        int emptySpaceAvailable = mTotalHeight - layoutHeight;
        Logger.v(LOG_TAG, "onLayout()" + " measuredWidth = " + mTotalWidth +
                "\nmeasuredHeight = " + mTotalHeight +
                "\npaddingLeft = " + paddingStart +
                "\npaddingTop = " + paddingTop +
                "\npaddingRight = " + paddingEnd +
                "\npaddingBottom = " + paddingBottom +
                "\nusableWidth = " + usableWidth +
                "\nusableHeight = " + usableHeight);

        // Audio control seek bar
        int audioControlsSeekBarWidth = mAudioControlSeekBar.getMeasuredWidth();
        int audioControlsSeekBarLeft = 0, audioControlsSeekBarTop = 0, audioControlsSeekBarRight = 0, audioControlsSeekBarBottom = 0;
        // Above-image mode: the audio bar starts the stack and the image follows directly beneath
        // it.
        if ((showAudioControlsSeekbarAboveImage) && (mAudioControlSeekBar.getVisibility() == View.VISIBLE)){
            audioControlsSeekBarLeft = paddingStart;
            // Example: 900 tall with 40 + 60 + 562 stacked and equal top and bottom padding leaves
            // 238, so the stack starts at 119.
            audioControlsSeekBarTop = emptySpaceAvailable/ 2;
            audioControlsSeekBarBottom = audioControlsSeekBarTop + audioControlsSeekBarHeight;
            // The width was measured EXACTLY as the usable width, so the right edge lands at the
            // right padding.
            audioControlsSeekBarRight = audioControlsSeekBarWidth + paddingStart;

            mAudioControlSeekBar.layout(audioControlsSeekBarLeft, audioControlsSeekBarTop, audioControlsSeekBarRight, audioControlsSeekBarBottom);

            Logger.v(LOG_TAG, "onLayout()" +
                    "\naudioControlsSeekBarWidth = " + audioControlsSeekBarWidth +
                    "\naudioControlsSeekBarHeight = " + audioControlsSeekBarHeight +
                    "\naudioControlsSeekBarLeft = " + audioControlsSeekBarLeft +
                    "\naudioControlsSeekBarTop = " + audioControlsSeekBarTop +
                    "\naudioControlsSeekBarRight = " + audioControlsSeekBarRight +
                    "\naudioControlsSeekBarBottom = " + audioControlsSeekBarBottom);
        }

        // Image
        int imageWidth = mImageView.getMeasuredWidth();

        int imageTop = 0;
        // Without an audio bar above it, the image itself starts the stack at half the empty
        // space.
        if (showAudioControlsSeekbarAboveImage && mAudioControlSeekBar.getVisibility() == View.VISIBLE) {
            imageTop = audioControlsSeekBarBottom;
        } else {
            imageTop = emptySpaceAvailable / 2;
        }

        int imageBottom = imageTop + imageHeight;
        // Centred on the full measured width; a 1000 px image in a 1080 px view gets a left edge
        // of 40.
        int imageLeft = (mTotalWidth - imageWidth)/2;
        int imageRight = imageLeft + imageWidth;
        mImageView.layout(imageLeft,
                imageTop,
                imageRight,
                imageBottom);
        Logger.v(LOG_TAG, "onLayout()" +
                "\nimageWidth = " + imageWidth +
                "\nimageHeight = " + imageHeight +
                "\nimageLeft = " + imageLeft +
                "\nimageTop = " + imageTop +
                "\nimageRight = " + imageRight +
                "\nimageBottom = " + imageBottom);

        // The container shares the image's bounds so its background and status view line up with
        // the picture.
        mImageContainer.layout(imageLeft,
                imageTop,
                imageRight,
                imageBottom);

        // Playback controls view
        int playbackControlsViewWidth = mPlaybackControlsView.getMeasuredWidth();
        int playbackControlsViewHeight = mPlaybackControlsView.getMeasuredHeight();

        int horizontalSpaceLeftForPlaybackControlsView = usableWidth - playbackControlsViewWidth;
        // Centred horizontally within the padded area.
        int playbackControlsViewLeft = paddingStart + horizontalSpaceLeftForPlaybackControlsView/2;

        int verticalSpaceLeftForPlaybackControlsView = imageHeight - playbackControlsViewHeight;
        // Centred vertically on the image rather than on the whole layout; a 100 px control over a
        // 562 px image at top 119 lands at 119 + 231 = 350.
        int playbackControlsViewTop = imageTop + verticalSpaceLeftForPlaybackControlsView/2;

        int playbackControlsViewRight = playbackControlsViewLeft + playbackControlsViewWidth;
        int playbackControlsViewBottom = playbackControlsViewTop + playbackControlsViewHeight;

        mPlaybackControlsView.layout(
                playbackControlsViewLeft,
                playbackControlsViewTop,
                playbackControlsViewRight,
                playbackControlsViewBottom);
        Logger.v(LOG_TAG, "onLayout()" +
                "\nplaybackControlsViewWidth = " + playbackControlsViewWidth +
                "\nplaybackControlsViewHeight = " + playbackControlsViewHeight +
                "\nplaybackControlsViewLeft = " + playbackControlsViewLeft +
                "\nplaybackControlsViewTop = " + playbackControlsViewTop +
                "\nplaybackControlsViewRight = " + playbackControlsViewRight +
                "\nplaybackControlsViewBottom = " + playbackControlsViewBottom);

        // Video control seek bar
        int videoControlsSeekBarWidth = mVideoControlSeekBar.getMeasuredWidth();
        int horizontalSpaceLeftForVideoControlsSeekBar = usableWidth - videoControlsSeekBarWidth;
        // Centred horizontally within the padded area, like the playback controls.
        int videoControlsSeekBarLeft = paddingStart + horizontalSpaceLeftForVideoControlsSeekBar / 2;
        int videoControlsSeekBarRight = videoControlsSeekBarLeft + videoControlsSeekBarWidth;

        // Placed flush under the image, so the bar sits on the picture's bottom edge.
        int videoControlsSeekBarTop = imageBottom;
        int videoControlsSeekBarBottom = videoControlsSeekBarTop + videoControlsSeekBarHeight;

        mVideoControlSeekBar.layout(videoControlsSeekBarLeft,
                videoControlsSeekBarTop,
                videoControlsSeekBarRight,
                videoControlsSeekBarBottom);
        Logger.v(LOG_TAG, "onLayout()" +
                "\nvideoControlsSeekBarWidth = " + videoControlsSeekBarWidth +
                "\nvideoControlsSeekBarHeight = " + videoControlsSeekBarHeight +
                "\nvideoControlsSeekBarLeft = " + videoControlsSeekBarLeft +
                "\nvideoControlsSeekBarTop = " + videoControlsSeekBarTop +
                "\nvideoControlsSeekBarRight = " + videoControlsSeekBarRight +
                "\nvideoControlsSeekBarBottom = " + videoControlsSeekBarBottom);

        // Audio control seek bar
        if ((!showAudioControlsSeekbarAboveImage) && (mAudioControlSeekBar.getVisibility() == View.VISIBLE)){
            // Below-image mode: the audio bar closes the stack under the video bar, reusing the
            // width read earlier.
            audioControlsSeekBarLeft = paddingStart;
            audioControlsSeekBarTop = videoControlsSeekBarBottom;
            audioControlsSeekBarBottom = audioControlsSeekBarTop + audioControlsSeekBarHeight;
            audioControlsSeekBarRight = audioControlsSeekBarWidth + paddingStart;

            mAudioControlSeekBar.layout(audioControlsSeekBarLeft, audioControlsSeekBarTop, audioControlsSeekBarRight, audioControlsSeekBarBottom);

            Logger.v(LOG_TAG, "onLayout()" +
                    "\naudioControlsSeekBarWidth = " + audioControlsSeekBarWidth +
                    "\naudioControlsSeekBarHeight = " + audioControlsSeekBarHeight +
                    "\naudioControlsSeekBarLeft = " + audioControlsSeekBarLeft +
                    "\naudioControlsSeekBarTop = " + audioControlsSeekBarTop +
                    "\naudioControlsSeekBarRight = " + audioControlsSeekBarRight +
                    "\naudioControlsSeekBarBottom = " + audioControlsSeekBarBottom);
        }
    }

    /**
     * Fans each status message out to the status overlay, the playback buttons and the video bar;
     * the audio bar does not receive it.
     */
    @Override
    public void updateStatus(VideoStatusMessage videoStatus)
    {
        if (null != mVideoStatusView)
        {
            mVideoStatusView.updateStatus(videoStatus);
        }
        if (null != mPlaybackControlsView)
        {
            mPlaybackControlsView.updateStatus(videoStatus);
        }
        if (null != mVideoControlSeekBar)
        {
            mVideoControlSeekBar.updateStatus(videoStatus);
        }
    }
}
