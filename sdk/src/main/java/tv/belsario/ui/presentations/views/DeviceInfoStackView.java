// Compound view of the smart install card: a header (title and subtitle) above the device it is
// about (DeviceInfoView).
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * Its children are created once in the constructor and kept in final fields, so each getter
 * returns the same view on every call and callers fill the header and the device through them.
 */
public class DeviceInfoStackView extends LinearLayout {

    private final HeaderStackView mHeaderStackView;
    private final DeviceInfoView mDeviceInfoView;

    /**
     * Delegates with null attributes, so the layout set up in the two-argument constructor is the
     * only setup.
     */
    public DeviceInfoStackView(Context context) {
        this(context, null);
    }

    public DeviceInfoStackView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mHeaderStackView = new HeaderStackView(context);
        addView(mHeaderStackView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Unlike the header, which spans the full width, the device view wraps its content and is
        // centred by the horizontal gravity set above.
        mDeviceInfoView = new DeviceInfoView(context);
        addView(mDeviceInfoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public HeaderStackView getHeaderStackView() {
        return mHeaderStackView;
    }

    public DeviceInfoView getDeviceInfoView() {
        return mDeviceInfoView;
    }
}
