/*
 * Hosts content in a sheet anchored to the bottom edge that slides over a dimmed backdrop, using a
 * Material BottomSheetBehavior that starts hidden. setContentView puts a layout into the sheet's
 * content container, applies any cached activity insets, listens for a local insets-changed
 * broadcast, and then expands the sheet. Each state change and slide reported by the behavior goes
 * to callbacks registered through addBottomSheetCallback. A slide also updates the dimmer, drag
 * indicator and blur layer. Reaching the hidden state tells the overlay listener that it was
 * dismissed. Subclasses react to new insets by overriding onUpdateInsets.
 */
package tv.belsario.ui.presentations.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.sdkutils.EdgeUtils;
import tv.belsario.utils.Logger;

/**
 *
 * BottomSheet overlay layout that displays content as collapsed/expanded sheet,
 * anchored to the bottom of the screen.
 *
 *
 */
public class BottomSheetLayout extends OverlayLayout {

    private final String LOG_TAG = "BottomSheetLayout";

    private DimmerLayer dimmerLayer;
    private View headerView;
    private DraggableIdentificationView draggableIdentificationView;
    private BlurLayer blurLayer;

    /**
     * Assigned once in the constructor by setupBottomSheetBehavior, so getBottomSheetBehavior can
     * be declared non-null.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must be inflated into this view before the findViewById lookups below, or
        // they would return null.
        inflate(context, R.layout.vzb_bottom_sheet_layout, this);

        dimmerLayer = findViewById(R.id.vzb_bottom_sheet_dimmer_layer);
        dimmerLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the sheet makes the behavior report STATE_HIDDEN, and bottomSheetCallback
                // then calls onOverlayDismissed, so a tap outside the sheet closes the overlay.
                getBottomSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        headerView = findViewById(R.id.vzb_bottom_sheet_header);
        draggableIdentificationView = findViewById(R.id.vzb_bottom_sheet_draggable_indicator);
        blurLayer = findViewById(R.id.vzb_bottom_sheet_content_blur_layer);

        clipBackground();
        // Runs after the child views are found, because setting the behavior's state can report
        // through bottomSheetCallback, and its onSlide uses the drag indicator and blur layer.
        setupBottomSheetBehavior();
    }

    /**
     * Runs when a local broadcast with the insets-changed action arrives. It re-applies insets to
     * the content container and then calls the subclass hook, so subclasses see the padding after
     * the change.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(LOG_TAG, "onReceive: " + intent.getAction() + " - " + intent.getExtras());
            applyInsets();
            onUpdateInsets();
        }
    };

    private void applyInsets() {
        ViewGroup parentContainer = findViewById(R.id.vzb_bottom_sheet_content_container);

        // Does nothing until EdgeUtils holds activity insets and the content container exists; a
        // later insets broadcast applies them instead.
        if (null != EdgeUtils.getActivityInsets() && null != parentContainer) {
            Logger.d(LOG_TAG, "onViewCreated: Applying cached insets: " + EdgeUtils.getActivityInsets());
            EdgeUtils.applyInsets(parentContainer,
                    0, 0, 0, 0, false, false, false, true, false);
        }

    }

    /**
     * Empty hook, called after each insets broadcast has been applied.
     */
    protected void onUpdateInsets() {
        // override by child
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The content is inflated without a parent and then added to the container, which is
        // emptied first so repeat calls replace the content instead of stacking it.
        View contentView = View.inflate(getContext(), layoutResID, null);

        ViewGroup parentContainer = findViewById(R.id.vzb_bottom_sheet_content_container);
        parentContainer.removeAllViews();
        parentContainer.addView(contentView);

        // First time setup
        applyInsets();
        registerForInsets();

        showContentView();
    }

    private void registerForInsets() {
        Logger.d(LOG_TAG, "setContentView: Unregistering receiver first");
        // Unregistering first keeps repeated setContentView calls from adding the same receiver
        // twice.
        unregisterForInsets();
        Logger.d(LOG_TAG, "setContentView: Registering receiver for insets changed event");
        IntentFilter intentFilter = new IntentFilter("tv.belsario.action.INSETS_CHANGED");
        if (null != getContext()) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
        }
    }

    private void unregisterForInsets() {
        if (null != getContext()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Logger.d(LOG_TAG, "onDetachedFromWindow, unregistering receiver");
        // Ends the insets subscription that setContentView started once this view leaves the
        // window.
        unregisterForInsets();
    }


    @Override
    public void showContentView() {
        // Note: Once layout becomes visible, showing of bottom sheet
        // can be kick-started
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Waits 100 ms after the call before expanding the sheet from its initial hidden
                // state.
                getBottomSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }, 100);
    }

    private void setupBottomSheetBehavior() {
        // BottomSheetBehavior.from throws if the sheet view's layout params do not carry a
        // BottomSheetBehavior, so the inflated layout must provide one.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.vzb_bottom_sheet_bottom_sheet));
        bottomSheetBehavior = behavior;
        bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(false);
        // The sheet starts hidden, and showContentView later moves it into view.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @NonNull
    public BottomSheetBehavior getBottomSheetBehavior() {
        return bottomSheetBehavior;
    }

    /**
     * Callbacks run in the order they were added. Adding one twice makes it run twice, and remove
     * takes out only the first match.
     */
    private final List<BottomSheetBehavior.BottomSheetCallback> bottomSheetCallbacks = new ArrayList<>();
    public void addBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        bottomSheetCallbacks.add(callback);
    }

    public void removeBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        bottomSheetCallbacks.remove(callback);
    }

    private void notifyOnStateChanged(@NonNull View bottomSheet, int newState) {
        for (BottomSheetBehavior.BottomSheetCallback callback : bottomSheetCallbacks) {
            callback.onStateChanged(bottomSheet, newState);
        }
    }

    private void notifyOnSlide(@NonNull View bottomSheet, float slideOffset) {
        for (BottomSheetBehavior.BottomSheetCallback callback : bottomSheetCallbacks) {
            callback.onSlide(bottomSheet, slideOffset);
        }
    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            Logger.v(LOG_TAG, "onStateChanged => newState = "+newState);
            notifyOnStateChanged(bottomSheet, newState);
            // when dismissed, notify listener
            if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                Listener listener = getListener();
                if (null != listener) {
                    listener.onOverlayDismissed();
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // The sheet's own reactions come before the registered callbacks run.
            setDimmerLayerAlphaWithOffset(slideOffset);
            draggableIdentificationView.refresh();
            blurLayer.refresh();

            notifyOnSlide(bottomSheet, slideOffset);
        }
    };

    public View getHeaderView() {
        return headerView;
    }

    // Rounds the top corners of the sheet content
    private void clipBackground() {
        // View outlines and clipToOutline only exist from API 21, so older devices keep square
        // corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View bottomSheetContentBackground = findViewById(R.id.vzb_bottom_sheet_content);
            bottomSheetContentBackground.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int topCornerRadius = (int) (35);
                    // The outline reaches one radius below the view, so the bottom corners fall
                    // outside it and only the top ones are rounded: a 500 px high view gets a
                    // rectangle from 0 to 535 with a 35 px radius.
                    outline.setRoundRect(0, 0, view.getWidth(), (int) (view.getHeight() + topCornerRadius), topCornerRadius);
                }
            });
            bottomSheetContentBackground.setClipToOutline(true);
        }
    }

    /**
     * BottomSheetBehavior reports offsets from -1 (hidden) through 0 (collapsed) to 1 (expanded).
     * Anything at or above 0 gets the full alpha, and below 0 it fades linearly: with a maximum of
     * 0.6, an offset of -0.5 gives 0.3, and -1 gives 0.
     */
    private void setDimmerLayerAlphaWithOffset(float slideOffset) {
        float alpha = dimmerLayer.getAlphaMax();
        if (slideOffset < 0) {
            alpha = alpha * (slideOffset+1);
        }
        dimmerLayer.setAlpha(alpha);
    }

}
