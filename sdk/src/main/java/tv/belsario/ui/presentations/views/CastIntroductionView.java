// Content of the cast introduction card: the header (HeaderStackView) above the TVs found
// (DeviceListView, without the phone row or help button) and the confirm action row.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.Nullable;

public class CastIntroductionView extends SpacedLinearLayout {

    private final HeaderStackView mHeaderStackView;
    private final DeviceListView mDeviceListView;
    private final ActionControlsView mActionControlsView;

    public CastIntroductionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastIntroductionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mHeaderStackView = new HeaderStackView(context);
        addView(mHeaderStackView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Only TVs are cast to, so the list shows neither the phone nor its help button
        mDeviceListView = new DeviceListView(context);
        mDeviceListView.setShowPhoneAsOption(false);
        mDeviceListView.getHelpButton().setVisibility(GONE);
        addView(mDeviceListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mActionControlsView = new ActionControlsView(context);
        addView(mActionControlsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public HeaderStackView getHeaderStackView() {
        return mHeaderStackView;
    }

    public DeviceListView getDeviceListView() {
        return mDeviceListView;
    }

    public ActionControlsView getActionControlsView() {
        return mActionControlsView;
    }
}
