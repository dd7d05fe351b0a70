package tv.belsario.api;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.di.ServiceLocator;

import tv.belsario.R;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.sdkutils.DeviceIcons;
import tv.belsario.ui.presentations.views.MenuHelper;
import tv.belsario.utils.Logger;

public class RemoteActivity extends AppCompatActivity {

    // Constants
    // -------------------------------------------------------------------------

    private static final String TAG = "RemoteActivity";

    /**
     * Set on an intent once it has been handled, so a later onResume with the same intent skips
     * it.
     */
    private static final String DUPLICATE_EXTRA = "tv.belsario.launcher.duplicate";

    public static final String EXTRA_PENDING_TRANSACTION = "tv.belsario.api.RemoteActivity.EXTRA_PENDING_TRANSACTION";

    public static final String EXTRA_SOURCE = "tv.belsario.api.RemoteActivity.EXTRA_SOURCE";

    // Bindings
    // -------------------------------------------------------------------------

    private List<View> views = new ArrayList<>();
    /**
     * True once teardown has run in onPause, which lets onDestroy skip a second release. Reset on
     * every resume.
     */
    private boolean clearingPerformed = false;

    // Private Methods
    // -------------------------------------------------------------------------
    private void handlePendingTransaction() {
        Bundle intentExtras = this.getIntent().getExtras();
        // Acts only when the extra is true; a missing extra reads as false.
        if (intentExtras != null && intentExtras.getBoolean(EXTRA_PENDING_TRANSACTION)) {
            ServiceLocator.getStack().handlePendingTransaction();
            this.getIntent().removeExtra(EXTRA_PENDING_TRANSACTION);
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Make sure that we are not acknowledging duplicate intents i.e. remember if you see them once.
        if (extras != null && extras.getBoolean(DUPLICATE_EXTRA)) {
            Logger.d(TAG, "Saw duplicate intent");
            return;
        }
        // Deep links are tried first. The cast-notification path runs only when the intent is not
        // a deep link.
        if (handleDeepLink(intent)) {
            Logger.d(TAG, "Handling new intent as deeplink");
        } else if (handleCastNotification(intent)) {
            Logger.d(TAG, "Handling new intent as cast notification tap");
        }
        // Mark it as duplicate
        intent.setAction("");
        // handleIntent runs on every onResume. Without this marker, returning from the background
        // would replay the deep link or dismiss smart help again. Clearing the action also stops
        // handleDeepLink from matching ACTION_VIEW.
        intent.putExtra(DUPLICATE_EXTRA, true);
    }

    /**
     * Check if the remote was launched from cast notification
     */
    private boolean handleCastNotification(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        // Any intent without EXTRA_SOURCE counts as a notification tap, including one with no
        // extras at all. Only the extra's presence is checked, never its value.
        if (extras == null || !extras.containsKey(EXTRA_SOURCE)) {
            BelsarioContext.getInstance().dismissSmartHelp(this);
            return true;
        }
        return false;
    }

    /**
     * Handles the intent only if the action is ACTION_VIEW and its data path
     * is a single segment naming the video.
     */
    private boolean handleDeepLink(Intent intent) {
        // Check for null action
        // Route based on action
        String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                Uri data = intent.getData();
                if (data != null) {
                    String video = data.getLastPathSegment();
                    Logger.d(TAG, "From DeepLink: " + data.toString() + " host: " + data.getHost() + " path: " + data.getPath() + " video:" + video);
                    String path = data.getPath();
                    // Accepts only a single-segment path. "/abc" passes, while "/shows/abc" fails
                    // because its last segment yields "/abc". An empty path fails outright.
                    if (!TextUtils.isEmpty(path) && path.equals('/' + video)) {
                        ServiceLocator.getSettings().getDeepLinkHandler().handleDeepLink(video, this);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void updateOrientation() {
        // Phones are always locked to portrait. Tablets get sensor landscape only when the layout
        // config allows it; otherwise the orientation is left unchanged.
        if (DeviceIcons.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (DeviceIcons.isTablet(this)) {
            LayoutsConfig config = ServiceLocator.getLayoutsConfig();
            if (!config.isTabletLandscapeEnabled()) {
                return;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    // Lifecycle Methods
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v(TAG, "OnCreate");
        int theme = BelsarioContext.getInstance().getTheme();
        // Zero means no theme override. setTheme has to come before setContentView to apply to the
        // inflated layout.
        if (theme != 0) {
            setTheme(theme);
        }
        setContentView(R.layout.vzb_activity_remote);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();

        ServiceLocator.getStack().attach(this);
        handlePendingTransaction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.v(TAG, "OnNewIntent");
        // Keep the new intent so that it is handled in onResume.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.v(TAG, "OnResume");
        updateOrientation();
        handleIntent();
        clearingPerformed = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.v(TAG, "OnPause isFinishing = "+ isFinishing() +" isClearingPerformed = "+clearingPerformed);
        // Zero animation resources turn off the transition.
        overridePendingTransition(0, 0);
        // Do clean things here
        if (isFinishing()) {
            Logger.v(TAG, "onPause - the activity is finishing, do clear things here");
            views.clear();
            ServiceLocator.getStack().release();
            DiscoveryManager.getInstance().reset();
            clearingPerformed = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.v(TAG, "OnDestroy - clearing things based on isClearingPerformed = "+clearingPerformed);
        // Covers a destroy that no finishing pause preceded. A configuration change, such as a
        // rotation, keeps the stack and discovery state for the new activity.
        if (!clearingPerformed && !isChangingConfigurations()) {
            Logger.v(TAG, "onDestroy - do clear things here");
            views.clear();
            ServiceLocator.getStack().release();
            DiscoveryManager.getInstance().reset();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuHelper.populateMenu(this, menu);
        return true;
    }


    // Interactions
    // -------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button and the dismiss item take the same path as the back key.
        if (android.R.id.home == itemId || R.id.menu_item_dismiss == itemId) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Add the specified view to the list of underlying views that can
     * receive key events.
     */
    public void registerKeyEventListener(View view) {
        // A view added twice is stored twice and receives each key event twice. Each unregister
        // call removes one entry.
        views.add(view);
    }

    /*
     * Remove the specified view from the list of views that can
     * receive key events.
     */
    public void unregisterKeyEventLister(View view) {
        views.remove(view);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        /*
         * See if any of the key listeners want to handle this event and let
         * them do so if necessary. Do consider a listener to have "handled"
         * a key event if it returns true even if it doesn't itself handle
         * the event.
         */

        boolean consumed = false;

        for (View view : this.views) {
            // The non-short-circuit OR lets every registered view see the event even after one has
            // consumed it. super is reached only when none did.
            consumed |= view.dispatchKeyEvent(event);
        }

        return consumed || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity by itself; the stack decides.
        ServiceLocator.getStack().handleBackPressed();
    }
}
