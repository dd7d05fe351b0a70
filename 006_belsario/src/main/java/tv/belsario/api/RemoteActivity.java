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
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.sdkutils.EdgeUtils;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.views.ActionBarStyler;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.Logger;

/**
 * Activity used by {@link Belsario} to display the Belsario Ui
 */
public class RemoteActivity extends AppCompatActivity {

   private static final String LOG_TAG = RemoteActivity.class.getSimpleName();

   /**
    * Used to detect activity launching due to duplicate intent on some apps
    */
   private static final String EXTRA_DUPLICATE = "tv.belsario.launcher.duplicate";

   /**
    * Extra provided within the intent to notify that there's a pending transaction between Activity's stack and
    * {@link tv.belsario.ui.presentations.StackManager}.
    */
   public final static String EXTRA_PENDING_TRANSACTION = "tv.belsario.api.RemoteActivity.EXTRA_PENDING_TRANSACTION";

   /**
    * Extra provided within the intent to show source of the intent
    */
   public final static String EXTRA_SOURCE = "tv.belsario.api.RemoteActivity.EXTRA_SOURCE";

   /**
    * List of Views that want to receive a KeyEvent (Ui switchers views, DPad views, etc…). This is used because the
    * RemoteActivity instance is acting as a proxy between the Android framework and the Belsario Ui. All KeyEvent
    * coming to the Activity are then forwarded to any interested Views.
    */
   private List<View> mKeyEventListeners = new ArrayList<>();

   /**
    * When clear things is performed, we don't wan to do that on onDestroy
    * as device rotation can trigger a onDestroy -> onCreate and clearing things
    * during that flow will lose things we want
    */
   private boolean isClearingPerformed = false;

   // ---------------------------
   // Lifecycle
   // ---------------------------

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.v(LOG_TAG, "OnCreate");

      int theme = BelsarioContext.getInstance().getTheme();
      // A theme of 0 means none is configured. When one is set, it is applied before
      // setContentView so that the layout inflates with it.
      if (theme != 0) {
         setTheme(theme);
      }
      setContentView(R.layout.vzb_activity_remote);


      // Neither resize nor pan the window when the keyboard appears.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
      // Hide default ABS header - A custom header will be displayed instead
      ActionBar actionBar = getActionBar();
      if (null != actionBar) {
         actionBar.hide();
      }

      handleEdgeToEdge();

      // This runs before checkForPendingTransaction, so the stack manager already holds this
      // activity when pending transactions execute.
      BelsarioUi.getStackManager().setActivity(this);

      checkForPendingTransaction();
   }

   private void handleEdgeToEdge() {

      // Get the root view from your layout
      View rootView = findViewById(R.id.vzb_fragment_container);

      // This can happen if the theme had customized fragment container and overriden it
      // without explicitly consider edge-to-edge
      if (null == rootView) {
         Logger.w(LOG_TAG, "Root view not found, skipping insets handling.");
         return;
      }

      // Set OnApplyWindowInsetsListener to handle the window insets
      ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {

         if (null == view) {
            Logger.w(LOG_TAG, "View reference lost, skipping insets handling.");
            return WindowInsetsCompat.CONSUMED;
         }

        // Bars and gesture areas are merged, so the stored insets cover whichever is larger on
        // each edge.
        Insets insets = windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars() |
            WindowInsetsCompat.Type.systemGestures());

        Logger.d(LOG_TAG, "Updated insets: " + insets +
            ", for view: " + view.hashCode() + ", " +
            view);

        EdgeUtils.setActivityInsets(insets);

        Intent intent = new Intent("tv.belsario.action.INSETS_CHANGED");
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent);

        // Consuming the insets stops them from reaching child views. Children learn about changes
        // from EdgeUtils and the INSETS_CHANGED broadcast instead.
        return WindowInsetsCompat.CONSUMED;
      });
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      Logger.v(LOG_TAG, "OnNewIntent");
      // Replace the stored intent so that handleIntent in the following onResume reads this one
      // rather than the already-flagged previous intent.
      setIntent(intent);
   }

   @Override
   protected void onResume() {
      super.onResume();
      Logger.v(LOG_TAG, "OnResume");
      // Reapplied on every resume. Phones are always forced to portrait. Tablets are forced to
      // sensor landscape only when the layouts config asks for it, and other devices are left
      // unchanged.
      setOrientation();
      handleIntent();
      // Reset after each resume so that a later finishing pause tears down again instead of being
      // skipped.
      isClearingPerformed = false;
   }

   @Override
   protected void onPause() {
      super.onPause();
      Logger.v(LOG_TAG, "OnPause isFinishing = " + isFinishing() + " isClearingPerformed = " + isClearingPerformed);
      overridePendingTransition(0, 0); // remove default paused/resume animations to avoid blinking

      // NOTE: onPause is used because we are not sure onDestroy will be called in every onStop case
      if (isFinishing()) {
         Logger.v(LOG_TAG, "onPause - the activity is finishing, do clear things here");
         mKeyEventListeners.clear();
         // Notify the stack manager
         BelsarioUi.getStackManager().clear();
         // Notify the DiscoveryManager
         DiscoveryManager.getInstance().onBelsarioUIHidden();
         isClearingPerformed = true;
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      Logger.v(LOG_TAG, "OnDestroy - clearing things based on isClearingPerformed = " + isClearingPerformed);
      // Teardown runs here only when onPause did not already do it, so it happens once per
      // finishing cycle, and never for a rotation, whose new activity keeps the cards.
      if (!isClearingPerformed && !isChangingConfigurations()) {
         Logger.v(LOG_TAG, "onDestroy - do clear things here");
         mKeyEventListeners.clear();
         // Notify the stack manager
         BelsarioUi.getStackManager().clear();
         // Notify the DiscoveryManager
         DiscoveryManager.getInstance().onBelsarioUIHidden();
      }
   }

   // ---------------------------
   // Menu
   // ---------------------------

   public boolean onCreateOptionsMenu(Menu menu) {
      ActionBarStyler.style(this, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle action bar back arrow taps
      int id = item.getItemId();
      if (android.R.id.home == id ||
         R.id.menu_item_dismiss == id) {
         // Both the home arrow and the dismiss item follow the same back path as the hardware back
         // key.
         onBackPressed();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   // ---------------------------
   // Public methods
   // ---------------------------

   /**
    * Register an interested View that wants to receive KeyEvent
    */
   public void registerKeyEventListener(View view) {
      mKeyEventListeners.add(view);
   }

   public void unregisterKeyEventLister(View view) {
      mKeyEventListeners.remove(view);
   }

   // ---------------------------
   // Key events
   // ---------------------------

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      boolean result = false;
      // Every listener receives the event even after one has consumed it, because |= evaluates
      // both sides. Listeners must not register or unregister from inside dispatchKeyEvent while
      // this list is being iterated.
      for (View listener : mKeyEventListeners) {
         result |= listener.dispatchKeyEvent(event);
      }
      // The framework's own dispatch runs only when no listener consumed the event.
      return result || super.dispatchKeyEvent(event);
   }

   // ---------------------------
   // Private methods
   // ---------------------------

   private void checkForPendingTransaction() {
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();

      if (null != extras) {
         // A missing key reads as false, so transactions execute only when the sender set the flag
         // explicitly.
         if (extras.getBoolean(EXTRA_PENDING_TRANSACTION)) {
            BelsarioUi.getStackManager().executePendingTransactions();

            // Here we remove the extra to make sure we don't execute the transactions again on configuration change
            intent.removeExtra(EXTRA_PENDING_TRANSACTION);
         }
      }
   }

   /**
    * Runs on every resume, so each intent is acted on only once. After handling, the action is
    * cleared and EXTRA_DUPLICATE is set, so a later resume with the same intent returns early.
    * onNewIntent swaps in a fresh intent without the flag, which is then handled normally.
    */
   private void handleIntent() {
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();

      // Check if Intent is duplicate
      if (null != extras) {
         // In some cases, an application may add a regular Activity to the stack to manage incoming deeplinks etc…
         // Every time a deeplink is sent to that application, that underlying Activity may be added to the
         // stack because the system believes it matches the incoming Intent although it is identical to the previous one.
         // This will be visually ugly and there will be redundant calls to handleIntent.
         // In order to avoid this situation, we keep memory of whether we already saw the current Intent or not.
         // We ignore it the second time as Android opens up the incorrect RemoteActivity in those scenarios.
         boolean isDuplicate = extras.getBoolean(EXTRA_DUPLICATE);
         if (isDuplicate) {
            Logger.d(LOG_TAG, "Saw duplicate intent");
            return;
         }
      }

      // A deeplink takes precedence. The cast notification path is tried only when the intent is
      // not a valid deeplink.
      if (handleDeepLink(intent)) {
         Logger.d(LOG_TAG, "Handling new intent as deeplink");
      } else if (handleCastNotification(intent)) {
         Logger.d(LOG_TAG, "Handling new intent as cast notification tap");
      }

      // Clear the action and add the EXTRA_DUPLICATE flag
      intent.setAction("");
      intent.putExtra(EXTRA_DUPLICATE, true);
   }

   /**
    * Any intent without EXTRA_SOURCE counts as a cast notification tap, including one with no
    * extras at all. The key's presence alone opts out, whatever its value.
    */
   private boolean handleCastNotification(@NonNull Intent intent) {
      Bundle extras = intent.getExtras();
      if (null != extras) {
         if (extras.containsKey(EXTRA_SOURCE)) {
            return false;
         }
      }
      BelsarioContext.getInstance().onCastIconClicked(this);
      return true;
   }

   // DeepLink path must be in the format /{videoId}
   private boolean handleDeepLink(Intent intent) {
      String action = intent.getAction();
      // The action is compared ignoring case, so a lower-cased ACTION_VIEW still counts as a
      // deeplink.
      if (null != action && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
         Uri data = intent.getData();
         if (data != null) {
            String id = data.getLastPathSegment();
            Logger.d(LOG_TAG, "From DeepLink: " + data.toString() + " host: " + data.getHost() + " path: " + data.getPath() + " video:" + id);

            // Validate format, path must be "/[videoId]"
            String path = data.getPath();
            // The path must be exactly one segment. "/abc123" passes with id "abc123".
            // "/videos/abc123" and "/abc123/" fail, because the path differs from '/' + id.
            if (!TextUtils.isEmpty(path) && path.equals(('/' + id))) {
               EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
               epm.deeplink(id, this);
               return true;
            }
         }
      }
      return false;
   }

   /**
    * This is needed to behave as Android recent tasks when cast is selected. Returning
    * to the content app should show the app without having to go to the Android
    * recents. Android uses this orientation to understand if the app is returning
    * to the phone orientation (portrait) or not.
    */
   private void setOrientation() {
      // Force phones to portrait orientation
      if (UiUtils.isPhone(this)) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      // Tablets may need to be forced as well
      else if (UiUtils.isTablet(this) && BelsarioUi.getLayoutsConfig().shouldForceTabletLandscapeOrientation()) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      }
   }

   /**
    * super is never called, so the activity is not finished by default. The stack manager decides
    * what back does.
    */
   @Override
   public void onBackPressed() {
      // Back navigation is handled by the stack manager
      BelsarioUi.getStackManager().onBackPressed();
   }

}
