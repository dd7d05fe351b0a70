/*
 * Draws a television illustration whose poster, icons and app-store overlay follow the connection
 * state. Every constructor calls init, which inflates the layout, binds the child views and
 * applies any XML attributes. The overridden state hooks set the animated icon's style and
 * animation and switch the poster between blurred and plain. mPosterBlurred and mPosterImageBitmap
 * are shared between those hooks and the callback-based poster load, so a poster that arrives late
 * is drawn the way the current state wants. Setting an icon hides the overlay, and showing the
 * overlay hides both icons.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;

import tv.belsario.R;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.smartHandoff.SmartHandoffDeviceInstance;
import tv.belsario.sdkutils.BlurBuilder;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.SmartHandoffConfigManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class BelsarioTelevisionView extends AbstractTelevisionView {
    private static final String LOG_TAG = BelsarioTelevisionView.class.getSimpleName();

    private BelsarioImageView mTelevisionView;
    private BelsarioImageView mTelevisionIcon;
    private BelsarioAnimatedIconView mBelsarioIcon;
    private BelsarioImageView mTelevisionPosterImage;
    private BelsarioImageView mTelevisionBackground;

    private ViewGroup mAppStoreOverlayContainer;
    private BelsarioImageView mAppStoreOverlay;
    private BelsarioImageView mAppStoreIcon;
    /**
     * The last poster delivered to the callback-based loader, kept unblurred so that blurring and
     * restoring always start from the original; it stays null until a load succeeds, and the
     * URL-only and Drawable poster setters never change it.
     */
    private Bitmap mPosterImageBitmap;
    /**
     * True while the current state wants a blurred poster. setBlurredPosterImage sets it,
     * restorePosterImage clears it, and a poster that finishes loading reads it.
     */
    private boolean mPosterBlurred;

    public BelsarioTelevisionView(Context context) {
        super(context);
        init(context, null);
    }

    public BelsarioTelevisionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BelsarioTelevisionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BelsarioTelevisionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * attrs is null only for the single-argument constructor, so in that case the layout defaults
     * are left unstyled.
     */
    private void init(Context context, AttributeSet attrs) {
        // Inflating with this as the root attaches the layout's children to this view, so the
        // lookups below find them.
        View v = inflate(getContext(), R.layout.vzb_view_belsario_television, this);

        mTelevisionView = v.findViewById(R.id.vzb_televisionView_television);
        mTelevisionIcon = v.findViewById(R.id.vzb_televisionView_televisionIcon);
        mBelsarioIcon = v.findViewById(R.id.vzb_televisionView_belsarioIcon);
        mTelevisionBackground = v.findViewById(R.id.vzb_televisionView_televisionBackground);
        mTelevisionPosterImage = v.findViewById(R.id.vzb_televisionView_televisionPoster);

        mAppStoreOverlayContainer = v.findViewById(R.id.vzb_televisionView_appStoreOverlayContainer);
        mAppStoreOverlay = v.findViewById(R.id.vzb_televisionView_appStoreOverlay);
        mAppStoreIcon = v.findViewById(R.id.vzb_televisionView_appStoreIcon);

        // style the custom attributes we added
        if (attrs != null) {
            applyStyle(context, attrs);
        }
    }

    private void applyStyle(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VZBTelevisionView);

        // Each attribute is applied only when the XML sets it, so otherwise a view keeps the tint
        // and alpha from its layout.
        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionColor)) {
            int televisionColor = a.getColor(R.styleable.VZBTelevisionView_vzb_televisionColor, Color.WHITE);
            mTelevisionView.setTint(televisionColor);
        }
        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionAlpha)) {
            float televisionAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_televisionAlpha, -1f);
            mTelevisionView.setAlpha(televisionAlpha);
        }
        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionBackgroundColor)) {
            int televisionBackgroundColor = a.getColor(R.styleable.VZBTelevisionView_vzb_televisionBackgroundColor, Color.WHITE);
            mTelevisionBackground.setTint(televisionBackgroundColor);
        }
        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_appStoreOverlayColor)) {
            int appStoreOverlayColor = a.getColor(R.styleable.VZBTelevisionView_vzb_appStoreOverlayColor, Color.WHITE);
            mAppStoreOverlay.setTint(appStoreOverlayColor);
        }
        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_appStoreOverlayAlpha)) {
            float appStoreOverlayAlpha = a.getFloat(R.styleable.VZBTelevisionView_vzb_appStoreOverlayAlpha, -1f);
            mAppStoreOverlay.setAlpha(appStoreOverlayAlpha);
        }
        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconColor)) {
            int belsarioIconColor = a.getColor(R.styleable.VZBTelevisionView_vzb_belsarioIconColor, Color.WHITE);
        }
        if (a.hasValue(R.styleable.VZBTelevisionView_vzb_belsarioIconAlpha)) {
        }

        // This must come after the last read, because a recycled TypedArray is returned to the
        // pool and must not be used again.
        a.recycle();
    }

    @Override
    public void setTelevisionPosterImage(String url) {
        // This overload does not touch mPosterImageBitmap or mPosterBlurred, so later state
        // changes cannot blur or restore the image it shows.
        mTelevisionPosterImage.setImageUrl(url);
    }

    @Override
    public void setTelevisionPosterImage(String url, final ICommandCallback<Boolean> callback) {
        mTelevisionPosterImage.setImageUrl(url, new ICommandCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                mPosterImageBitmap = bitmap;
                // The image can arrive after a state change, so the blur follows the state at
                // arrival. The blur flag records whether the current state shows a blurred poster.
                if (mPosterBlurred) {
                    setBlurredPosterImage();
                } else {
                    restorePosterImage();
                }
                // callback must be non-null, because it is invoked without a check. Success is
                // reported only after the poster has been redrawn for the current state.
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(BelsarioError error) {

                // On failure the previously stored bitmap, if any, stays in place for later blur
                // and restore calls.
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void setTelevisionPosterImage(Drawable drawable) {
        // This is not stored, so the next blur or restore replaces it with mPosterImageBitmap, or
        // with nothing if no load has succeeded.
        mTelevisionPosterImage.setImageDrawable(drawable);
    }

    @Override
    public void setTelevisionIcon(Drawable icon) {
        // The overlay and the television icon share the same spot, so the overlay is hidden before
        // the icon is shown.
        hideAppStoreOverlay();

        mBelsarioIcon.setVisibility(GONE);
        mTelevisionIcon.setVisibility(VISIBLE);
        mTelevisionIcon.setImageDrawable(icon);
    }

    @Override
    public void setTelevisionIcon(Drawable icon, @ColorRes int color) {
        int resolvedColor = UiUtils.resolveColorFromAttr(getContext(), color);
        // mutate() stops the filter from reaching other drawables that share this icon's constant
        // state. SRC_ATOP recolors only the opaque pixels and keeps the icon's shape.
        icon.mutate().setColorFilter(resolvedColor, PorterDuff.Mode.SRC_ATOP);
        setTelevisionIcon(icon);
    }

    @Override
    public void setTelevisionIcon(Drawable icon, @ColorRes int color, float alpha) {
        // alpha is taken as 0..1 and scaled to the drawable's 0..255 range, with the cast
        // truncating: 0.5 gives (int)127.5 = 127.
        icon.mutate().setAlpha((int)(alpha * 255));
        setTelevisionIcon(icon, color);
    }

    @Override
    public void setBelsarioIconAsOverlay() {
    }

    @Override
    protected void setConnectingToDeviceState() {
        // Connecting and powering on both start the animation and blur the poster. Connected
        // changes only the style, so the animation and blur from the previous state stay in place.
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.DEFAULT);
        mBelsarioIcon.startAnimating();

        setBlurredPosterImage();
    }

    @Override
    protected void setConnectedToDeviceState() {
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.CONNECTED);
    }

    @Override
    protected void setDefaultState() {
        // Only the default state stops the animation and brings back the plain poster.
        mBelsarioIcon.stopAnimating();
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.DEFAULT);

        restorePosterImage();
    }

    @Override
    protected void setPoweringOnState() {
        mBelsarioIcon.setStyle(BelsarioAnimatedIconView.Style.POWER_ON);
        mBelsarioIcon.startAnimating();

        setBlurredPosterImage();
    }

    private void setBlurredPosterImage() {
        // The flag is set before the null check, so a poster that has not loaded yet is still
        // blurred when it arrives.
        mPosterBlurred = true;
        if (null != mPosterImageBitmap) {
            // The blur is taken from the stored original and the result is never stored, so
            // repeated calls do not blur twice.
            Bitmap blurredImage = BlurBuilder.blur(mPosterImageBitmap);
            mTelevisionPosterImage.setImageBitmap(blurredImage);
        }
    }

    private void restorePosterImage() {
        mPosterBlurred = false;
        // The view is cleared first, so with no stored bitmap the poster area ends up empty.
        mTelevisionPosterImage.setImageDrawable(null);
        if (null != mPosterImageBitmap) {
            mTelevisionPosterImage.setImageBitmap(mPosterImageBitmap);
        }
    }

    public void showAppStoreOverlay(Drawable appIcon) {
        mBelsarioIcon.setVisibility(GONE);
        mTelevisionIcon.setVisibility(GONE);
        mAppStoreOverlayContainer.setVisibility(VISIBLE);

        /*
         * For Smart Handoff devices, visualize the selected app icon
         * in the store overlay
         */
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // For a handoff device, appIcon is ignored and the campaign's target-app logo is loaded
        // asynchronously. The cast depends on isHandoffDevice() being true only for
        // SmartHandoffDeviceInstance.
        if (null != device && device.isHandoffDevice()) {
            UiUtils.getImageAsync(mAppStoreIcon, SmartHandoffConfigManager.Companion.getInstance().getCampaignTargetAppLogoUrl(((SmartHandoffDeviceInstance) device).getCampaignConfig()));
        } else {
            mAppStoreIcon.setImageDrawable(appIcon, false);
        }
    }

    public void hideAppStoreOverlay() {
        // Only the container is hidden here. The icons become visible again only through
        // setTelevisionIcon.
        mAppStoreOverlayContainer.setVisibility(GONE);
    }
}
