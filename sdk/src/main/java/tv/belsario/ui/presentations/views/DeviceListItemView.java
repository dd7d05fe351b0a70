// Row of the device list: shows one device (its icon and name) in the style of the context it is
// created with (DeviceListView passes its row style as a theme overlay).
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;

public class DeviceListItemView extends FrameLayout {

    private static final int PADDING_HORIZONTAL_DP = 16;
    private static final int PADDING_VERTICAL_DP = 12;

    private final DeviceInfoView mDeviceInfoView;

    public DeviceListItemView(Context context) {
        super(context);
        // DeviceListView measures its rows through this id
        setId(R.id.vzb_deviceListItem_rootView);

        int horizontalPadding = dpToPx(PADDING_HORIZONTAL_DP);
        int verticalPadding = dpToPx(PADDING_VERTICAL_DP);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        mDeviceInfoView = new DeviceInfoView(context);
        addView(mDeviceInfoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setDevice(DeviceInstance device) {
        mDeviceInfoView.setDevice(device);
        setContentDescription(device.mFriendlyName);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
