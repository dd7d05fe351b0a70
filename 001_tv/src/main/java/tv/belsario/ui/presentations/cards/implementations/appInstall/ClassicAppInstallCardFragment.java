/*
 * Drives a step-by-step card that walks the user through installing an app on a selected TV
 * device, swapping one inflated sub-view at a time inside a root container. User clicks and
 * device-controller callbacks never change the screen directly; they post InstallEvent steps to an
 * InstallHandler. The handler drops steps that are not above the current one, records the new
 * step, shows the matching view, issues the next device command, logs a metrics stage and notifies
 * the card controller. ViewBuilder inflates and fills each step's layout and lazily caches the app
 * name, device name and icons. The current step is saved and restored with instance state, and
 * pending events are cancelled on destroy, where an unfinished flow is logged as cancelled.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

import tv.belsario.R;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.InstallTracker;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioTVBundle;
import tv.belsario.ui.presentations.views.BelsarioTelevisionView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Card fragment whose only state machine is currentEvent; every transition goes through the
 * handler on the main looper, so callbacks from device commands are serialized with user clicks.
 */
public class ClassicAppInstallCardFragment extends BaseFragment<AppInstallCardContract.Controller> implements AppInstallCardContract.View {

  private static final String TAG = "ClassicAppInstallCardFragment";
  /**
   * Bundle key under which sendErrorEvent stores the error code that the handler's ERROR case
   * reads back.
   */
  private static final String ERROR_MSG_KEY = "ERROR_MSG";
  /**
   * Instance-state key holding currentEvent's step, written in onSaveInstanceState and read in
   * onViewCreated.
   */
  private static final String STEP_KEY = "current_step";

  /**
   * Delay before a device without phone-side confirmation moves from the confirming view to the
   * waiting view; polling for completion runs alongside it.
   */
  private static final int INSTALL_TIMEOUT_MS = 30000;

  // View types
  @IntDef({VIEW_PROMPT, VIEW_LAUNCHING, VIEW_CONFIRMING, VIEW_WAITING, VIEW_SUCCESS})
  @Retention(RetentionPolicy.SOURCE)
  public @interface AppInstallView {
  }

  /**
   * These values equal the steps of the first five InstallEvents, so a step can be passed straight
   * to showView; ERROR uses step 5, which has no view.
   */
  public static final int VIEW_PROMPT = 0;
  public static final int VIEW_LAUNCHING = 1;
  public static final int VIEW_CONFIRMING = 2;
  public static final int VIEW_WAITING = 3;
  public static final int VIEW_SUCCESS = 4;

  // Sequence of events for handling app install
  enum InstallEvent {
    /**
     * Steps rise in flow order, and the handler relies on that order to reject stale or repeated
     * events, so new events must keep ascending step values.
     */
    PROMPT_APP_INSTALL(VIEW_PROMPT, MetricsEvent.APP_INSTALL_CARD_SHOWN), LAUNCHING_APP_STORE(VIEW_LAUNCHING, MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN),
    CONFIRMING_APP_INSTALL(VIEW_CONFIRMING, MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN), WAITING_FOR_APP_INSTALL(VIEW_WAITING, MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN),
    INSTALL_SUCCESSFUL(VIEW_SUCCESS, MetricsEvent.APP_INSTALL_COMPLETED), ERROR(5, MetricsEvent.APP_INSTALL_FAILURE);

    private int step;
    private MetricsEvent metricsEvent;

    InstallEvent(int step, MetricsEvent metricsEvent) {
      this.step = step;
      this.metricsEvent = metricsEvent;
    }

    /**
     * Linear search over all events; an unknown step, for example 6 from a corrupted saved state,
     * throws NoSuchElementException instead of returning null.
     */
    public static InstallEvent fromStep(int step) {
      for (InstallEvent event : InstallEvent.values()) {
        if (event.getStep() == step) {
          return event;
        }
      }
      throw new NoSuchElementException("Event does not exist with step: " + step);
    }

    public int getStep() {
      return step;
    }

    public MetricsEvent getMetricsEvent() {
      return metricsEvent;
    }

    /**
     * Inclusive comparison, so an event counts as before itself: WAITING_FOR_APP_INSTALL (3) is
     * before INSTALL_SUCCESSFUL (4) and also before another WAITING_FOR_APP_INSTALL (3).
     */
    public boolean isBefore(InstallEvent event) {
      return this.getStep() <= event.getStep();
    }

    @Override
    public String toString() {
      return String.format("InstallEvent: %s, step: %d", name(), step);
    }
  }

  /**
   * Static nested class with only a weak reference, so queued or delayed messages do not keep a
   * destroyed fragment alive.
   */
  private static class InstallHandler extends Handler {

    /**
     * Cleared once the fragment is collected; every use goes through getFragment and the null
     * check in handleMessage.
     */
    WeakReference<ClassicAppInstallCardFragment> fragmentRef;

    public InstallHandler(ClassicAppInstallCardFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    private ClassicAppInstallCardFragment getFragment() {
      return fragmentRef.get();
    }
    
    @Override
    public void handleMessage(Message msg) {
      // The step is resolved before the detach check, so a message with an unknown what throws
      // even when the fragment is gone.
      InstallEvent event = InstallEvent.fromStep(msg.what);
      Logger.i(TAG, "Handling event: " + event.toString());

      // A detached fragment, a missing activity or a missing selected device drops the event,
      // because each branch below inflates views or calls the device controller.
      if (getFragment() == null || getFragment().getActivity() == null || getFragment().getSelectedDevice() == null) {
        Logger.i(TAG, "Ignoring event because view detached:");
        return;
      }

      // Check if we need to handle this step event
      if (event.isBefore(getFragment().currentEvent)) {
        // Reached when the incoming step is not above the current one. With currentEvent at
        // INSTALL_SUCCESSFUL (4), the 30-second delayed WAITING_FOR_APP_INSTALL (3) lands here and
        // is ignored, as does a second ERROR (5 <= 5).
        Logger.i(TAG, "Ignoring unnecessary event message: " + event.toString() + " currentEvent = " + getFragment().currentEvent.toString());
        return;
      }

      String errorMsg;
      // The previous step is captured before it is overwritten so that the ERROR branch can report
      // which stage failed.
      InstallEvent lastEvent = getFragment().currentEvent;
      getFragment().currentEvent = event;
      switch (event) {
        case LAUNCHING_APP_STORE:
          getFragment().showLaunchingView();
          // On a true result, the launch callback posts CONFIRMING_APP_INSTALL two seconds later;
          // a false result or failure posts ERROR.
          getFragment().requestLaunchAppStore();
          MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN, timer.getTrackingId(), timer.getSessionId());
          timer.reset();
          break;
        case CONFIRMING_APP_INSTALL:
          // Chooses between phone-side confirmation and the on-screen confirming view, then starts
          // polling.
          getFragment().resumeInstallFlow();
          break;
        case WAITING_FOR_APP_INSTALL:
          getFragment().showWaitingView();
          MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN, timer.getTrackingId(), timer.getSessionId());
          break;
        case INSTALL_SUCCESSFUL:
          getFragment().showSuccessView();
          getFragment().notifyInstallSuccess();
          MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_COMPLETED, timer.getTrackingId(), timer.getSessionId());
          timer.reset();
          break;
        case ERROR:
          // Message.getData supplies an empty bundle when none was set, so this yields null rather
          // than throwing for an ERROR sent without data.
          errorMsg = msg.getData().getString(ERROR_MSG_KEY);
          // The user always sees this fixed text, while the controller and metrics receive the
          // specific error code.
          getFragment().showError("Error install app, try again.");
          getFragment().notifyInstallError(errorMsg);
          MetricsAdapter.logStageFailure(MetricsEvent.APP_INSTALL_FAILURE, lastEvent.metricsEvent, timer.getTrackingId(), timer.getSessionId(),
              BelsarioError.newError(errorMsg, "Error installing app"));
          break;
        // PROMPT_APP_INSTALL is the only event without a case, and the isBefore check already
        // drops it because its step 0 is never above the current step.
        default:
          super.handleMessage(msg);
      }
    }
  }

  /**
   * Written only by the handler and by onViewCreated's restore; starts at step 0 so any later
   * event is accepted.
   */
  protected InstallEvent currentEvent = InstallEvent.PROMPT_APP_INSTALL;

  /**
   * Inner root view from the fragment layout; showView empties and refills it on every step.
   */
  protected ViewGroup container;
  protected View currentView;

  protected ViewBuilder viewBuilder;

  /**
   * Created in onCreate; every event path and cancelPendingEvents post to or clear this handler.
   */
  protected InstallHandler handler;

  /**
   * Static, so it is shared by all instances and reachable from the static InstallHandler; each
   * onCreate replaces it with a new tracker.
   */
  protected static InstallTracker timer;

  /**
   * Recreated in each onCreateView, so its cached names and icons last only for one view
   * hierarchy.
   */
  protected class ViewBuilder {
    private LayoutInflater inflater;
    private Drawable televisionIcon = null;
    private Drawable phoneIcon = null;
    private String deviceName;
    private String appName = null;
    private View view;

    public ViewBuilder(Context context) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates a fresh view on every call and keeps the last one in the view field; any value
     * outside the five view constants throws.
     */
    public @NonNull
    View getView(@AppInstallView int viewType) {
      switch (viewType) {
        case VIEW_PROMPT:
          view = createPromptView();
          break;
        case VIEW_LAUNCHING:
          view = createLaunchingView();
          break;
        case VIEW_CONFIRMING:
          view = createConfirmingView();
          break;
        case VIEW_WAITING:
          view = createWaitingView();
          break;
        case VIEW_SUCCESS:
          view = createSuccessView();
          break;
        default:
          throw new NoSuchElementException("Use an AppInstallView IntDef");
      }
      return view;
    }

    private @NonNull
    View createPromptView() {
      // Inflated against container for layout parameters but not attached; showView adds it after
      // clearing the old one.
      View view = inflater.inflate(R.layout.vzb_layout_app_install_prompt_install, container, false);

      // Header text
      TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
      String header = getString(R.string.vzb_install_app_prompt_header);
      // The header format takes a single argument, the device name.
      headerTextView.setText(String.format(header, getDeviceName()));

      // Icons
      BelsarioTVBundle televisionView = view.findViewById(R.id.vzb_appInstall_televisionView);
      televisionView.setTelevisionIcon(getTelevisionIcon()); 
      televisionView.setPhoneIcon(getPhoneIcon());

      // Footer text
      TextView footerText = view.findViewById(R.id.vzb_appInstallPrompt_footerTextView);
      String footerFormat = getString(R.string.vzb_install_app_prompt_footer);
      // Footer arguments are in order app name, then device name.
      footerText.setText(String.format(footerFormat, getAppName(), getDeviceName()));

      // Button
      Button button = view.findViewById(R.id.vzb_appInstallPrompt_installButton);
      // The install button starts the flow by posting LAUNCHING_APP_STORE through
      // onInstallClicked.
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ClassicAppInstallCardFragment.this.onInstallClicked();
        }
      });

      return view;
    }

    private @NonNull
    View createLaunchingView() {
      View view = inflater.inflate(R.layout.vzb_layout_app_install_launching_store, container, false);

      // Header text
      TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
      String header = getString(R.string.vzb_install_app_launching);
      headerTextView.setText(String.format(header, getDeviceName()));

      // Icons
      BelsarioTelevisionView televisionView = view.findViewById(R.id.vzb_appInstall_televisionView);
      televisionView.setTelevisionIcon(getTelevisionIcon());

      return view;
    }

    private @NonNull
    View createConfirmingView() {
      View view = inflater.inflate(R.layout.vzb_layout_app_install_confirming, container, false);

      // Header text
      TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
      String header = getString(R.string.vzb_install_app_confirm_install);
      headerTextView.setText(String.format(header, getDeviceName(), getAppName()));

      // Only FIRETV and SAMSUNGTV_TIZEN reveal an instruction group; other device types leave both
      // groups as the layout defines them.
      switch (getSelectedDevice().getDeviceType()) {
        case FIRETV:
          view.findViewById(R.id.vzb_appInstallConfirming_fireTVGroup).setVisibility(View.VISIBLE);
          break;
        case SAMSUNGTV_TIZEN:
          view.findViewById(R.id.vzb_appInstallConfirming_samsungTVGroup).setVisibility(View.VISIBLE);
          break;
      }

      // Refresh relaunches the app store page and does not change the current step.
      Button button = view.findViewById(R.id.vzb_appInstallConfirming_refreshButton);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ClassicAppInstallCardFragment.this.onRefreshClicked();
        }
      });

      return view;
    }

    private @NonNull
    View createWaitingView() {
      View view = inflater.inflate(R.layout.vzb_layout_app_install_waiting, container, false);

      // Header text
      TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
      String header = getString(R.string.vzb_install_app_waiting);
      headerTextView.setText(String.format(header, getDeviceName()));

      // Icons
      BelsarioTelevisionView televisionView = view.findViewById(R.id.vzb_appInstall_televisionView);
      televisionView.setTelevisionIcon(getTelevisionIcon());

      // Same device-type choice as the confirming view, using this layout's own group ids.
      switch (getSelectedDevice().getDeviceType()) {
        case FIRETV:
          view.findViewById(R.id.vzb_appInstallWaiting_fireTVGroup).setVisibility(View.VISIBLE);
          break;
        case SAMSUNGTV_TIZEN:
          view.findViewById(R.id.vzb_appInstallWaiting_samsungTVGroup).setVisibility(View.VISIBLE);
          break;
      }

      return view;
    }

    private @NonNull
    View createSuccessView() {
      View view = inflater.inflate(R.layout.vzb_layout_app_install_success, container, false);

      // Header text
      TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
      String header = getString(R.string.vzb_install_app_successful);
      // The success header takes the app name first, then the device name.
      headerTextView.setText(String.format(header, getAppName(), getDeviceName()));

      // Icons
      BelsarioTelevisionView televisionView = view.findViewById(R.id.vzb_appInstall_televisionView);
      televisionView.setTelevisionIcon(getTelevisionIcon());

      return view;
    }

    /**
     * Looks up the app name from the selected device type's screen config and caches it.
     */
    private String getAppName() {
      if (appName == null || appName.isEmpty()) {
        try {
          ConfigManager configManager = ConfigManager.getInstance();
          appName = configManager.getScreenDeviceConfig(getSelectedDevice().getDeviceType().mConfigName).mAppName;
        } catch (Exception e) {
          Logger.w(TAG, e.getLocalizedMessage());
          // An empty string is cached on failure, but the empty check above treats it as missing,
          // so every later call retries the lookup.
          appName = "";
        }
      }
      return appName;
    }

    /**
     * Cached only when non-empty; a device type whose name is empty is asked again on each call.
     */
    private String getDeviceName() {
      if (deviceName == null || deviceName.isEmpty()) {
        deviceName = getSelectedDevice().getDeviceType().getDeviceName();
      }
      return deviceName;
    }

    private Drawable getTelevisionIcon() {
      if (televisionIcon == null) {
        // An app name of "Belsario", in any case, gets a fixed drawable. Every other name uses the
        // themed app icon.
        if (getAppName().isEmpty() == false && getAppName().equalsIgnoreCase("Belsario"))
          televisionIcon = ContextCompat.getDrawable(getActivity(), R.drawable.vzb_ic_vga);
        else 
          televisionIcon = UiUtils.resolveDrawableFromAttr(getActivity(), R.attr.vzb_appIcon);
      }
      return televisionIcon;
    }

    /**
     * Resolves the themed app icon once and reuses it for every prompt view built by this builder.
     */
    private Drawable getPhoneIcon() {
      if (phoneIcon == null) {
        phoneIcon = UiUtils.resolveDrawableFromAttr(getActivity(), R.attr.vzb_appIcon);
      }
      return phoneIcon;
    }
  }

  public ClassicAppInstallCardFragment() {
    super();
  }

  /**
   * Continuation of the install workflow.
   */
  private void resumeInstallFlow() {
    // Skip the confirming step for devices whose install is confirmed from the phone
    DeviceInstance selectedDevice = getSelectedDevice();
    // A null device or controller gets the confirming view.
    boolean isWebAppDevice = selectedDevice != null && selectedDevice.mDeviceController != null && selectedDevice.mDeviceController.canConfirmAppInstall();
    if (isWebAppDevice) {
      // These skip the confirming view. WAITING_FOR_APP_INSTALL is sent only after
      // confirmAppInstall reports true.
      confirmAppInstall();
    } else {
      showConfirmingView();
      // Metrics for the confirming screen are logged only on this path, because devices confirmed
      // from the phone never show it.
      MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, timer.getTrackingId(), timer.getSessionId());
      timer.reset();
      // After 30 seconds the view advances to waiting unless polling has already moved the step to
      // success or error, in which case the handler drops this message.
      sendInstallEventDelayed(InstallEvent.WAITING_FOR_APP_INSTALL, INSTALL_TIMEOUT_MS);
    }
    // Polling starts on both paths; its callback posts INSTALL_SUCCESSFUL on true, or ERROR with
    // EXCEEDED_TIMEOUT on false or failure.
    pollAppInstall();
  }

  /**
   * Sends message to handler to handle event.
   * @param event event to handle
   */
  private void sendInstallEvent(InstallEvent event) {
    // After detach no message is queued at all, which complements the handler's own null checks
    // for messages already queued.
    if (isDetached()) {
      Logger.i(TAG, "skipping handleInstallEvent(): event = " + event.name());
      return;
    }
    Logger.i(TAG, "handleInstallEvent(): event = " + event.toString());
    // The step number serves as the message what, which is how handleMessage and
    // cancelPendingEvents identify events.
    handler.sendEmptyMessage(event.getStep());
  }

  private void sendInstallEventDelayed(InstallEvent event, int delayMs) {
    if (isDetached()) {
      Logger.i(TAG, "skipping handleInstallEvent(): event = " + event.name());
      return;
    }
    Logger.i(TAG, "handleInstallEvent(): event = " + event.toString() + " delay: " + delayMs);
    // Delayed sends share the same what values, so cancelPendingEvents also removes delayed ones
    // that have not fired yet.
    handler.sendEmptyMessageDelayed(event.getStep(),
        delayMs);
  }

  private void sendErrorEvent(String errorMsg) {
    if (isDetached()) {
      Logger.i(TAG, "skipping handleInstallEvent(): event = " + InstallEvent.ERROR.name());
      return;
    }
    // ERROR needs a payload, so a full Message is built instead of an empty message.
    Bundle data = new Bundle();
    data.putString(ERROR_MSG_KEY, errorMsg);
    Message msg = new Message();
    msg.what = InstallEvent.ERROR.getStep();
    msg.setData(data);
    handler.sendMessage(msg);
  }

  /**
   * Cancels all events from being handled in the past
   */
  private void cancelPendingEvents() {
    // Removes queued messages for every step value 0 to 5, including delayed ones, so no
    // transition runs after destroy.
    for (InstallEvent event : InstallEvent.values()) {
      handler.removeMessages(event.getStep());
    }
  }

  /**
   * Base method for showing view
   *
   * @param viewType view type to show
   */
  private void showView(@AppInstallView int viewType) {
    // Clearing first keeps exactly one step view inside the container.
    container.removeAllViews();
    currentView = viewBuilder.getView(viewType);
    container.addView(currentView);
  }

  /**
   * Show waiting view.
   */
  private void showWaitingView() {
    showView(VIEW_WAITING);
  }

  /**
   * Show launching view.
   */
  private void showLaunchingView() {
    showView(VIEW_LAUNCHING);
  }

  /**
   * Show confirming view
   */
  private void showConfirmingView() {
    showView(VIEW_CONFIRMING);
  }

  /**
   * Show prompt for app install.
   */
  private void showPromptView() {
    showView(VIEW_PROMPT);
  }

  /**
   * Shows success view.
   */
  private void showSuccessView() {
    showView(VIEW_SUCCESS);
  }

  /**
   * App store will be launched
   */
  private void onInstallClicked() {
    // The click does not change the view itself; the handler does that when it processes the
    // event.
    sendInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
  }

  private void onRefreshClicked() {
    // Delegates to refreshAppPage, which reissues the app store launch and only shows an error on
    // failure.
    refreshAppPage();
  }

  private void requestLaunchAppStore() {
    // Assumes the selected device and its controller are present, which the handler checked for
    // the device before calling this.
    getSelectedDevice().mDeviceController.launchAppStore(new ICommandCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean aBoolean) {
        if (aBoolean) {
          Logger.v(TAG, "Launch app store onSuccess");
          // The two-second delay gives the app store time to open before the confirmation step
          // begins.
          sendInstallEventDelayed(InstallEvent.CONFIRMING_APP_INSTALL, 2000);
        } else {
          Logger.w(TAG, "Launch app store onSuccess = false");
          sendErrorEvent("COMMAND_FAILED");
        }
      }

      @Override
      public void onFailure(BelsarioError belsarioError) {
        Logger.w(TAG, "Launch app store onFailure");
        sendErrorEvent("COMMAND_FAILED");
      }
    });
  }

  /**
   * Verifies install of app. Passes a callback which will send a app install event.
   */
  private void confirmAppInstall() {
    // Used only for devices whose controller reports canConfirmAppInstall; success moves straight
    // to the waiting view.
    getSelectedDevice().mDeviceController.confirmAppInstall(new ICommandCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean aBoolean) {
        if (aBoolean) {
          sendInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL);
        } else {
          Logger.w(TAG, "mAppConfirmInstallCallback onFailure");
          sendErrorEvent("COMMAND_FAILED");
        }
      }

      @Override
      public void onFailure(BelsarioError belsarioError) {
        Logger.w(TAG, "mAppConfirmInstallCallback onFailure");
        sendErrorEvent("COMMAND_FAILED");
      }
    });
  }

  /**
   * Polls for the completion of app install.
   */
  private void pollAppInstall() {
    // The controller decides how long to poll; a false result is reported as EXCEEDED_TIMEOUT, the
    // same as an outright failure.
    getSelectedDevice().mDeviceController.pollAppInstalled(new ICommandCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean aBoolean) {
        if (aBoolean) {
          Logger.v(TAG, "App install polling success!");
          sendInstallEvent(InstallEvent.INSTALL_SUCCESSFUL);
        } else {
          Logger.w(TAG, "mAppInstallPollingCallback onFailure");
          sendErrorEvent("EXCEEDED_TIMEOUT");
        }
      }

      @Override
      public void onFailure(BelsarioError belsarioError) {
        Logger.w(TAG, "mAppInstallPollingCallback onFailure");
        sendErrorEvent("EXCEEDED_TIMEOUT");
      }
    });
  }

  /* 
   *
   *          Flow and Error Handling
   *
   */

  /**
   * Sends event of successful finish
   */
  private void notifyInstallSuccess() {
    // The card controller may be absent, in which case success is shown on screen but not
    // reported.
    AppInstallCardContract.Controller callback = getCardController();
    if (callback != null) {
      callback.installationDidComplete(true, getSelectedDevice());
    }
  }

  /**
   * Refreshes on screen app page.
   */
  private void refreshAppPage() {
    Logger.v(TAG, "Refreshing on screen app page...");
    // Reuses launchAppStore to redraw the store page; its Boolean result is only logged.
    getSelectedDevice().mDeviceController.launchAppStore(new ICommandCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean aBoolean) {
        Logger.v(TAG, "Refreshed on screen app page!");
      }

      @Override
      public void onFailure(BelsarioError belsarioError) {
        Logger.v(TAG, "Failed to refresh on screen app page!");
        ClassicAppInstallCardFragment.this.showError("Failed to " +
            "refresh app page. Please try again later");
      }
    });
  }

  /**
   * Sends event of unsuccessful finish.
   */
  private void notifyInstallError(String error) {
    Logger.w(TAG, "App install stopped due to error");
    // The error code, possibly null, is passed on unchanged to the controller.
    AppInstallCardContract.Controller callback = getCardController();
    if (callback != null) {
      callback.installationDidFailWithError(error);
    }
  }
  
  /*
   *
   * Fragment Lifecycle Implementation
   *
   */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The handler must exist before any view is shown, because the prompt button and all device
    // callbacks post to it.
    handler = new InstallHandler(this);
    timer = new InstallTracker();
    // A retained instance keeps currentEvent, the handler and the tracker across configuration
    // changes instead of running onCreate again.
    setRetainInstance(true);
    // The card-shown stage is logged with zero ids because the tracker has not been started yet at
    // this point.
    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CARD_SHOWN, 0,0);
    timer.start();
    timer.reset();
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.vzb_fragment_app_install, container, false);
    this.container = view.findViewById(R.id.vzb_appInstall_rootView);
    // A new builder for every view hierarchy keeps its inflater and drawables tied to the current
    // activity.
    viewBuilder = new ViewBuilder(getActivity());
    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    int step;
    // The saved step defaults to 0, so a fresh start or a missing key shows the prompt.
    if (savedInstanceState != null) {
      step = savedInstanceState.getInt(STEP_KEY, 0);
    } else {
      step = 0;
    }
    // Restores the step without re-running its handler actions, so only the view is redrawn and no
    // device command is repeated.
    currentEvent = InstallEvent.fromStep(step);

    switch (currentEvent) {
      case PROMPT_APP_INSTALL:
        showPromptView();
        break;
      case LAUNCHING_APP_STORE:
        showLaunchingView();
        break;
      case CONFIRMING_APP_INSTALL:
        showConfirmingView();
        break;
      case WAITING_FOR_APP_INSTALL:
        showWaitingView();
        break;
      case INSTALL_SUCCESSFUL:
        showSuccessView();
        break;
      case ERROR:
        // A saved ERROR step has no view of its own, so the card closes itself instead.
        this.dismiss();
        break;
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelled first so that no delayed transition fires on a destroyed fragment.
    cancelPendingEvents();
    // Prompt, launching, confirming and waiting count as unfinished and are logged as cancelled
    // with their own stage; success and error are not logged here.
    if (currentEvent.isBefore(InstallEvent.WAITING_FOR_APP_INSTALL)) {
      Logger.v(TAG, "Clearing selected device, current state = " + currentEvent.toString());
      MetricsAdapter.logStageCancelled(MetricsEvent.APP_INSTALL_CANCELLED, currentEvent.getMetricsEvent(), timer.getTrackingId(), timer.getSessionId(), "DISMISS_BUTTON");
      timer.reset();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves only the step number; names, icons and pending messages are rebuilt or dropped.
    outState.putInt(STEP_KEY, currentEvent.step);
  }
}
