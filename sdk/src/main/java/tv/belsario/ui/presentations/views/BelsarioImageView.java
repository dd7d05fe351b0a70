// Image view of the SDK's cards: an AppCompatImageView that loads images from a URL, takes a tint
// colour and can fade a new drawable in.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.ICommandCallback;

public class BelsarioImageView extends AppCompatImageView {

    private static final long FADE_IN_DURATION_MS = 300;

    public BelsarioImageView(Context context) {
        super(context);
    }

    public BelsarioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsarioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads the image at url (from the image cache when it holds it) and shows it here.
     */
    public void setImageUrl(String url) {
        UiUtils.getImageAsync(this, url);
    }

    /**
     * Loads the image at url and hands the bitmap to the callback; the caller decides what to show.
     */
    public void setImageUrl(String url, ICommandCallback<Bitmap> callback) {
        UiUtils.getImageAsync(url, callback);
    }

    /**
     * Tints whatever drawable this view shows, now and after later drawable changes.
     */
    public void setTint(@ColorInt int color) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color));
    }

    /**
     * Shows the drawable; when animated, it fades in from transparent.
     */
    public void setImageDrawable(@Nullable Drawable drawable, boolean animated) {
        setImageDrawable(drawable);
        if (animated) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_IN_DURATION_MS).start();
        }
    }
}
