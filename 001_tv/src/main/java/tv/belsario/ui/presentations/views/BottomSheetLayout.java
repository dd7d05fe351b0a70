package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.utils.Logger;

/**
 * Base bottom sheet layout. Add your content areas as appropriate in the inherited classes.
 */
public class BottomSheetLayout extends BaseSheetLayout {
  /**
   * Tag for Logger calls from this class.
   */
  private String logTag = BottomSheetLayout.class.getSimpleName();

  private BottomSheetBehavior bottomSheetBehavior;
  private DimmerLayer dimmerLayer;
  private BlurLayer contentBlurLayer;
  private View header;

  private DraggableIdentificationView draggableIndicator;

  /**
   * Sub-class listeners. An enhanced for loop walks this list on every event, so a callback must
   * not add or remove callbacks while it is being dispatched.
   */
  private final List<BottomSheetBehavior.BottomSheetCallback> callbacks = new ArrayList<>();
  private float slideOffset = 0;

  // Add the Internal callback that will forward the callback from BottomSheet to all the sub-class
  // who are interested to the callback
  private BottomSheetBehavior.BottomSheetCallback internalCallback = new BottomSheetBehavior.BottomSheetCallback() {
    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
      // Registered callbacks see the new state before the hidden listener runs or the sheet is
      // settled.
      dispatchStateChanged(bottomSheet, newState);
      Logger.d(logTag, "onStateChanged -> New State" + newState);

      switch (newState) {
        case BottomSheetBehavior.STATE_HIDDEN: {
          Listener listener = getListener();
          if (listener != null) {
            listener.onSheetHidden();
          }

          break;
        }
        // Settle the sheet according to the last slide offset.
        case BottomSheetBehavior.STATE_COLLAPSED:
        case BottomSheetBehavior.STATE_EXPANDED:
        case BottomSheetBehavior.STATE_HALF_EXPANDED:
          // May call setState again, so this callback can be re-entered with the settled state.
          settleSheet();
          break;
      }
    }

    /**
     * Stores the slide offset, updates the dimmer layer, the draggable indicator and the blur
     * layer, and forwards the event to the registered callbacks.
     * @param bottomSheet The bottom sheet view
     * @param slideOffset The new offset of this bottom sheet.
     */
    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
      Logger.d(logTag, "onSlide -> slideOffset = " + slideOffset);
      // Kept so settleSheet can pick a resting state from the last offset once dragging stops.
      BottomSheetLayout.this.slideOffset = slideOffset;
      setDimmerLayerAlphaWithOffset(slideOffset);
      draggableIndicator.refresh();
      contentBlurLayer.refresh();
      // Forwarded last, so callbacks see the dimmer, indicator and blur already updated for this
      // offset.
      dispatchSlide(bottomSheet, slideOffset);
    }
  };

  public BottomSheetLayout(Context context) {
    this(context, null);
  }

  public BottomSheetLayout(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BottomSheetLayout(
          Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Must come first: every lookup below, and setupBehavior, needs the inflated children.
    inflate(context, R.layout.vzb_bottom_sheet_layout, this);

    dimmerLayer = findViewById(R.id.vzb_bottom_sheet_dimmer_layer);
    dimmerLayer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the dim area outside the sheet hides it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
      }
    });
    header = findViewById(R.id.vzb_bottom_sheet_header);
    draggableIndicator = findViewById(R.id.vzb_bottom_sheet_draggable_indicator);
    contentBlurLayer = findViewById(R.id.vzb_bottom_sheet_content_blur_layer);
    applyRoundedOutline();
    // Runs last, because the internal callback touches dimmerLayer, draggableIndicator and
    // contentBlurLayer, and setState below may fire it.
    setupBehavior();
  }

  private void setupBehavior() {
    // BottomSheetBehavior.from throws IllegalArgumentException unless this view's layout params
    // carry a BottomSheetBehavior.
    bottomSheetBehavior = BottomSheetBehavior.from(
            findViewById(R.id.vzb_bottom_sheet_bottom_sheet));

    // This replaces any callback already set on the behavior. Sub-classes use addCallback instead.
    bottomSheetBehavior.setBottomSheetCallback(internalCallback);
    // Must precede setState(STATE_HIDDEN), which the behavior refuses for a sheet that cannot
    // hide. The sheet starts hidden until showContentView runs.
    bottomSheetBehavior.setHideable(true);
    bottomSheetBehavior.setSkipCollapsed(false);
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
  }

  private void dispatchStateChanged(@NonNull View bottomSheet, int newState) {
    for (BottomSheetBehavior.BottomSheetCallback callback : callbacks) {
      callback.onStateChanged(bottomSheet, newState);
    }
  }

  private void dispatchSlide(@NonNull View bottomSheet, float slideOffset) {
    for (BottomSheetBehavior.BottomSheetCallback callback : callbacks) {
      callback.onSlide(bottomSheet, slideOffset);
    }
  }

  /**
   * Offsets run from -1 (hidden) through 0 (collapsed) to 1 (expanded). For example, -0.3 settles
   * collapsed and 0.4 settles expanded. Exactly 0 or 1 leaves the state unchanged.
   */
  private void settleSheet() {
    float finalSlideOffset = slideOffset;
    Logger.d(logTag, "onSlidingFinished() -> finalSlideOffset = " + finalSlideOffset);

    if (finalSlideOffset < 0f) {
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
    else if (finalSlideOffset > 0 && finalSlideOffset < 1f) {
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
  }

  /**
   * Apply rounded corners to the content area.
   */
  private void applyRoundedOutline() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Used as the corner radius and also as extra height. The rectangle reaches 35 px below the
      // view, so its bottom corners are clipped away and only the top corners look rounded.
      int offset = 35;
      View view = findViewById(R.id.vzb_bottom_sheet_content);
      view.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
          outline.setRoundRect(
                  0,
                  0,
                  view.getWidth(),
                  (int) (view.getHeight() + offset),
                  offset);
        }
      });
      view.setClipToOutline(true);
    }
  }

  /**
   * Full alpha at offset 0 or above, scaled linearly below 0. For example, alphaMax 0.6 at offset
   * -0.5 gives 0.3, and at -1 (hidden) gives 0.
   */
  private void setDimmerLayerAlphaWithOffset(float slideOffset) {
    float alphaMax = dimmerLayer.getAlphaMax();
    if (slideOffset < 0) {
      alphaMax = alphaMax * (slideOffset + 1);
    }

    dimmerLayer.setAlpha(alphaMax);
  }

  /**
   * Set the contents of this view.
   *
   * @param layoutId The layout identifier to inflate.
   */
  @Override
  public void setContentView(@LayoutRes int layoutId) {
    // With a null parent the root's layout_ attributes are dropped, and addView gives the content
    // default params.
    View view = View.inflate(getContext(), layoutId, null);
    ViewGroup container = (ViewGroup) findViewById(R.id.vzb_bottom_sheet_content_container);
    container.removeAllViews();
    container.addView(view);
    showContentView();
  }

  @Override
  public void showContentView() {
    // Every setContentView also re-expands the sheet, 100 ms after posting, on the UI thread.
    this.postDelayed(new Runnable() {
      @Override
      public void run() {
        Logger.d(logTag, "showContentView -> State Expanded is set");
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
      }
    }, 100);
  }

  /**
   * Get the bottom sheet behavior associated with this View.
   *
   * @return Bottom sheet behavior.
   */
  @NonNull
  public BottomSheetBehavior getBottomSheetBehavior() {
    return bottomSheetBehavior;
  }

  /**
   * Add a callback to be dispatched whenever this sheet slides and/or changes state.
   *
   * @param callback Callback to dispatch events to.
   */
  public void addCallback(BottomSheetBehavior.BottomSheetCallback callback) {
    // Duplicates are not checked. A callback added twice gets every event twice, and
    // removeCallback removes one occurrence.
    callbacks.add(callback);
  }

  /**
   * Remove a callback.
   *
   * @param callback Callback to remove.
   */
  public void removeCallback(BottomSheetBehavior.BottomSheetCallback callback) {
    callbacks.remove(callback);
  }

  public View getHeaderView() {
    return header;
  }
}
