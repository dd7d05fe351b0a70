/*
 * Fills its area with a color, a drawable resource or an image loaded from a URL, shown through a
 * single image child that matches the parent. The child is added at index 0, behind any other
 * children. Attributes from the layer styleable are read through the theme. The android scaleType
 * attribute, when present, replaces the default center-crop scaling. Public setters change the
 * image or the color after construction.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.sdkutils.BitmapHelper;

/**
 * Background layer showing a color, an image URL or a drawable.
 *
 */
public class BackgroundLayer extends RelativeLayout {

    /**
     * Used to read the standard android:scaleType attribute straight from the raw attribute set.
     */
    private static final String ANDROID_NAMESPACE =
            "http://schemas.android.com/apk/res/android";

    /**
     * Ordered so that the integer value of android:scaleType indexes its scale type; for example,
     * 6 selects CENTER_CROP.
     */
    private static final ImageView.ScaleType[] sScaleTypeArray = {
            ImageView.ScaleType.MATRIX,
            ImageView.ScaleType.FIT_XY,
            ImageView.ScaleType.FIT_START,
            ImageView.ScaleType.FIT_CENTER,
            ImageView.ScaleType.FIT_END,
            ImageView.ScaleType.CENTER,
            ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER_INSIDE
    };

    private BelsarioImageView mImage;

    public BackgroundLayer(Context context) {
        this(context, null);
    }

    public BackgroundLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackgroundLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init always looks up attributes with the layer style attribute, whatever defStyleAttr
        // the caller passed in.
        init(context, attrs, R.attr.vzb_backgroundLayerStyle, 0);
    }


    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        mImage = new BelsarioImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Index 0 keeps the image beneath children declared in XML or added later.
        addView(mImage, 0, layoutParams);
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Resources.Theme theme = context.getTheme();

        // Apply theme first, followed by attributes
        TypedArray attributes =
                theme.obtainStyledAttributes(attrs, R.styleable.VZBBackgroundLayer, defStyleAttr, defStyleRes);

        final int N = attributes.getIndexCount();
        // Attributes are applied in the order the typed array reports them; the color goes on the
        // layout's own background, behind the image child.
        for (int i = 0; i < N; ++i) {
            int attr = attributes.getIndex(i);
            if (R.styleable.VZBBackgroundLayer_vzb_color == attr) {
                int color = attributes.getColor(attr, Color.TRANSPARENT);
                setBackgroundColor(color);
            } else if (R.styleable.VZBBackgroundLayer_vzb_imageUrl == attr) {
                String imageURL = attributes.getString(attr);
                setImageURL(imageURL);
            } else if (R.styleable.VZBBackgroundLayer_vzb_drawable == attr) {
                // A missing resource id reads as 0.
                int drawableResId = attributes.getResourceId(attr, 0);
                setImageResId(drawableResId);
            }
        }
        // Recycled before the scale type is read, because that read uses the raw attribute set
        // rather than the typed array.
        attributes.recycle();

        // Scaling type
        if (null != attrs) {
            // A result of -1 means the attribute is absent, so the center-crop default set in init
            // stays.
            int scaleType = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "scaleType", -1);
            if (scaleType >= 0) {
                mImage.setScaleType(sScaleTypeArray[scaleType]);
            }
        }
    }

    /**
     * Load an URL
     * @param url Url to load
     */
    public void setImageURL(String url) {
        mImage.setImageUrl(url);
    }


    /**
     * Set color int as background
     * @param color
     */
    public void setColor(@ColorInt int color) {
        // Sets the color on both the image child and the layout itself.
        mImage.setBackgroundColor(color);
        setBackgroundColor(color);
    }

    /**
     * Set image drawable based on id
     * @param drawable
     */
    public void setImageDrawble(@DrawableRes int drawable) {
        mImage.setImageResource(drawable);
    }

    /**
     * Set image drawable based on drawable
     * @param drawable
     */
    public void setImageDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    /**
     * Decodes an image given a BelsarioContext and a resource id
     *
     * @param drawableResId
     */
    private void setImageResId(int drawableResId) {
        // Does nothing if the application context is unavailable; otherwise it asks BitmapHelper
        // for a bitmap sampled for the display's full width and height in pixels, for example 1080
        // by 1920.
        Context context = BelsarioContext.getInstance().getApplicationContext();
        if (null != context) {
            Resources res = context.getResources();
            DisplayMetrics displayMetrics = res.getDisplayMetrics();
            int w = displayMetrics.widthPixels;
            int h = displayMetrics.heightPixels;
            mImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromResource(res, drawableResId, w, h));
        }
    }
}
