// Fills the RemoteActivity's options menu: the themed dismiss (X) item, tinted with
// vzb_actionBarMenuItemColor and shown only when the theme sets vzb_actionBarShowDismissXButton.
package tv.belsario.ui.presentations.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.Logger;

public final class ActionBarStyler {

    private static final String LOG_TAG = ActionBarStyler.class.getSimpleName();

    private ActionBarStyler() {
    }

    /**
     * Adds the dismiss item (R.id.menu_item_dismiss) to the menu; the activity handles its taps.
     */
    public static void style(@NonNull Activity activity, @NonNull Menu menu) {
        if (!UiUtils.resolveBooleanFromAttr(activity, R.attr.vzb_actionBarShowDismissXButton)) {
            Logger.v(LOG_TAG, "Dismiss button disabled by theme");
            return;
        }
        MenuItem dismissItem = menu.add(Menu.NONE, R.id.menu_item_dismiss, Menu.NONE, R.string.vzb_dismiss);
        Drawable icon = ContextCompat.getDrawable(activity, R.drawable.vzb_ic_action_dismiss);
        if (null != icon) {
            int color = UiUtils.resolveColorFromAttr(activity, R.attr.vzb_actionBarMenuItemColor);
            icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            dismissItem.setIcon(icon);
        }
        dismissItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
}
