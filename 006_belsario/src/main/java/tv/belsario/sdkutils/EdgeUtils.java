package tv.belsario.sdkutils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;

import tv.belsario.utils.Logger;

/**
 * Utility for working with edge-to-edge support.
 */
public class EdgeUtils {
    private static final String LOG_TAG = "EdgeUtils";

    /**
     * Apply insets to the view's padding so that both its background and
     * elements are fully visible.
     *
     * @param view                  The view to apply insets to.
     * @param originalLeftPadding   Original left padding for view.
     * @param originalTopPadding    Original top padding for view.
     * @param originalRightPadding  Original right padding for view.
     * @param originalBottomPadding Original bottom padding for view.
     * @param applyLeft             Whether to consider left inset.
     * @param applyTop              Whether to consider top inset.
     * @param applyRight            Whether to consider right inset.
     * @param applyBottom           Whether to consider bottom inset.
     * @param excludeActionBar      Whether to subtract any action bar height from top insets.
     */
    public static void applyInsets(@NonNull View view, int originalLeftPadding, int originalTopPadding,
                                   int originalRightPadding, int originalBottomPadding,
                                   boolean applyLeft, boolean applyTop, boolean applyRight,
                                   boolean applyBottom, boolean excludeActionBar) {

        if (null == view) {
            Logger.w(LOG_TAG, "Cannot apply insets to null view");
            return;
        }

        // Nothing happens until setActivityInsets has stored non-null insets, so the view keeps
        // whatever padding it already has.
        if (null == activityInsets) {
            Logger.w(LOG_TAG, "Cannot apply insets to view without activity insets");
            return;
        }

        Logger.v(LOG_TAG, "Original left padding is: "+originalLeftPadding+", " +
                "top padding is: "+originalTopPadding+", " +
                "right padding is: "+originalRightPadding+", " +
                "bottom padding is: "+originalBottomPadding);

        Logger.d(LOG_TAG, "Applying cached insets: "+ activityInsets);

        // A side whose apply flag is false contributes 0. That leaves the original padding on that
        // side as it is.
        int insetLeftPadding = applyLeft ? activityInsets.left : 0;
        // This is looked up even when excludeActionBar is false. The helper returns 0 when the
        // context is null or the theme has no actionBarSize.
        int actionBarHeight = actionBarHeight(view.getContext());

        // The action bar height is taken off only the top inset. For example, a top inset of 80 px
        // with excludeActionBar and a 56 px action bar gives 24 px of extra top padding.
        int insetTopPadding = (applyTop ? activityInsets.top - (excludeActionBar ? actionBarHeight : 0) : 0);
        Logger.v(LOG_TAG, "Updated top padding is: "+insetTopPadding);

        int insetRightPadding = applyRight ? activityInsets.right : 0;
        int insetBottomPadding = applyBottom ? activityInsets.bottom : 0;

        // Left and right use the larger of original padding and inset; top and bottom add the inset
        view.setPadding(Math.max(originalLeftPadding, insetLeftPadding),
                originalTopPadding + insetTopPadding,
                Math.max(originalRightPadding, insetRightPadding),
                originalBottomPadding + insetBottomPadding);
    }

    //
    // Helpers
    //

    private static int actionBarHeight(Context context) {
        if (null == context) {
            Logger.w(LOG_TAG, "Cannot get action bar height for null context");
            return 0;
        }

        // 0 is the fallback, so a missing theme, attribute or resources means nothing is
        // subtracted.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (null != context.getTheme() &&
                context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true) &&
                null != context.getResources()) {
            // actionBarSize is a dimension, so it is converted to whole pixels with the display
            // metrics. This keeps it in the same units as the window insets.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, context.getResources().getDisplayMetrics());
        }

        Logger.v(LOG_TAG, "Action bar height is: "+actionBarHeight);
        return actionBarHeight;
    }

    //
    // Lifecycle/data management
    //

    private static Insets activityInsets = null;

    /**
     * Set the cached activity window insets.
     *
     * @param activityInsets The activity window insets to cache.
     */
    public static void setActivityInsets(Insets activityInsets) {
        // There is one static slot shared by every caller, and a later call replaces it. Passing
        // null makes applyInsets skip every view until new insets are set.
        EdgeUtils.activityInsets = activityInsets;
    }

    /**
     * Get the cached activity window insets.
     *
     * @return The cached activity window insets, or null if none were set.
     */
    public static Insets getActivityInsets() {
        return EdgeUtils.activityInsets;
    }

    private static int imeHeight = 0;

    /**
     * Set the cached IME (soft keyboard) height, in pixels; 0 while the keyboard is hidden.
     *
     * @param imeHeight The bottom IME inset of the activity window.
     */
    public static void setIMEHeight(int imeHeight) {
        EdgeUtils.imeHeight = imeHeight;
    }

    /**
     * Get the cached IME (soft keyboard) height.
     *
     * @return The cached IME height in pixels, or 0 if none was set.
     */
    public static int getIMEHeight() {
        return EdgeUtils.imeHeight;
    }

}
