/*
 * Drives a TV app-install card through a forward-only sequence of steps: prompt, app store launch,
 * install confirmation, waiting, success, or error. Once the card is shown, the step advances only
 * in InstallEventHandler, which receives messages whose what value is an event's step, drops any
 * event at or before currentEvent, records the new one, swaps in a view from AppInstallViewBuilder
 * and sends the next command to the selected device's controller. Button clicks and controller
 * callbacks post those messages instead of changing the step themselves. The static InstallTracker
 * supplies tracking and session ids for metrics and is reset at several points. onDestroy logs a
 * cancellation for an unfinished install and clears queued messages.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.InstallTracker;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.StyleableBelsarioTVBundle;
import tv.belsario.ui.presentations.views.StyleableBelsarioTelevisionView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * The card reports its result to the AppInstallCardContract.Controller returned by
 * getCardController(): installationDidComplete on success and installationDidFailWithError on
 * error, each skipped when that returns null. Because setRetainInstance(true) is used, the
 * instance, its handler and currentEvent outlive a configuration change, while the view container
 * and view builder are rebuilt in every onCreateView.
 */
public class StyleableAppInstallCardFragment extends BaseFragment<AppInstallCardContract.Controller> implements AppInstallCardContract.View {

    private static final String TAG = "StyleableAppInstallCardFragment";
    /**
     * Bundle key under which sendInstallError stores the error text; the handler's ERROR branch
     * reads it back for the failure metric and for notifyInstallError.
     */
    private static final String ERROR_MSG_KEY = "ERROR_MSG";
    /**
     * Key for saving currentEvent's step in onSaveInstanceState; onViewCreated reads it back, with
     * PROMPT_STEP as the default when the key or the bundle is absent.
     */
    private static final String CURRENT_STEP_KEY = "current_step";
    /**
     * The 30000 ms delay is used only in confirmAppInstall, on the branch where the controller
     * cannot confirm from the phone, before the card moves on to the waiting step.
     */
    private static final int INSTALL_TIMEOUT_MS = 30 * 1000; // 30 seconds

    /**
     * These numbers serve both as view types for AppInstallViewBuilder.buildView and as Handler
     * message what values; the handler compares them numerically, so their ascending order is the
     * order the install moves through.
     */
    public static final int PROMPT_STEP = 0;
    public static final int LAUNCHING_STEP = 1;
    public static final int CONFIRMING_STEP = 2;
    public static final int WAITING_STEP = 3;
    public static final int SUCCESS_STEP = 4;

    /**
     * With SOURCE retention the annotation only guides lint checks on buildView arguments; it does
     * not restrict values at run time, and buildView throws on anything outside 0 to 4.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PROMPT_STEP, LAUNCHING_STEP, CONFIRMING_STEP, WAITING_STEP, SUCCESS_STEP})
    public @interface AppInstallView {}

    /**
     * Receives every step transition; created once in onCreate and, with the retained instance,
     * kept across view recreation.
     */
    protected InstallEventHandler installHandler;
    /**
     * Highest event handled so far; the handler uses it to drop events that would move the card
     * backwards or repeat a step. onViewCreated sets it from saved state, and onDestroy uses it to
     * decide whether to log a cancellation.
     */
    protected InstallEvent currentEvent = InstallEvent.PROMPT_APP_INSTALL;

    /**
     * Holds at most one step view at a time, because showStepView empties it before adding the
     * next one.
     */
    protected ViewGroup cardContainer;
    /**
     * Last non-null view built; it keeps the previous reference when the builder returns null.
     */
    protected View currentView;

    /**
     * Builds a new view per step and caches the device name, app name and icons; since it is
     * recreated in every onCreateView, those caches last for one view hierarchy only.
     */
    protected AppInstallViewBuilder viewBuilder;

    /**
     * Static, so every instance and the static nested handler read the same tracker. Its ids go
     * into the stage metrics logged here, except the first prompt log, which passes 0L for both.
     */
    protected static InstallTracker installSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        installHandler = new InstallEventHandler(this);
        // Each new card instance replaces the shared tracker, so an older instance still running
        // would log with the new tracker's ids.
        installSession = new InstallTracker();
        // IMPORTANT: Set setRetainInstance(true) to persist
        // members after orientation change transitions
        setRetainInstance(true);

        installSession.start();
        installSession.reset();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false; the view group that holds the step views is then
        // looked up by id inside it.
        View view = inflater.inflate(R.layout.vzb_fragment_styleable_app_install, container, false);

        cardContainer = view.findViewById(R.id.vzb_appInstall_rootView);

        // The builder takes the activity for its LayoutInflater and reads cardContainer from this
        // fragment each time it inflates a step.
        viewBuilder = new AppInstallViewBuilder(getActivity(), this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no saved state, for example on first display, the card starts from the prompt step.
        int savedStep = PROMPT_STEP;
        if (savedInstanceState != null) {
            savedStep = savedInstanceState.getInt(CURRENT_STEP_KEY, PROMPT_STEP);
        }
        // fromStep throws NoSuchElementException for a step outside 0 to 5, so the saved value
        // must be one written by onSaveInstanceState. currentEvent follows the saved step, not the
        // controller's initial step chosen below; only the handler moves it on.
        currentEvent = InstallEvent.fromStep(savedStep);

        // Current state is specified through listener if it exists
        // Else, use the step saved from the saved instance state to keep track of
        // view state after orientation change
        int initialStep = (getCardController() != null)? getCardController().getInitialInstallStage() : savedStep;
        // Show a static view for the current initial step
        InstallEvent initialEvent = InstallEvent.fromStep(initialStep);

        // The launching step also goes through the handler, because that path also sends the app
        // store command. The other steps only show their static view, and ERROR closes the card.
        switch (initialEvent) {
            // On the prompt step only the view is shown and the card-shown metric logged with 0L
            // ids; nothing is sent to the device until the install button is tapped.
            case PROMPT_APP_INSTALL:
                showPromptView();
                MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CARD_SHOWN, 0L, 0L);
                break;
            // The launching view is shown here, and the handler shows it again before requesting
            // the app store launch. If currentEvent was restored as LAUNCHING_APP_STORE or a later
            // step, the handler finds this message at or before the current event and drops it, so
            // no command is sent.
            case LAUNCHING_APP_STORE:
                showLaunchingView();
                sendInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
                break;
            // Confirming, waiting and success only rebuild their view; no timer or poll starts
            // here, so the card advances again only when a later message reaches the handler.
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
                dismiss();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Report a cancelled install if the card goes away before the install has finished
        if (currentEvent.isAtOrBefore(InstallEvent.WAITING_FOR_APP_INSTALL)) {
            Logger.v(TAG, "Clearing selected device, current state = " + currentEvent.toString());
            // Example: leaving from WAITING_FOR_APP_INSTALL (step 3) logs a cancellation with
            // APP_INSTALL_WAITING_SCREEN_SHOWN as the stage reached, while leaving after
            // INSTALL_SUCCESSFUL (4) or ERROR (5) logs nothing. The reason passed is
            // DISMISS_BUTTON in every case.
            MetricsAdapter.logStageCancelled(MetricsEvent.APP_INSTALL_CANCELLED, currentEvent.getMetricsEvent(),
                    installSession.getTrackingId(),
                    installSession.getSessionId(),
                    "DISMISS_BUTTON");
            // The reset comes after the cancellation log, so that log carries the ids the tracker
            // held before it.
            installSession.reset();
        }
        // Cancels queued messages such as the 2000 ms confirm and the 30000 ms waiting timers so
        // they are not delivered after destroy; this runs before super.onDestroy.
        removePendingMessages();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves currentEvent as its step number; onViewCreated turns it back into an event with
        // fromStep.
        outState.putInt(CURRENT_STEP_KEY, currentEvent.getStep());
    }

    /************* Private helpers  ****************************************************/
    private void confirmAppInstall() {
// #1 If the controller is still confirming the install, see to it
        DeviceInstance deviceInstance = getSelectedDevice();
        // If the controller can confirm the install from the phone, the confirm command is sent and
        // its callback moves straight to WAITING. No timer is scheduled on this branch.
        if( (deviceInstance != null) && (deviceInstance.mDeviceController != null) &&
                (deviceInstance.mDeviceController.canConfirmAppInstall()) )
        {
            // #1a if so, re-initiate confirm install
            requestConfirmInstall();
        }
        else
        {
            // #2 otherwise, blanket treat it as a fresh app install attempt
            showConfirmingView();
            // Move on to the waiting step after 30 seconds
            MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, installSession.getTrackingId(), installSession.getSessionId());
            // The confirmation stage is logged before the reset, so it uses the ids held at that
            // point.
            installSession.reset();
            // Example: if polling has already reported success, INSTALL_SUCCESSFUL (4) is current
            // when this WAITING (3) message arrives 30000 ms later, and the handler drops it as at
            // or before the current event.
            sendInstallEventDelayed(
                    InstallEvent.WAITING_FOR_APP_INSTALL,
                    INSTALL_TIMEOUT_MS
            );
        }
        // Polling starts on both branches right after the confirm step; its callback posts
        // INSTALL_SUCCESSFUL, or ERROR with EXCEEDED_TIMEOUT when the result is false or the call
        // fails.
        pollAppInstall();
    }

    /**
     * Posts the event at once; the message carries only the step number, which the handler maps
     * back with fromStep. When isDetached() is true the event is only logged and dropped.
     */
    private void sendInstallEvent(InstallEvent event) {
        if (isDetached()) {
            Logger.i(TAG, "skipping handleInstallEvent(): event = "  + event.name());
            return;
        }
        Logger.i(TAG, "handleInstallEvent(): event = " + event.toString());
        installHandler.sendEmptyMessage(event.getStep());
    }

    /**
     * Works like sendInstallEvent but delivers after delayInMillis; removePendingMessages in
     * onDestroy removes it if it is still queued.
     */
    private void sendInstallEventDelayed(InstallEvent event, int delayInMillis) {
        if (isDetached()) {
            Logger.i(TAG,  "skipping handleInstallEvent(): event = "  + event.name());
            return;
        }
        Logger.i(TAG,  "handleInstallEvent(): event = " + event.toString() + " delay: " + delayInMillis);
        installHandler.sendEmptyMessageDelayed(event.getStep(), delayInMillis);
    }

    /**
     * ERROR needs a payload, so instead of an empty message this builds a Message with what = 5
     * and the error text in a Bundle under ERROR_MSG_KEY.
     */
    private void sendInstallError(String error) {
        if (isDetached()) {
            Logger.i(TAG,  "skipping handleInstallEvent(): event = "  + InstallEvent.ERROR.name());
            return;
        }

        Bundle data = new Bundle();
        data.putString(ERROR_MSG_KEY, error);

        Message msg = new Message();
        msg.what = InstallEvent.ERROR.getStep();
        msg.setData(data);
        installHandler.sendMessage(msg);
    }

    /**
     * Removes queued messages for steps 0 to 5, which covers every message this class posts, since
     * each one uses an event step as its what value.
     */
    private void removePendingMessages() {
        for (InstallEvent event: InstallEvent.values()) {
            installHandler.removeMessages(event.getStep());
        }
    }

    /**
     * The container is emptied first, so if the builder returns null because the fragment
     * reference is gone, the container stays empty. buildView throws for a step outside 0 to 4.
     */
    private void showStepView(int step) {
        cardContainer.removeAllViews();
        View newView = viewBuilder.buildView(step);
        if (newView != null) {
            currentView = newView;
            cardContainer.addView(currentView);
        }
    }

    private void showPromptView() {
        showStepView(PROMPT_STEP);
    }

    private void showLaunchingView() {
        showStepView(LAUNCHING_STEP);
    }

    private void showConfirmingView() {
        showStepView(CONFIRMING_STEP);
    }

    private void showWaitingView() {
        showStepView(WAITING_STEP);
    }

    private void showSuccessView() {
        showStepView(SUCCESS_STEP);
    }

    /**
     * The prompt's install button lands here; the handler then shows the launching view and sends
     * the app store command.
     */
    private void launchAppStore() {
        sendInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
    }

    /**
     * Called from the confirming view's refresh button; it relaunches the app store through the
     * controller without changing currentEvent.
     */
    private void refreshAppPage() {
        requestRefreshAppPage();
    }

    private void reconfirmInstall() {
        // Called from the retry button, which is only shown for LG webOS devices
        requestReconfirmInstall();
    }

    /*********************** Commands to the device controller ******************************************/
    private void requestLaunchAppStore() {
        // Returns silently when no device or controller is selected; no callback then runs, and
        // the card stays on the launching view with no timer pending.
        DeviceInstance deviceInstance = getSelectedDevice();
        if (deviceInstance == null) { return; }
        DeviceController appInstallController = deviceInstance.mDeviceController;
        if (appInstallController == null) { return; }
        appInstallController.launchAppStore(new LaunchAppStoreCallback(this));
    }

    /**
     * ConfirmInstallCallback moves to WAITING on true and posts an ERROR with COMMAND_FAILED
     * otherwise; nothing is sent when the device or controller is missing.
     */
    private void requestConfirmInstall() {
        DeviceInstance deviceInstance = getSelectedDevice();
        if (deviceInstance == null) { return; }
        DeviceController appInstallController = deviceInstance.mDeviceController;
        if (appInstallController == null) { return; }
        appInstallController.confirmAppInstall(new ConfirmInstallCallback(this));
    }

    /**
     * Asks the controller whether the app is installed; the answer arrives through
     * InstallPollingCallback.
     */
    private void pollAppInstall() {
        DeviceInstance deviceInstance = getSelectedDevice();
        if (deviceInstance == null) { return; }
        DeviceController appInstallController = deviceInstance.mDeviceController;
        if (appInstallController == null) { return; }
        appInstallController.pollAppInstalled(new InstallPollingCallback(this));
    }

    /**
     * Reports success with the currently selected device; called only from the handler's
     * INSTALL_SUCCESSFUL branch.
     */
    private void notifyInstallCompleted() {
        AppInstallCardContract.Controller callback = getCardController();
        if (callback != null) {
            callback.installationDidComplete(true, getSelectedDevice());
        }
    }

    /**
     * Reuses launchAppStore with RefreshPageCallback, whose success only logs, so a refresh never
     * advances the install.
     */
    private void requestRefreshAppPage() {
        DeviceInstance deviceInstance = getSelectedDevice();

        if(null == deviceInstance || null == deviceInstance.mDeviceController){
            return;
        }

        Logger.v(TAG, "Refreshing on screen app page...");
        deviceInstance.mDeviceController.launchAppStore(new RefreshPageCallback(this));
    }

    private void requestReconfirmInstall() {
        DeviceInstance deviceInstance = getSelectedDevice();

        if (null == deviceInstance || null == deviceInstance.mDeviceController) {
            return;
        }

        Logger.v(TAG, "Reconfirming screen app install ...");
        // The anonymous callback only logs both outcomes; unlike ConfirmInstallCallback it posts
        // no event, so the card stays on the waiting view.
        deviceInstance.mDeviceController.confirmAppInstall(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                Logger.v(TAG, "Reconfirm screen app install success");
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(TAG, "Reconfirm screen app install failure");
            }
        });
    }

    /**
     * Called only from the handler's ERROR branch, after the failure metric has been logged.
     */
    private void notifyInstallError(String error) {
        Logger.w(TAG, "App install stopped due to error");
        AppInstallCardContract.Controller callback = getCardController();
        if (callback != null) {
            callback.installationDidFailWithError(error);
        }
    }

    /**
     * Each event pairs a step, used as the message what value and for ordering, with the metrics
     * event that names it as the stage reached in cancellation and failure logs.
     */
    enum InstallEvent {
        PROMPT_APP_INSTALL(PROMPT_STEP, MetricsEvent.APP_INSTALL_CARD_SHOWN),
        LAUNCHING_APP_STORE(LAUNCHING_STEP, MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN),
        CONFIRMING_APP_INSTALL(CONFIRMING_STEP, MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN),
        WAITING_FOR_APP_INSTALL(WAITING_STEP, MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN),
        INSTALL_SUCCESSFUL(SUCCESS_STEP, MetricsEvent.APP_INSTALL_COMPLETED),
        /**
         * ERROR uses step 5, which is not an AppInstallView value. It never reaches showStepView
         * (buildView would throw); the handler shows an error for it instead.
         */
        ERROR(5, MetricsEvent.APP_INSTALL_FAILURE);

        private int step;
        private MetricsEvent metricsEvent;

        InstallEvent(int step, MetricsEvent event) {
            this.step = step;
            this.metricsEvent = event;
        }

        /**
         * A linear search over the six values; an unknown step throws NoSuchElementException,
         * which in handleMessage propagates out of the handler.
         */
        public static InstallEvent fromStep(int step) {
            for (InstallEvent event : values()) {
                if (event.getStep() == step) {
                    return event;
                }
            }
            throw new NoSuchElementException("Event does not exist with step: " + step);
        }

        public int getStep() {
            return step;
        }

        public MetricsEvent getMetricsEvent() {return metricsEvent;}

        /**
         * Forward-only rule: with currentEvent at CONFIRMING_APP_INSTALL (2), WAITING (3) passes,
         * while LAUNCHING (1) or a repeated CONFIRMING (2) is at or before it and is dropped.
         */
        public boolean isAtOrBefore(InstallEvent otherEvent) {
            return getStep() <= otherEvent.getStep();
        }

        /**
         * Used in log lines, for example "InstallEvent: WAITING_FOR_APP_INSTALL, step: 3".
         */
        public String toString() {
            return String.format("InstallEvent: %s, step: %d", name(), step);
        }
    }

    /**
     * Static with a weak reference, so queued or delayed messages do not keep the fragment alive.
     * Being built with the no-argument Handler constructor in onCreate, it delivers on the looper
     * of the thread that ran onCreate.
     */
    private static class InstallEventHandler extends Handler {

        WeakReference<StyleableAppInstallCardFragment> fragmentRef;

        public InstallEventHandler(StyleableAppInstallCardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private StyleableAppInstallCardFragment getFragment() {
            return fragmentRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            // Maps what back to an event before any check; fromStep throws for a value that is not
            // a step from 0 to 5.
            InstallEvent event = InstallEvent.fromStep(msg.what);

            Logger.i(TAG, "Handling event: " + event.toString());
            // Drops the event when the fragment has been collected, has no activity or has no
            // selected device; currentEvent stays unchanged, so a later message for the same event
            // can still be handled.
            if (getFragment() == null || (getFragment().getActivity() == null) || (getFragment().getSelectedDevice() == null)) {
                Logger.i(TAG, "Ignoring event because view" + " detached:");
                return;
            }

            // Step 0 can never pass this check, so PROMPT_APP_INSTALL never reaches the switch;
            // ERROR (5) is the highest step, so after an error every later message, another ERROR
            // included, is dropped.
            if (event.isAtOrBefore(getFragment().currentEvent)) {
                Logger.i(TAG, "Ignoring unnecessary event message: " + event.toString() + " currentEvent = " + getFragment().currentEvent.toString());
                return;
            }

            // The step being left is kept so the failure metric can name the stage the error
            // interrupted.
            InstallEvent previousEvent = getFragment().currentEvent;
            getFragment().currentEvent = event;

            switch (event) {
                // Shows the view, sends the app store command, logs the app store stage and only
                // then resets the tracker.
                case LAUNCHING_APP_STORE:
                    getFragment().showLaunchingView();
                    getFragment().requestLaunchAppStore();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN, installSession.getTrackingId(), installSession.getSessionId());
                    installSession.reset();
                    break;
                // confirmAppInstall chooses between the phone-side confirm and the 30000 ms timer,
                // then starts polling.
                case CONFIRMING_APP_INSTALL:
                    getFragment().confirmAppInstall();
                    break;
                case WAITING_FOR_APP_INSTALL:
                    // Unlike the launch and success branches, this one logs its stage without
                    // resetting the tracker.
                    getFragment().showWaitingView();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN, installSession.getTrackingId(), installSession.getSessionId());
                    break;
                // Order: view, controller notification, metric with the current ids, then tracker
                // reset.
                case INSTALL_SUCCESSFUL:
                    getFragment().showSuccessView();
                    getFragment().notifyInstallCompleted();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_COMPLETED, installSession.getTrackingId(), installSession.getSessionId());
                    installSession.reset();
                    break;
                // Builds the failure subtitle from UI config with the device type name, shows it,
                // logs the failure against the previous event's metric, then tells the controller.
                // Example: a poll failure while WAITING logs APP_INSTALL_FAILURE with
                // APP_INSTALL_WAITING_SCREEN_SHOWN as the interrupted stage and EXCEEDED_TIMEOUT
                // as the message.
                case ERROR:
                    DeviceInstance deviceInstance = getFragment().getSelectedDevice();
                    // Falls back to an empty name if getSelectedDevice returns null at this point.
                    String deviceTypeName = "";
                    if(deviceInstance != null) {
                        deviceTypeName = deviceInstance.getDeviceType().getDeviceName();
                    }

                    UiConfigManager appConfig = UiConfigManager.getInstance();
                    UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                    Map<String, String> enricherMap = new HashMap<>();

                    enricherMap.put("<screen_device_type>", deviceTypeName);

                    String errorInstallSub = textEnricher.enrichText(appConfig.getCardAppInstallFailureSubTitle(), enricherMap);
                    getFragment().showError(errorInstallSub);
                    // Text placed by sendInstallError, such as COMMAND_FAILED or EXCEEDED_TIMEOUT;
                    // the subtitle shown to the user comes from config instead.
                    String errorMsg = msg.getData().getString(ERROR_MSG_KEY);
                    MetricsAdapter.logStageFailure(MetricsEvent.APP_INSTALL_FAILURE, previousEvent.getMetricsEvent(),
                            installSession.getTrackingId(),
                            installSession.getSessionId(),
                            BelsarioError.newError(errorMsg, "Error installing app"));
                    getFragment().notifyInstallError(errorMsg);
                    break;
                // PROMPT_APP_INSTALL is the only event without a case here.
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Each build method inflates a step layout, fills its header from UiConfigManager through
     * UiConfigTextEnricher with a map from the <screen_device_type> key to the device type name,
     * and wires any buttons back to the fragment. Every build method returns null when the
     * fragment reference has been cleared.
     */
    protected static class AppInstallViewBuilder {

        private WeakReference<StyleableAppInstallCardFragment> fragmentRef;
        private LayoutInflater inflater;
        /**
         * Last value returned by buildView, null included.
         */
        private View currentView;

        /**
         * Lazy caches: an empty string or null counts as not yet loaded, so the lookup repeats
         * until it yields a value.
         */
        private String deviceTypeName = "";
        private String appName = "";
        private Drawable televisionIcon = null;
        private Drawable phoneIcon = null;

        AppInstallViewBuilder(Context context, StyleableAppInstallCardFragment fragment) {
            // The inflater comes from the context given to the constructor, which is the
            // fragment's activity.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Nullable
        private View buildPromptView() {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            // With attachToRoot false, cardContainer only supplies layout parameters; showStepView
            // adds the view itself.
            View view = inflater.inflate(R.layout.vzb_layout_app_install_prompt_install_styleable,
                    fragment.cardContainer, false);

            UiConfigManager appConfig = UiConfigManager.getInstance();

            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            Map<String, String> enricherMap = new HashMap<>();

            // The header and the footer each get their own map, holding the same single entry.
            enricherMap.put("<screen_device_type>", getDeviceTypeName(fragment));

            headerTextView.setText(textEnricher.enrichText(appConfig.getCardAppInstallPromptTitle(), enricherMap));

            StyleableBelsarioTVBundle tvBundle = view.findViewById(R.id.vzb_appInstall_televisionView);
            tvBundle.setTelevisionIcon(getTelevisionIcon(fragment));
            tvBundle.setPhoneIcon(getPhoneIcon(fragment));

            // Find and set footer description
            TextView footerTextView = view.findViewById(R.id.vzb_appInstallPrompt_footerTextView);
            Map<String, String> footerEnricherMap = new HashMap<>();

            footerEnricherMap.put("<screen_device_type>", getDeviceTypeName(fragment));

            footerTextView.setText(textEnricher.enrichText(appConfig.getCardAppInstallPromptSubTitle(), footerEnricherMap));

            Button installButton = view.findViewById(R.id.vzb_appInstallPrompt_installButton);
            // The button label is set straight from config, without the enricher.
            installButton.setText(appConfig.getCardAppInstallPromptConfirmActionLabel());
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener holds the fragment it was built for, as a plain reference, for
                    // as long as the button holds the listener.
                    fragment.launchAppStore();
                }
            });

            return view;
        }


        @Nullable
        private View buildLaunchingView() {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            UiConfigManager appConfig = UiConfigManager.getInstance();
            View view = inflater.inflate(R.layout.vzb_layout_app_install_launching_store_styleable,
                    fragment.cardContainer, false);

            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            Map<String, String> enricherMap = new HashMap<>();

            enricherMap.put("<screen_device_type>", getDeviceTypeName(fragment));

            // The launching view gets a header and the television icon only; this builder attaches
            // no listener to it, so the card waits for the controller's callback.
            headerTextView.setText(textEnricher.enrichText(appConfig.getCardAppInstallLaunchAppStoreTitle(), enricherMap));

            StyleableBelsarioTelevisionView tvView = view.findViewById(R.id.vzb_appInstall_televisionView);
            tvView.setTelevisionIcon(getTelevisionIcon(fragment));

            return view;
        }

        @Nullable
        private View buildConfirmingView() {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            View view = inflater.inflate(R.layout.vzb_layout_app_install_confirming,
                    fragment.cardContainer, false);

            UiConfigManager appConfig = UiConfigManager.getInstance();

            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            Map<String, String> enricherMap = new HashMap<>();

            enricherMap.put("<screen_device_type>", getDeviceTypeName(fragment));

            headerTextView.setText( textEnricher.enrichText(appConfig.getCardAppInstallConfirmationTitle(), enricherMap));

            // Show the instructions that match the device type
            DeviceInstance device = fragment.getSelectedDevice();
            if (device != null) {
                // Samsung smart and Tizen TVs share one instruction group and Fire TV has its own;
                // other device types leave both groups as the layout set them.
                switch (device.getDeviceType()) {
                    case SAMSUNGTV_SMART:
                    case SAMSUNGTV_TIZEN:
                        view.findViewById(R.id.vzb_appInstallConfirming_samsungTVGroup).setVisibility(View.VISIBLE);
                        break;
                    case FIRETV:
                        view.findViewById(R.id.vzb_appInstallConfirming_fireTVGroup).setVisibility(View.VISIBLE);
                        break;
                }
            }

            // Refresh relaunches the app store page on the device; currentEvent stays at
            // CONFIRMING_APP_INSTALL.
            Button refreshButton = view.findViewById(R.id.vzb_appInstallConfirming_refreshButton);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.refreshAppPage();
                }
            });

            return view;
        }

        @Nullable
        private View buildWaitingView() {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            View view = inflater.inflate(R.layout.vzb_layout_app_install_waiting_styleable,
                    fragment.cardContainer, false);

            UiConfigManager appConfig = UiConfigManager.getInstance();

            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            Map<String, String> enricherMap = new HashMap<>();

            enricherMap.put("<screen_device_type>", getDeviceTypeName(fragment));

            headerTextView.setText(textEnricher.enrichText(appConfig.getCardAppInstallWaitingTitle(), enricherMap));

            StyleableBelsarioTelevisionView tvView = view.findViewById(R.id.vzb_appInstall_televisionView);
            tvView.setTelevisionIcon(getTelevisionIcon(fragment));

            DeviceInstance device = fragment.getSelectedDevice();
            if (device != null) {
                // Same device-type choice as the confirming view, using the waiting layout's own
                // group ids.
                switch (device.getDeviceType()) {
                    case SAMSUNGTV_SMART:
                    case SAMSUNGTV_TIZEN:
                        view.findViewById(R.id.vzb_appInstallWaiting_samsungTVGroup).setVisibility(View.VISIBLE);
                        break;
                    case FIRETV:
                        view.findViewById(R.id.vzb_appInstallWaiting_fireTVGroup).setVisibility(View.VISIBLE);
                        break;
                }
            }

            // For LG webOS the not-started text, the retry button and the footer are filled in and
            // made visible; for other types the retry listener is never attached.
            if (device != null && device.getDeviceType().equals(DeviceType.LG_WEBOS)) {
                TextView waitingNotStartedLabel = view.findViewById(R.id.vzb_appInstallWaiting_installNotStartedLabel);
                waitingNotStartedLabel.setText(textEnricher.enrichText(appConfig.getCardAppInstallWaitingInstallNotStartedText(), enricherMap));

                Button retryButton = view.findViewById(R.id.vzb_appInstallWaiting_retryButton);
                retryButton.setText(textEnricher.enrichText(appConfig.getCardAppInstallWaitingRetryActionLabel(), enricherMap));
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.reconfirmInstall();
                    }
                });
                // Only support retry for lg webOS
                view.findViewById(R.id.vzb_appInstallWaiting_footer).setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Nullable
        private View buildSuccessView() {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            UiConfigManager appConfig = UiConfigManager.getInstance();
            View view = inflater.inflate(R.layout.vzb_layout_app_install_success_styleable,
                    fragment.cardContainer, false);

            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            Map<String, String> enricherMap = new HashMap<>();

            enricherMap.put("<screen_device_type>", getDeviceTypeName(fragment));

            // The success view, like the launching view, has only the enriched header and the
            // television icon.
            headerTextView.setText(textEnricher.enrichText(appConfig.getCardAppInstallSuccessTitle(), enricherMap));

            StyleableBelsarioTelevisionView tvView = view.findViewById(R.id.vzb_appInstall_televisionView);
            tvView.setTelevisionIcon(getTelevisionIcon(fragment));

            return view;
        }

        /**
         * Reads the app name from the screen device config for the selected device's type; on any
         * exception it logs and keeps an empty name, so the next call tries again. Returns an
         * empty name while no device is selected.
         */
        private String getAppName(StyleableAppInstallCardFragment fragment) {
            DeviceInstance device = fragment.getSelectedDevice();
            if (TextUtils.isEmpty(appName) && device != null) {
                try {
                    appName = ConfigManager.getInstance().
                            getScreenDeviceConfig(device.getDeviceType().mConfigName).mAppName;
                } catch (Exception e) {
                    Logger.w(TAG, e.getLocalizedMessage());
                    appName = "";
                }
            }

            return appName;
        }

        /**
         * Cached after the first non-empty name; returns an empty name while no device is
         * selected.
         */
        private String getDeviceTypeName(StyleableAppInstallCardFragment fragment) {
            DeviceInstance device = fragment.getSelectedDevice();

            if (TextUtils.isEmpty(deviceTypeName) && device != null) {
                deviceTypeName = device.getDeviceType().getDeviceName();
            }

            return deviceTypeName;
        }

        /**
         * Computed once per builder when an activity exists; without one, the cached value,
         * possibly null, is returned.
         */
        private Drawable getTelevisionIcon(StyleableAppInstallCardFragment fragment) {
            FragmentActivity activity = fragment.getActivity();
            if (televisionIcon == null && activity != null) {
                String appName = getAppName(fragment);
                // When the configured app name is "Belsario", the bundled icon is used. Any other
                // name, or an empty one, uses the icon from the theme attribute vzb_appIcon.
                if (!appName.isEmpty() && appName.equalsIgnoreCase("Belsario")) {
                    televisionIcon = ContextCompat.getDrawable(activity, R.drawable.vzb_ic_vga);
                }
                else {
                    // set resId to custom icon defined in developer theme
                    televisionIcon = UiUtils.resolveDrawableFromAttr(activity, R.attr.vzb_appIcon);
                }
            }

            return televisionIcon;
        }

        /**
         * Cached after the first non-null result, resolved against the activity current at that
         * first call.
         */
        private Drawable getPhoneIcon(StyleableAppInstallCardFragment fragment) {
            if (phoneIcon == null) {
                // The phone icon comes from the same theme attribute as the non-Belsario television
                // icon.
                phoneIcon = UiUtils.resolveDrawableFromAttr(fragment.getActivity(), R.attr.vzb_appIcon);
            }

            return phoneIcon;
        }

        /**
         * Stores the result in currentView and returns it, null when the fragment is gone; ERROR's
         * step 5 or any other value outside 0 to 4 throws NoSuchElementException.
         */
        @Nullable
        View buildView(@AppInstallView int type) {
            switch (type) {
                case PROMPT_STEP:
                    currentView = buildPromptView();
                    break;
                case LAUNCHING_STEP:
                    currentView = buildLaunchingView();
                    break;
                case CONFIRMING_STEP:
                    currentView = buildConfirmingView();
                    break;
                case WAITING_STEP:
                    currentView = buildWaitingView();
                    break;
                case SUCCESS_STEP:
                    currentView = buildSuccessView();
                    break;
                default:
                    throw new NoSuchElementException("Use an AppInstallView IntDef");
            }
            return currentView;
        }
    }

    /**
     * Holds the fragment weakly, so a late controller response does not keep it alive; both
     * methods do nothing here, and every subclass overrides both.
     */
    private static class InstallCallback implements ICommandCallback<Boolean> {

        final WeakReference<StyleableAppInstallCardFragment> fragmentRef;

        private InstallCallback(StyleableAppInstallCardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(Boolean isSuccess) {

        }

        @Override
        public void onFailure(BelsarioError error) {

        }
    }

    /**
     * A true result posts CONFIRMING_APP_INSTALL after 2000 ms; a false result or a failure posts
     * an ERROR with COMMAND_FAILED.
     */
    private static class LaunchAppStoreCallback extends InstallCallback {

        private LaunchAppStoreCallback(StyleableAppInstallCardFragment fragment) {
            super(fragment);
        }

        @Override
        public final void onSuccess(Boolean isSuccess) {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) { return; }

            if (isSuccess) {
                Logger.v(TAG, "Launch app store onSuccess");
                // The confirm step waits 2000 ms in the queue; if the card is destroyed first,
                // removePendingMessages removes it.
                fragment.sendInstallEventDelayed(InstallEvent.CONFIRMING_APP_INSTALL, 2000);
            } else {
                Logger.w(TAG, "Launch app store onSuccess = false");
                fragment.sendInstallError("COMMAND_FAILED");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) { return; }

            Logger.w(TAG, "Launch app store onFailure");
            fragment.sendInstallError("COMMAND_FAILED");
        }
    }

    /**
     * Used only for the confirming view's refresh; neither outcome posts an install event.
     */
    private static class RefreshPageCallback extends InstallCallback {

        private RefreshPageCallback(StyleableAppInstallCardFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean isSuccess) {
            Logger.v(TAG, "Refreshed on screen app page!");
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) { return; }

            Logger.v(TAG, "Failed to refresh on screen app page!");
            // A refresh failure only shows an error. The install state does not move.
            fragment.showError("Failed to refresh app page. Please try again later");
        }
    }

    /**
     * A true result posts WAITING_FOR_APP_INSTALL at once, with no 30000 ms timer; a false result
     * or a failure posts an ERROR with COMMAND_FAILED.
     */
    private static class ConfirmInstallCallback extends InstallCallback {

        private ConfirmInstallCallback(StyleableAppInstallCardFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean isSuccess) {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) { return; }

            if (isSuccess) {
                fragment.sendInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL);
            } else {
                Logger.w(TAG, "mAppConfirmInstallCallback onFailure");
                fragment.sendInstallError("COMMAND_FAILED");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) { return; }

            Logger.w(TAG, "mAppConfirmInstallCallback onFailure");
            fragment.sendInstallError("COMMAND_FAILED");
        }
    }

    /**
     * The only callback that can lead to INSTALL_SUCCESSFUL; both a false result and a failure are
     * reported as EXCEEDED_TIMEOUT.
     */
    private static class InstallPollingCallback extends InstallCallback {

        private InstallPollingCallback(StyleableAppInstallCardFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean isSuccess) {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) { return; }

            if (isSuccess) {
                Logger.v(TAG, "App install polling success!");
                fragment.sendInstallEvent(InstallEvent.INSTALL_SUCCESSFUL);
            } else {
                Logger.w(TAG, "mAppInstallPollingCallback onFailure");
                fragment.sendInstallError("EXCEEDED_TIMEOUT");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragment fragment = fragmentRef.get();
            if (fragment == null) { return; }

            Logger.w(TAG, "mAppInstallPollingCallback onFailure");
            fragment.sendInstallError("EXCEEDED_TIMEOUT");
        }
    }
}
