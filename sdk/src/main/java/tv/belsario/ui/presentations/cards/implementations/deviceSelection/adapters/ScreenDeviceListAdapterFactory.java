// Creates the adapter of DeviceListView's list of screen devices: one DeviceListItemView row per
// device, in the list's row style.
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.util.List;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.views.DeviceListItemView;

/**
 * Builds the adapter for a list of screen devices. getAdapter returns a private subclass whose
 * getView makes or reuses a DeviceListItemView row and binds the device at that position, while
 * the base class holds the devices and caps the list view's height.
 */
public final class ScreenDeviceListAdapterFactory {

    private ScreenDeviceListAdapterFactory() {
    }

    public static AbstractScreenDeviceListAdapter getAdapter(Context context, ListView listView,
                                                             List<DeviceInstance> devices,
                                                             @StyleRes int rowStyleRes) {
        return new ScreenDeviceListAdapter(context, listView, devices, rowStyleRes);
    }

    private static class ScreenDeviceListAdapter extends AbstractScreenDeviceListAdapter {

        ScreenDeviceListAdapter(Context context, ListView listView, List<DeviceInstance> devices,
                                @StyleRes int rowStyleRes) {
            super(context, listView, devices, rowStyleRes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled DeviceListItemView is reused as it is. Otherwise a new row is made,
            // wrapped in a ContextThemeWrapper with the row style when that is non-zero, so 0
            // keeps the adapter context's own style.
            DeviceListItemView row = convertView instanceof DeviceListItemView
                    ? (DeviceListItemView) convertView
                    : new DeviceListItemView(0 != mRowStyleRes ? new ContextThemeWrapper(mContext, mRowStyleRes) : mContext);
            // Binding happens on every call, so a recycled row drops its old device and shows the
            // one at this position.
            row.setDevice(getItem(position));
            return row;
        }
    }
}
