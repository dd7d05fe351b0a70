// Television illustration of the styleable app-install cards: a BelsarioTelevisionView whose
// colours can also come from the theme, through the style that vzb_televisionViewStyle names.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import tv.belsario.R;

public class StyleableBelsarioTelevisionView extends BelsarioTelevisionView {

    /**
     * With null attrs, the colours can come only from the theme style that vzb_televisionViewStyle
     * names.
     */
    public StyleableBelsarioTelevisionView(Context context) {
        this(context, null);
    }

    public StyleableBelsarioTelevisionView(Context context, @Nullable AttributeSet attrs) {
        // Passing vzb_televisionViewStyle as defStyleAttr lets obtainStyledAttributes resolve XML
        // values first, then the style the theme names there.
        this(context, attrs, R.attr.vzb_televisionViewStyle);
    }

    public StyleableBelsarioTelevisionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // applyThemeStyle finds children by id, so it must run after super has returned and those
        // children are in place.
        super(context, attrs, defStyleAttr);
        applyThemeStyle(context, attrs, defStyleAttr);
    }

    /**
     * XML attributes win over the theme's style; attributes neither sets keep the layout's look.
     */
    private void applyThemeStyle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // defStyleRes is 0, so no fallback style resource is used: without the theme attribute,
        // only XML values are found.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VZBTelevisionView, defStyleAttr, 0);
        try {
            BelsarioImageView television = findViewById(R.id.vzb_televisionView_television);
            // Each attribute is checked with hasValue first, so the Color.WHITE or 1f defaults are
            // never applied and an unset attribute leaves the layout's tint or alpha as it was.
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionColor)) {
                television.setTint(a.getColor(R.styleable.VZBTelevisionView_vzb_televisionColor, Color.WHITE));
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionAlpha)) {
                television.setAlpha(a.getFloat(R.styleable.VZBTelevisionView_vzb_televisionAlpha, 1f));
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_televisionBackgroundColor)) {
                // The background view is looked up only when its colour is set.
                BelsarioImageView background = findViewById(R.id.vzb_televisionView_televisionBackground);
                background.setTint(a.getColor(R.styleable.VZBTelevisionView_vzb_televisionBackgroundColor, Color.WHITE));
            }
            // The overlay is looked up once here because both of the next two attributes apply to
            // it.
            BelsarioImageView appStoreOverlay = findViewById(R.id.vzb_televisionView_appStoreOverlay);
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_appStoreOverlayColor)) {
                appStoreOverlay.setTint(a.getColor(R.styleable.VZBTelevisionView_vzb_appStoreOverlayColor, Color.WHITE));
            }
            if (a.hasValue(R.styleable.VZBTelevisionView_vzb_appStoreOverlayAlpha)) {
                appStoreOverlay.setAlpha(a.getFloat(R.styleable.VZBTelevisionView_vzb_appStoreOverlayAlpha, 1f));
            }
        } finally {
            // Recycling happens in finally, so the TypedArray is released even if a lookup throws.
            a.recycle();
        }
    }
}
