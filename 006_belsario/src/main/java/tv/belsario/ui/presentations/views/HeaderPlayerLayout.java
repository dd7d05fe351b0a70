/*
 * Builds a player header in code from two children: a dismiss (X) image button on the right and a
 * clickable device-info view on the left, both centred vertically. The constructor adds the close
 * button first, because the device-info view's layout rule places it to the left of the close
 * button's id. The public setters pass click listeners and the current device on to these
 * children, doing nothing when a child is null.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.helpers.StyleResHelper;
import tv.belsario.utils.Logger;

public class HeaderPlayerLayout extends RelativeLayout {
    private static final String LOG_TAG = "HeaderPlayerLayout";

    public DeviceInfoView deviceInfoView;

    private BelsarioImageView mCloseButton;

    public HeaderPlayerLayout(Context context) {
        this(context, null);
    }

    public HeaderPlayerLayout(Context context, AttributeSet attrs) {
        // When no style is given, defaults come from the theme's vzb_headerPlayerLayoutStyle
        // attribute.
        this(context, attrs, R.attr.vzb_headerPlayerLayoutStyle);
    }

    public HeaderPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributeSet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Logger.d(LOG_TAG, "applyAttributeSet");

        final Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attrs, R.styleable.VZBHeaderPlayerLayout, defStyleAttr, defStyleRes);

        // Close (X) button
        addCloseButton(R.id.vzb_header_close_button);
        // Device info view
        addDeviceInfoView(R.id.vzb_header_player_layout_device_details, attrs, defStyleAttr);

        a.recycle();
    }

    private void addDeviceInfoView(@IdRes int resId, AttributeSet attrs,
                                   int defaultStyleAttrResId) {
        Logger.d(LOG_TAG, "addDeviceInfoView");
        // Resolve deviceInfoViewStyle
        int deviceInfoViewStyle = StyleResHelper.getStyleResource(R.styleable.VZBHeaderPlayerLayout_vzb_deviceInfoViewStyle,
                getContext(), attrs,
                R.styleable.VZBHeaderPlayerLayout, defaultStyleAttrResId);

        // The style resource returned by StyleResHelper, read from the XML attributes or the
        // default style attribute, is applied through a ContextThemeWrapper, so DeviceInfoView
        // reads its attributes from that overlay.
        deviceInfoView = new DeviceInfoView(
                new ContextThemeWrapper(getContext(), deviceInfoViewStyle), null, 0);
        deviceInfoView.setId(resId);
        // The view is made clickable so that the listener set through setOnDeviceInfoClickListener
        // receives taps.
        deviceInfoView.setClickable(true);

        LayoutParams deviceInfoLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        deviceInfoLayoutParams.addRule(CENTER_VERTICAL);
        deviceInfoLayoutParams.addRule(ALIGN_PARENT_LEFT);
        // This needs addCloseButton to have run first, since mCloseButton must be non-null here;
        // the info view's right edge stops at the close button's left edge.
        deviceInfoLayoutParams.addRule(LEFT_OF, mCloseButton.getId());
        this.addView(deviceInfoView, deviceInfoLayoutParams);
    }

    private void addCloseButton(@IdRes int resId) {
        Logger.d(LOG_TAG, "addDeviceInfoView");

        // The button is created before the try block, so it exists and can take a click listener
        // even when attribute lookup fails and it is never added to the layout.
        mCloseButton = new BelsarioImageView(getContext());
        mCloseButton.setId(resId);
        mCloseButton.setClickable(true);

        try {
            int menuItemTextColor = UiUtils.resolveColorFromAttr(getContext(), R.attr.vzb_actionBarMenuItemColor);
            int selectedMenuItemTextColor = UiUtils.resolveColorFromAttr(getContext(), R.attr.vzb_secondaryColor);
            // When this flag resolves to false, the button gets its drawable but is not added as a
            // child.
            boolean showDismissButton = UiUtils.resolveBooleanFromAttr(getContext(), R.attr.vzb_actionBarShowDismissXButton);

            StateListDrawable states = new StateListDrawable();
            Drawable pressed = ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_action_dismiss);
            // mutate() gives each drawable its own state, so tinting the pressed copy with the
            // secondary color leaves the unselected copy untinted.
            pressed.mutate().setColorFilter(selectedMenuItemTextColor, PorterDuff.Mode.SRC_ATOP);
            states.addState(new int[] {android.R.attr.state_pressed}, pressed);
            Drawable unselected = ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_action_dismiss);
            unselected.mutate().setColorFilter(menuItemTextColor, PorterDuff.Mode.SRC_ATOP);
            // The empty state set matches every state, and StateListDrawable picks the first
            // matching entry, so this default must come after the pressed entry.
            states.addState(new int[] {}, unselected);
            mCloseButton.setImageDrawable(states);

            if(showDismissButton) {
                LayoutParams lp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(CENTER_VERTICAL);
                lp.addRule(ALIGN_PARENT_RIGHT);
                this.addView(mCloseButton, lp);
            }
        }
        catch (Exception e) {
            // A failure while resolving the colors, the flag or the drawable ends up here and
            // leaves the button unattached.
            Logger.w(LOG_TAG, "ActionBar menu resource id not found");
        }
    }

    public void setOnDeviceInfoClickListener(View.OnClickListener onClickListener) {
        Logger.d(LOG_TAG, "setOnDeviceInfoClickListener listener = " + onClickListener + " deviceInfoView = " + deviceInfoView);

        if(null != deviceInfoView) {
            deviceInfoView.setOnClickListener(onClickListener);
        }
    }

    public void setOnCloseButtonClickListener(View.OnClickListener onClickListener) {
        Logger.d(LOG_TAG, "setOnCloseButtonClickListener listener = " + onClickListener + " closeButton = " + mCloseButton);

        // After construction mCloseButton is non-null even if it was never attached, so a listener
        // can be stored on a button that is not shown.
        if(null != mCloseButton) {
            mCloseButton.setOnClickListener(onClickListener);
        }
    }

    public void setDevice(DeviceInstance deviceInstance) {
        // A null device is ignored and deviceInfoView is left untouched.
        if(null != deviceInstance && null != deviceInfoView) {
            deviceInfoView.setDevice(deviceInstance);
        }
    }
}
