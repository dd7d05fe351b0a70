// Base of the device list adapters: holds the screen devices the list shows and keeps the list
// view no taller than the set number of rows. Subclasses make the row views.
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.model.types.devices.DeviceInstance;

public abstract class AbstractScreenDeviceListAdapter extends BaseAdapter {

    protected final Context mContext;

    /**
     * Style of the rows, applied as a theme overlay (0 for the context's own style).
     */
    @StyleRes
    protected final int mRowStyleRes;

    private final ListView mListView;

    private final List<DeviceInstance> mDevices;

    /**
     * Rows the list shows before it scrolls; 0 or less for no limit. May be fractional, so a cut
     * row hints that the list scrolls.
     */
    private float mMaxNumberOfVisibleRowItems = -1;

    public AbstractScreenDeviceListAdapter(Context context, ListView listView, List<DeviceInstance> devices,
                                           @StyleRes int rowStyleRes) {
        mContext = context;
        mListView = listView;
        mDevices = new ArrayList<>(devices);
        mRowStyleRes = rowStyleRes;
    }

    public void updateDeviceList(List<DeviceInstance> devices) {
        mDevices.clear();
        mDevices.addAll(devices);
        notifyDataSetChanged();
        updateListViewHeight();
    }

    public void setMaxNumberOfVisibleRowItems(float maxNumberOfVisibleRowItems) {
        mMaxNumberOfVisibleRowItems = maxNumberOfVisibleRowItems;
        updateListViewHeight();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public DeviceInstance getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void updateListViewHeight() {
        ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
        if (null == layoutParams) {
            return;
        }
        if (mMaxNumberOfVisibleRowItems <= 0 || getCount() <= mMaxNumberOfVisibleRowItems) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            View row = getView(0, null, mListView);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            layoutParams.height = (int) (row.getMeasuredHeight() * mMaxNumberOfVisibleRowItems);
        }
        mListView.setLayoutParams(layoutParams);
    }
}
