/*
 * Sizes a bottom sheet around a device list so the collapsed sheet shows at most six and a half
 * rows. The constructor fills the parent's content area, then registers sheetCallback, which turns
 * each slide offset into heights for the list and for a spacer view below it. setDevices and the
 * COLLAPSED state both call updateSheetLayout, which recomputes the peek height from measured
 * child heights and replays onSlide for a settled state, so list and spacer heights follow the
 * device count.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

/**
 * Bottom sheet that shows devices in a list.
 */

public class DeviceListBottomSheetView extends BottomSheetLayout {
  private static final String TAG = "DeviceListBottomSheet";
  /**
   * Fractional row limit for the collapsed sheet; measureSheetHeight and onSlide multiply it by
   * the row height.
   */
  private static final float DEFAULT_VISIBLE_DEVICE_COUNT = 6.5f;

  private DeviceListView deviceListView;
  private View sheetHeader;
  private View listHeader;
  private ListView listView;
  private View localDeviceView;
  private View helpButton;
  private View counterWeightView;
  private AppCompatImageView dismissButton;
  /**
   * -1 means the help button's own height is used; setHelpButtonHeight replaces it in the sum.
   */
  private int helpButtonHeight = -1;

  public DeviceListBottomSheetView(Context context) {
    this(context, null);
  }

  public DeviceListBottomSheetView(
          Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DeviceListBottomSheetView(
          Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The parent method is called explicitly because this class's setContentView ignores calls. It
    // also triggers this class's showContentView, which schedules a collapse.
    super.setContentView(R.layout.vzb_view_device_list_bottom_sheet);
    sheetHeader = getHeaderView();
    deviceListView = findViewById(R.id.device_list_view);
    listHeader = deviceListView.getHeaderView();
    listView = deviceListView.getListView();
    listView.setDividerHeight(-1);
    localDeviceView = deviceListView.getLocalDeviceView();
    helpButton = deviceListView.getHelpButton();
    counterWeightView = findViewById(R.id.bottom_sheet_counter_weight_view);
    dismissButton = findViewById(R.id.vzb_content_dismiss);
    // sheetCallback is already set here, because field initializers run right after the super
    // constructor returns.
    registerCallbackAndRefresh();
  }

  private BottomSheetBehavior.BottomSheetCallback sheetCallback =
          new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(
                    @NonNull View bottomSheet, int newState) {
              String stateName = stateName(newState);
              Log.d(TAG, String.format("onStateChanged: %s", stateName));
              if (stateName.equals("COLLAPSED")) {
                updateSheetLayout();
              }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet,
                    float slideOffset) {
              // Example: 10 devices of 100 px give deviceCount 6.5, list 650 and spacer 350,
              // capped by the space left above the peek height. At offset 0.5 the spacer becomes
              // 175 and the list 825. At offset 1 the spacer is 0 and the list 1000.
              float deviceCount = getCollapsedDeviceCount();
              int rootViewHeight = getRootViewHeight();
              int sheetHeight = measureSheetHeight(deviceCount);
              int availableSpace = Math.max(0, rootViewHeight - sheetHeight);
              int listPeekHeight = (int) (Math.min(
                      deviceListView.getListItemCount(),
                      deviceCount) * deviceListView.getListViewItemHeight());
              int counterPeekHeight =
                      (int) ((deviceListView.getListItemCount() -
                              deviceCount) * deviceListView.getListViewItemHeight());
              counterPeekHeight = Math.min(counterPeekHeight, availableSpace);
              int list = listPeekHeight;
              // Negative offsets, sliding toward hidden, keep the collapsed heights.
              if (slideOffset > 0f) {
                // move the space of the counter weight view into the list as the sheet expands
                int counter = (int) (counterPeekHeight - counterPeekHeight * slideOffset);
                list += counterPeekHeight - counter;
                counterPeekHeight = counter;
              }

              ViewGroup.LayoutParams params = listView.getLayoutParams();
              params.height = list;
              counterWeightView.getLayoutParams().height = counterPeekHeight;
              listView.requestLayout();
              counterWeightView.requestLayout();
              Log.v(TAG,
                      "onSlide: " + slideOffset + ", list = " + list +
                              ", counter = " + counterPeekHeight + ", availableSpace = " + availableSpace);
            }
          };

  /**
   * Register bottom sheet callback and force initial layout to be correct.
   */
  private void registerCallbackAndRefresh() {
    this.addCallback(sheetCallback);
    Log.i(TAG,"Refresh peek height");
    refreshPeekHeight();
  }

  private void refreshPeekHeight() {
    float devices = getCollapsedDeviceCount();
    int measuredHeight = measureSheetHeight(devices);
    // A zero sum means nothing was measured, and setting it would leave no visible peek, so the
    // old peek height is kept.
    if (measuredHeight != 0) {
      getBottomSheetBehavior().setPeekHeight(measuredHeight);
    }
    Log.d(TAG, "RefreshPeekHeight: " + measuredHeight);
  }

  private float getCollapsedDeviceCount() {
    float size = deviceListView.getListItemCount();
    return Math.min(size, DEFAULT_VISIBLE_DEVICE_COUNT);
  }

  private int getRootViewHeight() {
    // Measures without limits, but returns the height from the last layout pass.
    measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    return getHeight();
  }

  private int measureSheetHeight(float collapsedDeviceCount) {

    sheetHeader.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    listHeader.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    localDeviceView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    helpButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    dismissButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

    // Each part takes the larger of its laid-out and measured height, so the sum is usable before
    // the first layout, when getHeight is still 0.
    int bottomSheetHeaderHeight = Math.max(sheetHeader.getHeight(),
            sheetHeader.getMeasuredHeight());
    int headerHeight = Math.max(listHeader.getHeight(),
            listHeader.getMeasuredHeight());
    int listViewHeight = (int) (collapsedDeviceCount *
            deviceListView.getListViewItemHeight());
    int phoneViewHeight = Math.max(localDeviceView.getHeight(),
            localDeviceView.getMeasuredHeight());
    int helpButtonHeight_ = Math.max(helpButton.getHeight(),
            helpButton.getMeasuredHeight());
    int dismissImageHeight = Math.max(dismissButton.getHeight(),
            dismissButton.getMeasuredHeight());

    Log.i(TAG,
            "bottomSheetHeaderHeight = " + bottomSheetHeaderHeight +
                    ",headerHeight = " + headerHeight + ",listViewHeight = " + listViewHeight +
                    ",phoneViewHeight = " + phoneViewHeight + ",helpButtonHeight = " + helpButtonHeight_ +
                    ",mHelpButtonHeight = " + this.helpButtonHeight + ",dismissImageHeight = " + dismissImageHeight);
    // Sum of sheet header, list header, visible rows, local device view, help button and dismiss
    // image.
    int computedHeight = bottomSheetHeaderHeight + headerHeight +
            listViewHeight + phoneViewHeight +
            ((this.helpButtonHeight != -1) ? this.helpButtonHeight :
                    helpButtonHeight_) + dismissImageHeight;
    Logger.i(TAG, "Total Height = " + computedHeight);
    return computedHeight;
  }

  /**
   * Builds labels only for logging and for the COLLAPSED check; half-expanded and other states map
   * to "UNKNOWN".
   */
  private String stateName(int state) {
    switch (state) {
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
    }
    return "UNKNOWN";
  }

  /**
   * Does nothing, so the device list layout set in the constructor cannot be replaced.
   */
  @Override
  public void setContentView(int layoutId) {
  }

  @Override
  public void showContentView() {
    // The 100 ms delay lets the sheet lay out before it is collapsed to the computed peek height.
    this.postDelayed(new Runnable() {
      @Override
      public void run() {
        Logger.d(TAG, "showContentView -> State Expanded is set");
        getBottomSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
      }
    }, 100);
  }

  public void setDevices(ArrayList<DeviceInstance> devices) {
    deviceListView.setDevices(devices);
    updateSheetLayout();
  }

  public void updateSheetLayout() {
    refreshPeekHeight();
    // Only settled states are replayed, with offset 1 for expanded and 0 for collapsed. Dragging,
    // settling and hidden states skip this, and their next slide callback sets the heights.
    int state = getBottomSheetBehavior().getState();
    if (state == BottomSheetBehavior.STATE_EXPANDED ||
            state == BottomSheetBehavior.STATE_COLLAPSED) {
      float slideOffset = (state == BottomSheetBehavior.STATE_EXPANDED) ? 1 : 0;
      sheetCallback.onSlide(this, slideOffset);
    }
  }

  public DeviceListView getDeviceListView() {
    return deviceListView;
  }

  /**
   * Applies from the next peek height computation, such as after setDevices.
   */
  public void setHelpButtonHeight(int helpButtonHeight) {
    this.helpButtonHeight = helpButtonHeight;
  }
}
