// Content of the single-TV smart install card: the header and the TV it is about
// (DeviceInfoStackView) above the confirm action row (ActionControlsView).
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.Nullable;

/**
 * Stacks its two children vertically and centres them horizontally, with the gap between them
 * coming from the SpacedLinearLayout divider; there is no one-argument constructor, so an
 * AttributeSet is always passed.
 */
public class SmartInstallView extends SpacedLinearLayout {

    private final DeviceInfoStackView mDeviceInfoStackView;
    private final ActionControlsView mActionControlsView;

    public SmartInstallView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The device info view is added before the action row, which fixes their top-to-bottom order;
     * both fill the width.
     */
    public SmartInstallView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mDeviceInfoStackView = new DeviceInfoStackView(context);
        addView(mDeviceInfoStackView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mActionControlsView = new ActionControlsView(context);
        addView(mActionControlsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The getters return the children built in the constructor, so callers fill in these same
     * instances.
     */
    public DeviceInfoStackView getDeviceInfoStackView() {
        return mDeviceInfoStackView;
    }

    public ActionControlsView getActionControlsView() {
        return mActionControlsView;
    }
}
