/*
 * Shows a device list in a bottom sheet that opens collapsed. The collapsed (peek) height is sized
 * to show up to 6.5 rows plus the fixed headers, phone row, help button and dismiss icon. The
 * device list layout is fixed in the constructor, and later content changes are ignored. A
 * callback registered with the parent runs on every slide. It splits the height between the list
 * and a spacer view, so the list grows as the sheet expands and the spacer shrinks by the same
 * amount. New data, new insets and each return to the collapsed state all recompute the peek
 * height and re-apply these sizes.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

/**
 *
 * Bottom Sheet layout to render Device List view.
 *
 *
 */
public class DeviceListBottomSheetView extends BottomSheetLayout {

    private static final String LOG_TAG = "DeviceListBottomSheet";
    private DeviceListView deviceListView;

    /**
     * Limits the collapsed list to six and a half rows, so half of a seventh row shows when there
     * are more devices.
     */
    private static final float COLLAPSED_STATE_DEVICE_COUNT_MAX = 6.5f;

    private View bottomSheetHeader;
    private View deviceListHeaderView;
    private ListView listView;
    private View phoneView;
    private View helpButton;

    private View counterWeightView;
    private AppCompatImageView dismissImageView;
    private LinearLayoutCompat bottomSheetContentContainer;

    /**
     * -1 means that getCollapsedViewHeight uses the help button's own height; setHelpButtonHeight
     * replaces it.
     */
    private int mHelpButtonHeight = -1;

    public DeviceListBottomSheetView(Context context) {
        this(context, null);
    }

    public DeviceListBottomSheetView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceListBottomSheetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Calls the parent's setContentView directly, because this class's override does nothing.
        // That call also registers for insets and calls the showContentView below, so the sheet is
        // scheduled to collapse.
        super.setContentView(R.layout.vzb_view_device_list_bottom_sheet);

        bottomSheetHeader = getHeaderView();
        deviceListView = findViewById(R.id.device_list_view);

        deviceListHeaderView = deviceListView.getHeaderView();
        listView = deviceListView.getListView();
        listView.setDividerHeight(-1);

        phoneView = deviceListView.getLocalDeviceView();
        helpButton = deviceListView.getHelpButton();

        // Views required for updating sizes when insets become available
        counterWeightView = findViewById(R.id.bottom_sheet_counter_weight_view);

        dismissImageView = findViewById(R.id.vzb_content_dismiss);
        bottomSheetContentContainer = findViewById(R.id.vzb_bottom_sheet_content_container);

        setUpBottomSheet();
    }

    /**
     * Content is fixed to the device list; other layouts passed here are ignored.
     */
    @Override
    public void setContentView(int layoutResID) {
        // do nothing. The content layout is already set in the constructor
    }

    @Override
    public void showContentView() {
        // Note: Once layout becomes visible, showing of bottom sheet
        // can be kick-started
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Opens to the collapsed peek height set by refreshPeekHeight rather than fully
                // expanded.
                getBottomSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }, 100);
    }

    public void updateData(ArrayList<DeviceInstance> deviceInstances) {
        deviceListView.updateData(deviceInstances);
        onDeviceListChanged();
    }

    /**
     * Only the settled expanded and collapsed states get new sizes, using offset 1 or 0. During
     * dragging or settling, the next onSlide applies them.
     */
    public void onDeviceListChanged() {
        // here the current state is evaluated and the peek height is set
        // accordingly. The onSlide method also performs more updates.
        refreshPeekHeight();

        // when expanded or collapsed, re-apply the list sizes for the
        // current state
        BottomSheetBehavior bottomSheetBehavior = getBottomSheetBehavior();
        int state = bottomSheetBehavior.getState();
        if (state == BottomSheetBehavior.STATE_EXPANDED ||
                state == BottomSheetBehavior.STATE_COLLAPSED) {
            float slideOffset = (state == BottomSheetBehavior.STATE_EXPANDED)
                    ? 1.0f
                    :0.0f;
            // Uses this class's bottomSheetCallback, not the parent's, so only the list sizes are
            // recomputed and the dimmer and registered callbacks are not called.
            bottomSheetCallback.onSlide(this, slideOffset);
        }
    }

    @Override
    protected void onUpdateInsets() {
        super.onUpdateInsets();
        onDeviceListChanged();
    }

    public DeviceListView getDeviceListView() {
        return deviceListView;
    }

    private void setUpBottomSheet() {
        // Registers in the parent's callback list, so the parent's behavior callback passes each
        // state change and slide on to this one.
        addBottomSheetCallback(bottomSheetCallback);
        Logger.i(LOG_TAG, "Refresh peek height");
        refreshPeekHeight();
    }

    private void refreshPeekHeight() {
        // Here we set the height based on the number of devices
        int measuredPeekHeight = getCollapsedViewHeight(getCollapsedDeviceCount());

        // A total of 0 leaves the peek height set before unchanged.
        if (measuredPeekHeight != 0) {
            getBottomSheetBehavior().setPeekHeight(measuredPeekHeight);
        }
        Logger.d(LOG_TAG, "RefreshPeekHeight: " + measuredPeekHeight);
    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int newState) {
            String state = bottomSheetBehaviorStateString(newState);
            Logger.d(LOG_TAG, String.format("onStateChanged: %s", state));
            // Each return to COLLAPSED recomputes the peek height and resets the list to its
            // collapsed size.
            if (state.equals("COLLAPSED")) {
                onDeviceListChanged();
            }
        }

        @Override
        public void onSlide(@NonNull View view, float slideOffset) {
            // Example: with 10 devices at 100 px per row, the collapsed count is 6.5, so the base
            // list height is 650 px. A 1500 px root and a 1000 px collapsed height leave 500 px
            // available, so the spacer gets min(350, 500) = 350 px.
            float collapsedDeviceCount = getCollapsedDeviceCount();

            // get the maximum height available to show the list and counter
            // weight views
            int availableSpace = Math.max(0, getRootViewHeight() -
                    getCollapsedViewHeight(collapsedDeviceCount));

            // get the default list view heights
            int baseListViewHeight = (int) ( Math.min(deviceListView.getListItemCount(),
                    collapsedDeviceCount) * deviceListView.getListViewItemHeight() );
            int baseCounterViewHeight = Math.min(
                    (int) ((deviceListView.getListItemCount() - collapsedDeviceCount)
                            * deviceListView.getListViewItemHeight()),
                    availableSpace);

            int listViewHeight = baseListViewHeight;
            int counterViewHeight = baseCounterViewHeight;
            // Only upward movement resizes. At offset 0.4 in the example above, the spacer becomes
            // 350 - 140 = 210 and the list 650 + 140 = 790, so their total stays 1000 px. At
            // offset 1, the spacer is 0 and the list is 1000. Negative (hiding) offsets keep the
            // base sizes.
            if (slideOffset > 0) {
                counterViewHeight = (int) (baseCounterViewHeight - (baseCounterViewHeight * slideOffset));
                listViewHeight = baseListViewHeight + (baseCounterViewHeight-counterViewHeight);
            }

            ViewGroup.LayoutParams listViewParams = listView.getLayoutParams();
            listViewParams.height = listViewHeight;
            ViewGroup.LayoutParams counterWeightViewParams = counterWeightView.getLayoutParams();
            counterWeightViewParams.height = counterViewHeight;

            // Changing the LayoutParams height has no effect on screen until a new layout pass is
            // requested.
            listView.requestLayout();
            counterWeightView.requestLayout();

            Logger.v(LOG_TAG, "onSlide: "+slideOffset+", list = "+listViewHeight
                    +", counter = "+counterViewHeight
                    +", availableSpace = "+availableSpace);
        }
    };

    private float getCollapsedDeviceCount() {
        // With 4 devices this gives 4.0, and with 20 it gives 6.5.
        return Math.min(deviceListView.getListItemCount(), COLLAPSED_STATE_DEVICE_COUNT_MAX);
    }

    /**
     * Returns the height from this view's last layout, which is 0 before the first layout.
     */
    private int getRootViewHeight() {
        View rootView = this;
        rootView.measure(0, 0);
        return rootView.getHeight();
    }

    /**
     * Calculate collapsed view height using default or provided number of
     * visible devices.
     */
    private int getCollapsedViewHeight(float visibleDeviceCount) {
        // force the views to measure themselves before reading their heights
        bottomSheetHeader.measure(0, 0);
        deviceListHeaderView.measure(0, 0);
        phoneView.measure(0, 0);
        helpButton.measure(0, 0);
        dismissImageView.measure(0, 0);

        // Takes the larger of the laid-out and measured heights, so a view that has not been laid
        // out yet still counts with its measured height.
        int bottomSheetHeaderHeight = Math.max(bottomSheetHeader.getHeight(), bottomSheetHeader.getMeasuredHeight());
        int headerHeight = Math.max(deviceListHeaderView.getHeight(), deviceListHeaderView.getMeasuredHeight());
        int listViewHeight = (int) (deviceListView.getListViewItemHeight() * visibleDeviceCount);
        int phoneViewHeight = Math.max(phoneView.getHeight(), phoneView.getMeasuredHeight());
        int helpButtonHeight = Math.max(helpButton.getHeight(), helpButton.getMeasuredHeight());
        int dismissImageHeight = Math.max(dismissImageView.getHeight(), dismissImageView.getMeasuredHeight());
        int bottomInset = bottomSheetContentContainer.getPaddingBottom();

        Logger.i(LOG_TAG,
                "bottomSheetHeaderHeight = "+bottomSheetHeaderHeight
                +",headerHeight = "+headerHeight
                +",listViewHeight = "+listViewHeight
                +",phoneViewHeight = "+phoneViewHeight
                +",helpButtonHeight = "+helpButtonHeight
                +",mHelpButtonHeight = "+mHelpButtonHeight
                +",dismissImageHeight = "+dismissImageHeight
                +",bottomInset = "+bottomInset);

        // Example: header 40 + list header 60 + 6.5 rows × 100 (650) + phone 120 + help 80 +
        // dismiss 50 + bottom padding 30 = 1030 px.
        int totalHeight = bottomSheetHeaderHeight
                + headerHeight
                + listViewHeight
                + phoneViewHeight
                + (mHelpButtonHeight == -1 ? helpButtonHeight : mHelpButtonHeight)
                + dismissImageHeight
                + bottomInset;

        Logger.i(LOG_TAG, "Total Height = "+totalHeight);
        return totalHeight;
    }

    /**
     * onStateChanged compares these names, so the COLLAPSED string must stay as it is.
     */
    private String bottomSheetBehaviorStateString(int stateId) {
        switch(stateId) {
            case BottomSheetBehavior.STATE_DRAGGING:
                return "DRAGGING";
            case BottomSheetBehavior.STATE_SETTLING:
                return "SETTLING";
            case BottomSheetBehavior.STATE_EXPANDED:
                return "EXPANDED";
            case BottomSheetBehavior.STATE_COLLAPSED:
                return "COLLAPSED";
            case BottomSheetBehavior.STATE_HIDDEN:
                return "HIDDEN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Takes effect the next time the peek height or list sizes are computed, such as through
     * updateData or onDeviceListChanged.
     */
    public void setHelpButtonHeight(int heightAsPixels) {
        this.mHelpButtonHeight = heightAsPixels;
    }

}
