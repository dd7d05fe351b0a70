/*
 * Runs a step-by-step flow that gets an app installed on a selected TV-type device and shows one
 * card screen for each step. Steps are InstallEvent values posted as Handler messages, with the
 * step number as the message's what. InstallEventHandler applies only events that move past
 * currentEvent: it swaps the screen through CardViewFactory and sends device commands. Device
 * command callbacks hold the fragment weakly and feed the next step back through sendInstallEvent,
 * sendInstallEventDelayed or sendError. The static appInstallSession supplies the tracking ids for
 * most metrics logs, and the card controller is told about success or error.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.NoSuchElementException;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.InstallTracker;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.StyleableBelsarioTVBundle;
import tv.belsario.ui.presentations.views.StyleableBelsarioTelevisionView;
import tv.belsario.ui.presentations.views.digitalRemotes.KeycodeSender;
import tv.belsario.ui.presentations.views.digitalRemotes.KeycodeSenderFactory;
import tv.belsario.ui.presentations.views.digitalRemotes.KeypadRemoteView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Steps change only through eventHandler, which writes currentEvent. onViewCreated shows a screen
 * directly but sets currentEvent only from saved state.
 */
public class StyleableAppInstallCardFragmentV2 extends BaseFragment<AppInstallCardContract.Controller> implements AppInstallCardContract.View {

    private static final String TAG = "StyleableAppInstallCardFragmentV2";

    // constants

    private static final String ERROR_MSG_KEY = "ERROR_MSG";
    /**
     * Bundle key under which onSaveInstanceState stores currentEvent's step number and
     * onViewCreated reads it back, with 0 (PROMPT_APP_INSTALL) when it is absent.
     */
    private static final String CURRENT_STEP_KEY = "current_step";
    // delay in milliseconds before moving to the waiting-for-install step
    private static final int WAIT_TIMEOUT_MS = 30000;

    // Different views for showing the user different stages of install
    private static final String REQUEST_PERMISSION_VIEW = "RequestPermission";
    private static final String LAUNCH_APP_STORE_VIEW = "LaunchAppStore";
    private static final String CONFIRM_INSTALL_VIEW = "ConfirmInstall";
    private static final String WAIT_FOR_INSTALL_VIEW = "WaitForInstall";
    private static final String CONFIRM_INSTALL_REMOTE_VIEW = "ConfirmInstallWithDigitalRemote";
    private static final String INSTALL_SUCCESSFUL_VIEW = "InstallSuccessful";

    // internal state
    protected static InstallTracker appInstallSession;
    protected ViewGroup rootView;
    protected View currentView;
    /**
     * Last applied step. The handler drops any event whose step is not greater than this one, so
     * the flow only moves forward. For example, at WAITING_FOR_APP_INSTALL (3) a delayed WAITING
     * (3) is ignored, while INSTALL_SUCCESSFUL (4) or ERROR (5) is applied.
     */
    protected InstallEvent currentEvent = InstallEvent.PROMPT_APP_INSTALL;
    /**
     * Rebuilt in each onCreateView, so its cached device name and icons last only as long as the
     * current view hierarchy.
     */
    protected CardViewFactory viewFactory;
    /**
     * Created once in onCreate. The fragment is retained, so the same handler and its queued
     * messages survive configuration changes until onDestroy clears them.
     */
    protected InstallEventHandler eventHandler;
    /**
     * Chosen once from the device selected when onCreate runs, then handed to the keypad remote
     * views on the Roku confirm and waiting screens.
     */
    protected KeycodeSender keypadSender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retain this fragment across configuration changes
        setRetainInstance(true);

        //Create an event handler
        eventHandler = new InstallEventHandler(this);
        keypadSender = KeycodeSenderFactory.create(getSelectedDevice());

        //Create an install session
        appInstallSession = new InstallTracker();
        // Each onCreate replaces the static session, so any instance that reads appInstallSession
        // afterwards gets this session's ids.
        appInstallSession.start();
        appInstallSession.reset();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vzb_fragment_styleable_app_install, container, false);
        rootView = v.findViewById(R.id.vzb_appInstall_rootView);
        // The factory takes its layout inflater from the activity and is rebuilt with every new
        // view hierarchy, because rootView changes each time.
        viewFactory = new CardViewFactory(getActivity(), this);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Restore internal state
        int currentEventStep = 0;
        // Without saved state the step stays 0, which is PROMPT_APP_INSTALL. A stored step outside
        // 0 to 5 would make fromStep throw.
        if (savedInstanceState != null) {
            currentEventStep = savedInstanceState.getInt(CURRENT_STEP_KEY, 0);
        }
        // The local variable of the same name declared below shadows this field. The switch reads
        // the controller's stage, while the field keeps the restored step.
        currentEvent = InstallEvent.fromStep(currentEventStep);

        //Fire initial event according to shared state, falling back to the restored step
        int eventStep = currentEventStep;
        // The controller's stage wins over the restored step. For example, restored step 1 with
        // controller stage 3 shows the waiting screen while the field still holds
        // LAUNCHING_APP_STORE, so a later WAITING message would still be applied.
        if (getCardController() != null) {
            eventStep = getCardController().getInitialInstallStage();
        }
        InstallEvent currentEvent = InstallEvent.fromStep(eventStep);
        switch (currentEvent) {
            case PROMPT_APP_INSTALL:
                showRequestPermission();
                MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CARD_SHOWN, 0L, 0L);
                break;
            case LAUNCHING_APP_STORE:
                // The screen is shown here and the event also goes through the handler, so the
                // app store command is sent too. The handler drops it when currentEvent is already
                // at or past LAUNCHING_APP_STORE.
                showLaunchAppStore();
                sendInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
                break;
            case CONFIRMING_APP_INSTALL:
                // These cases only restore a screen. No device command or install polling is
                // started from here.
                showConfirmInstall();
                break;
            case WAITING_FOR_APP_INSTALL:
                showWaitForInstall();
                break;
            case INSTALL_SUCCESSFUL:
                showInstallSuccessful();
                break;
            case ERROR:
                // An error stage closes the card instead of showing a screen.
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
        //Send an analytics event if user did not get beyond waiting for the install
        if (currentEvent.isAtOrBefore(InstallEvent.WAITING_FOR_APP_INSTALL)) {
            //Here the user went out of the flow
            Logger.v(TAG, "Clearing selected device, current state = " + currentEvent.toString());

            // Only steps 0 to 3 count as a cancel, because success and error were already logged
            // by the handler. The reason passed is always the label DISMISS_BUTTON, whatever ended
            // the fragment.
            MetricsAdapter.logStageCancelled(MetricsEvent.APP_INSTALL_CANCELLED, currentEvent.getMetricsEvent(),
                    appInstallSession.getTrackingId(), appInstallSession.getSessionId(), "DISMISS_BUTTON");

            //Stop the session
            appInstallSession.reset();
        }

        //Clear all previous messages
        removePendingMessages();

        // The removePendingMessages call above drops queued steps, such as a 30-second delayed
        // WAITING_FOR_APP_INSTALL, before the fragment is torn down.
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the field value, which can differ from the screen shown when the controller
        // supplied the stage in onViewCreated.
        super.onSaveInstanceState(outState);

        //Persist the internal state
        outState.putInt(CURRENT_STEP_KEY, currentEvent.getStep());
    }
    // Display the various flows of Install App Flow

    private void confirmAppInstall()
    {
        // Tell the Device to confirm App install.
        DeviceInstance selectedDevice = getSelectedDevice();

        // Runs when the handler applies CONFIRMING_APP_INSTALL. Without a device or controller it
        // returns before any command, screen change or polling, so the launching screen stays up.
        if (selectedDevice == null || selectedDevice.mDeviceController == null) {
            Logger.w(TAG, "Confirming app install sanity failed with selectedDevice = " +
                    selectedDevice);
            return;
        }

        Logger.v(TAG, "Confirming app install for the device with type = " + selectedDevice.getDeviceType());

        // There are three paths. Roku confirms by command and starts waiting and polling only
        // after that command succeeds. A controller that canConfirmAppInstall sends the command
        // and moves to waiting as soon as it succeeds. Any other device shows the confirm screen
        // and moves to waiting after 30 seconds.
        if (selectedDevice.getDeviceType() == DeviceType.ROKU) {
            // For Roku, send "Select" and show the keypad remote on success
            ICommandCallback<Boolean> mAppConfirmInstallCallback = new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean bSuccess) {
                    if (bSuccess) {
                        Logger.v(TAG, "Confirming app install - sending 'select' command to Roku is successful - showing keypad for easy input");
                        // Roku gets the keypad screen instead of the plain confirm screen, so keys
                        // can be sent to the device from the phone.
                        showConfirmInstallWithRemote();
                        MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, appInstallSession.getTrackingId(), appInstallSession.getSessionId());
                        appInstallSession.reset();
                        // Start waiting for the install state change
                        sendInstallEventDelayed(InstallEvent.WAITING_FOR_APP_INSTALL, WAIT_TIMEOUT_MS);
                        // Start polling for app install completion
                        startInstallPolling();
                    } else {
                        Logger.w(TAG, "mAppConfirmInstallCallback onFailure");
                        sendError("COMMAND_FAILED");
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(TAG, "Confirming app install - failed sending 'select' command to Roku");
                    sendError("COMMAND_FAILED");
                }
            };
            // The return below skips the shared startInstallPolling call. This path makes that
            // call inside the callback instead, so polling starts only after a successful Select.
            selectedDevice.mDeviceController.confirmAppInstall(mAppConfirmInstallCallback);
            return;
        } else if (selectedDevice.mDeviceController.canConfirmAppInstall()) {
            // ConfirmInstallCallback posts WAITING_FOR_APP_INSTALL right away on success, so this
            // path has no 30-second delay.
            sendConfirmInstallCommand();
        } else {

            // Show user UI indicating user should confirm the install on the tv
            showConfirmInstall();
            MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, appInstallSession.getTrackingId(), appInstallSession.getSessionId());

            // The delayed WAITING step posted after this reset can lose the race. If polling
            // reports success within 30 seconds, currentEvent reaches INSTALL_SUCCESSFUL (4) first
            // and the handler drops the WAITING (3) message.
            appInstallSession.reset();

            // Start waiting for the next event after some time
            sendInstallEventDelayed(InstallEvent.WAITING_FOR_APP_INSTALL, WAIT_TIMEOUT_MS);
        }
        // Start polling for app install completion - this will send the event to move to the
        // next step
        startInstallPolling();
    }
    /**
     * Posts the step number as what and leaves it to the handler whether to apply it. Nothing is
     * posted while isDetached() is true. The handler repeats its own liveness checks because a
     * message can be queued before that changes.
     */
    private void sendInstallEvent(InstallEvent event)
    {
        if(isDetached())
        {
            Logger.i(TAG, "skipping handleInstallEvent(): event = " + event.name());

            return;
        }

        Logger.i(TAG, "handleInstallEvent(): event = " + event.toString());

        eventHandler.sendEmptyMessage(event.getStep());
    }

    /**
     * Same as sendInstallEvent, but delivered after delay milliseconds. Callers use 2000 after the
     * store opens and WAIT_TIMEOUT_MS (30000) after confirming.
     */
    private void sendInstallEventDelayed(InstallEvent event , int delay)
    {
        if(isDetached())
        {
            Logger.i(TAG, "skipping handleInstallEvent(): event = " + event.name());

            return;
        }

        Logger.i(TAG, "handleInstallEvent(): event = " + event.toString() + " delay: " + delay);

        eventHandler.sendEmptyMessageDelayed(event.getStep() , delay);
    }

    /**
     * Errors travel as an ERROR (5) message whose Bundle carries the reason under ERROR_MSG_KEY,
     * for example COMMAND_FAILED or EXCEEDED_TIMEOUT. ERROR has the highest step, so it is applied
     * from any step except ERROR itself.
     */
    private void sendError(String error)
    {
        if(isDetached())
        {
            Logger.i(TAG, "skipping handleInstallEvent(): event = " + InstallEvent.ERROR.name());

            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(ERROR_MSG_KEY, error);

        Message message = new Message();
        message.what = InstallEvent.ERROR.getStep();
        message.setData(bundle);

        eventHandler.sendMessage(message);
    }

    /**
     * Every message this fragment posts uses a step number as what, so removing each of the six
     * steps clears all of them from the queue, delayed ones included.
     */
    private void removePendingMessages()
    {
        for (InstallEvent event : InstallEvent.values()) {
            eventHandler.removeMessages(event.getStep());
        }
    }

    /**
     * Limits showCardView and createViewForKey arguments to the six screen keys at compile time
     * only.
     */
    @StringDef({REQUEST_PERMISSION_VIEW, LAUNCH_APP_STORE_VIEW, CONFIRM_INSTALL_VIEW, WAIT_FOR_INSTALL_VIEW,
            CONFIRM_INSTALL_REMOTE_VIEW, INSTALL_SUCCESSFUL_VIEW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CardView {}


    /**
     * Clears the container first. If the factory returns null because its weak fragment reference
     * is gone, the card is left empty and currentView keeps the previous view.
     */
    private void showCardView(@CardView String cardView) {
        rootView.removeAllViews();
        View v = viewFactory.createViewForKey(cardView);
        if (v != null) {
            currentView = v;
            rootView.addView(v);
        }
    }

    private void showRequestPermission() {
        showCardView(REQUEST_PERMISSION_VIEW);
    }

    private void showLaunchAppStore() {
        showCardView(LAUNCH_APP_STORE_VIEW);
    }

    private void showConfirmInstall() {
        showCardView(CONFIRM_INSTALL_VIEW);
    }

    private void showConfirmInstallWithRemote() {
        showCardView(CONFIRM_INSTALL_REMOTE_VIEW);
    }

    private void showWaitForInstall() {
        showCardView(WAIT_FOR_INSTALL_VIEW);
    }

    private void showInstallSuccessful() {
        showCardView(INSTALL_SUCCESSFUL_VIEW);
    }

    /*
            Layout OnClickListener
     */

    private void onInstallClicked() {
        // Bound to the install button on the prompt screen. The handler applies it only while
        // currentEvent is still PROMPT_APP_INSTALL, so repeated taps open the store once.
        sendInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
    }

    private void onRefreshClicked() {
        // Bound to the refresh button on the confirm screen. It only reissues the store launch and
        // does not change currentEvent.
        refreshOnScreenAppPage();
    }

    private void onRetryClicked() {
        // Bound to the retry button on the LG webOS waiting screen. It resends the confirm command
        // without changing the step.
        reconfirmScreenAppInstall();
    }

    /*
            Handling events
     */
    private void sendLaunchAppStoreCommand() {
        // Called by the handler when LAUNCHING_APP_STORE is applied. LaunchAppStoreCallback then
        // posts CONFIRMING_APP_INSTALL two seconds after success, or an error otherwise. With no
        // device or controller nothing is sent and the launching screen stays up.
        DeviceInstance selectedDevice = getSelectedDevice();

        if (selectedDevice == null || selectedDevice.mDeviceController == null) {
            return;
        }

        // Open the app page on the device
        selectedDevice.mDeviceController.launchAppStore(new LaunchAppStoreCallback(this));
    }

    private void sendConfirmInstallCommand() {
        // Used only by confirmAppInstall for controllers that canConfirmAppInstall.
        // ConfirmInstallCallback moves the flow to WAITING_FOR_APP_INSTALL on success.
        DeviceInstance selectedDevice = getSelectedDevice();

        if (selectedDevice == null || selectedDevice.mDeviceController == null) {
            return;
        }

        // Send "Select" to the device to confirm the install
        selectedDevice.mDeviceController.confirmAppInstall(new ConfirmInstallCallback(this));
    }

    private void startInstallPolling() {
        // InstallPollingCallback turns a true reply into INSTALL_SUCCESSFUL and a false reply or
        // failure into an EXCEEDED_TIMEOUT error. This one call therefore decides the final step
        // of the flow.
        DeviceInstance selectedDevice = getSelectedDevice();

        if (selectedDevice == null || selectedDevice.mDeviceController == null) {
            return;
        }

        // Check on the device whether the app got installed
        selectedDevice.mDeviceController.pollAppInstalled(new InstallPollingCallback(this));
    }

    private void notifyInstallSuccessful() {
        // Reports success with the device selected when the INSTALL_SUCCESSFUL step is handled.
        // With no controller attached nothing is reported.
        AppInstallCardContract.Controller listener = getCardController();

        if (listener != null) {
            listener.installationDidComplete(true, getSelectedDevice());
        }
    }

    private void stopInstallWithError(String error) {
        Logger.w(TAG, "App install stopped due to error");
        // Forwards the same reason string that the handler logged to metrics for this error.
        AppInstallCardContract.Controller listener = getCardController();

        if (listener != null) {
            listener.installationDidFailWithError(error);
        }
    }

    // Reopens the app page on the screen device
    private void refreshOnScreenAppPage()
    {
        // Unlike sendLaunchAppStoreCommand, its callback never advances the step. Only a failure
        // is surfaced, and it is shown directly rather than through the ERROR event.
        DeviceInstance selectedDevice = getSelectedDevice();

        if (selectedDevice == null || selectedDevice.mDeviceController == null) {
            return;
        }

        Logger.v(TAG, "Refreshing on screen app page...");

        selectedDevice.mDeviceController.launchAppStore(new RefreshAppPageCallback(this));
    }

    // Sends "Select" to the screen device again to reconfirm the app install
    private void reconfirmScreenAppInstall()
    {
        // Results are only logged. The flow still advances only through the polling started when
        // the confirm step ran.
        DeviceInstance selectedDevice = getSelectedDevice();

        if (selectedDevice == null || selectedDevice.mDeviceController == null) {
            return;
        }

        Logger.v(TAG, "Reconfirming screen app install ...");

        selectedDevice.mDeviceController.confirmAppInstall(new ICommandCallback<Boolean>() {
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
     * Builds one screen per key and fills header texts from UiConfigManager, replacing
     * <screen_device_type> with the selected device's name. It holds the fragment weakly, so every
     * create method returns null once the fragment is collected. It caches the device name, app
     * name and icons for its own lifetime.
     */
    protected static class CardViewFactory {

        private WeakReference<StyleableAppInstallCardFragmentV2> fragmentRef;

        private LayoutInflater inflater;

        private View currentView;

        /**
         * An empty string or null means not yet resolved. The getters retry on each call until a
         * non-empty or non-null value is stored, and after that they never refresh it, even if the
         * selected device changes.
         */
        private String cachedDeviceType = "";
        private String cachedAppName = "";
        private Drawable cachedAppIcon = null;
        private Drawable cachedFallbackIcon = null;

        /**
         * Takes the inflater from the given context's layout inflater service and does not keep
         * the context.
         */
        CardViewFactory(Context context, StyleableAppInstallCardFragmentV2 fragment) {
            inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Nullable
        private View createInstallPromptView() {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            // Inflated against rootView for layout params but not attached. showCardView attaches
            // it.
            View promptView = inflater.inflate(R.layout.vzb_layout_app_install_prompt_install_styleable, fragment.rootView, false);

            // grab the refs to various views
            final UiConfigManager uiConfig = UiConfigManager.getInstance();
            TextView headerTextView = promptView.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> textMap = new HashMap<>();
            // Header and footer use separate maps that hold the same single placeholder value.
            textMap.put("<screen_device_type>", getDeviceTypeName(fragment));
            headerTextView.setText(textEnricher.enrichText(uiConfig.getCardAppInstallPromptTitle(), textMap));

            StyleableBelsarioTVBundle televisionBundle = promptView.findViewById(R.id.vzb_appInstall_televisionView);
            // The TV side shows the app icon and the phone side shows the vzb_appIcon attribute
            // icon. These are the same drawable unless the app name is Belsario.
            televisionBundle.setTelevisionIcon(getAppIcon(fragment));
            televisionBundle.setPhoneIcon(getFallbackIcon(fragment));

            TextView installTextView = promptView.findViewById(R.id.vzb_appInstallPrompt_footerTextView);
            HashMap<String, String> textMapInstall = new HashMap<>();
            textMapInstall.put("<screen_device_type>", getDeviceTypeName(fragment));
            installTextView.setText(textEnricher.enrichText(uiConfig.getCardAppInstallPromptSubTitle(), textMapInstall));

            Button installBtn = promptView.findViewById(R.id.vzb_appInstallPrompt_installButton);
            installBtn.setText(uiConfig.getCardAppInstallPromptConfirmActionLabel());
            installBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onInstallClicked();
                }
            });

            return promptView;
        }
        @Nullable
        private View createLaunchingStoreView() {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            // Uses the single television view rather than the prompt screen's TV-and-phone bundle,
            // and has no button. The flow leaves this screen only through LaunchAppStoreCallback.
            View launchingStoreView = inflater.inflate(R.layout.vzb_layout_app_install_launching_store_styleable, fragment.rootView, false);

            final UiConfigManager uiConfig = UiConfigManager.getInstance();
            TextView headerTextView = launchingStoreView.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> textMap = new HashMap<>();
            textMap.put("<screen_device_type>", getDeviceTypeName(fragment));
            headerTextView.setText(textEnricher.enrichText(uiConfig.getCardAppInstallLaunchAppStoreTitle(), textMap));

            StyleableBelsarioTelevisionView televisionView = launchingStoreView.findViewById(R.id.vzb_appInstall_televisionView);
            televisionView.setTelevisionIcon(getAppIcon(fragment));

            return launchingStoreView;
        }

        @Nullable
        private View createConfirmingView() {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            View confirmingView = inflater.inflate(R.layout.vzb_layout_app_install_confirming, fragment.rootView, false);

            final UiConfigManager uiConfig = UiConfigManager.getInstance();
            TextView headerTextView = confirmingView.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> textMap = new HashMap<>();
            textMap.put("<screen_device_type>", getDeviceTypeName(fragment));
            headerTextView.setText(textEnricher.enrichText(uiConfig.getCardAppInstallConfirmationTitle(), textMap));

            // Only FIRETV and SAMSUNGTV_TIZEN have device-specific groups. For other types, or
            // when no device is selected, every group keeps the visibility set in the layout.
            DeviceInstance selectedDevice = fragment.getSelectedDevice();
            if (selectedDevice != null) {
                switch (selectedDevice.getDeviceType()) {
                    case FIRETV:
                        View fireTVGroup = confirmingView.findViewById(R.id.vzb_appInstallConfirming_fireTVGroup);
                        fireTVGroup.setVisibility(View.VISIBLE);
                        break;
                    case SAMSUNGTV_TIZEN:
                        View samsungTVGroup = confirmingView.findViewById(R.id.vzb_appInstallConfirming_samsungTVGroup);
                        samsungTVGroup.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            Button refreshBtn = confirmingView.findViewById(R.id.vzb_appInstallConfirming_refreshButton);

            refreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onRefreshClicked();
                }
            });

            return confirmingView;
        }

        @Nullable
        private View createRemoteConfirmView() {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            // Shown only on the Roku path after the Select command succeeded. The keypad reuses
            // the fragment's keycode sender.
            View container = inflater.inflate(R.layout.vzb_layout_app_install_confirming_digital_remote_styleable, fragment.rootView, false);

            final UiConfigManager uiConfig = UiConfigManager.getInstance();
            TextView headerTextView = container.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> textMap = new HashMap<>();
            textMap.put("<screen_device_type>", getDeviceTypeName(fragment));
            headerTextView.setText(textEnricher.enrichText(uiConfig.getCardAppInstallConfirmationKeypadTitle(), textMap));

            KeypadRemoteView keypadRemoteView = container.findViewById(R.id.vzb_appInstallConfirming_keypadRemoteView);
            keypadRemoteView.setKeycodeSender(fragment.keypadSender);

            return container;
        }

        @Nullable
        private View createWaitingView() {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            View waitingView = inflater.inflate(R.layout.vzb_layout_app_install_waiting_styleable, fragment.rootView, false);

            // Looks up every optional part first, then the device type decides which are visible.
            // Roku gets the keypad instead of the TV image. LG webOS gets the TV image plus a
            // retry footer. All others get the TV image and, for Fire TV or Samsung Tizen, their
            // own group.
            KeypadRemoteView keypadRemoteView = waitingView.findViewById(R.id.vzb_appInstallWaiting_keypadRemoteView);
            View keypadContainer = waitingView.findViewById(R.id.vzb_appInstallWaiting_keypadRemoteView_container);
            StyleableBelsarioTelevisionView telivisionView = waitingView.findViewById(R.id.vzb_appInstall_televisionView);
            View fireTVGroup = waitingView.findViewById(R.id.vzb_appInstallWaiting_fireTVGroup);
            View samsungTVGroup = waitingView.findViewById(R.id.vzb_appInstallWaiting_samsungTVGroup);
            View footerView = waitingView.findViewById(R.id.vzb_appInstallWaiting_footer);

            final UiConfigManager uiConfig = UiConfigManager.getInstance();
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> textMap = new HashMap<>();
            textMap.put("<screen_device_type>", getDeviceTypeName(fragment));
            String headerText = textEnricher.enrichText(uiConfig.getCardAppInstallWaitingTitle(), textMap);
            TextView headerTextView = waitingView.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(headerText);

            DeviceInstance selectedDevice = fragment.getSelectedDevice();
            if (selectedDevice != null && DeviceType.ROKU == selectedDevice.getDeviceType()) {
                //Disable appropriate views

                telivisionView.setVisibility(View.GONE);
                fireTVGroup.setVisibility(View.GONE);
                samsungTVGroup.setVisibility(View.GONE);

                keypadRemoteView.setKeycodeSender(fragment.keypadSender);
                keypadContainer.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.GONE);
            } else if(selectedDevice != null && DeviceType.LG_WEBOS == selectedDevice.getDeviceType())
            {
                telivisionView.setVisibility(View.VISIBLE);
                telivisionView.setTelevisionIcon(getAppIcon(fragment));
                fireTVGroup.setVisibility(View.GONE);
                samsungTVGroup.setVisibility(View.GONE);

                TextView notStartedView = waitingView.findViewById(R.id.vzb_appInstallWaiting_installNotStartedLabel);
                // The not-started label and the retry button fill the same placeholder map as the
                // header.
                notStartedView.setText(textEnricher.enrichText(uiConfig.getCardAppInstallWaitingInstallNotStartedText() , textMap));

                Button retryBtn = waitingView.findViewById(R.id.vzb_appInstallWaiting_retryButton);
                retryBtn.setText(textEnricher.enrichText(uiConfig.getCardAppInstallWaitingRetryActionLabel() , textMap));
                retryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onRetryClicked();
                    }
                });
                footerView.setVisibility(View.VISIBLE);
            }else {
                telivisionView.setVisibility(View.VISIBLE);
                telivisionView.setTelevisionIcon(getAppIcon(fragment));

                if (selectedDevice != null) {
                    switch (selectedDevice.getDeviceType()) {
                        case FIRETV:
                            fireTVGroup.setVisibility(View.VISIBLE);
                            break;
                        case SAMSUNGTV_TIZEN:
                            samsungTVGroup.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
                footerView.setVisibility(View.GONE);
            }


            return waitingView;
        }

        @Nullable
        private View createSuccessView() {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            // Last screen of the flow, with no buttons. The controller is notified separately by
            // notifyInstallSuccessful.
            View successView = inflater.inflate(R.layout.vzb_layout_app_install_success_styleable, fragment.rootView, false);

            final UiConfigManager uiConfig = UiConfigManager.getInstance();
            TextView headerTextView = successView.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> textMap = new HashMap<>();
            textMap.put("<screen_device_type>", getDeviceTypeName(fragment));
            headerTextView.setText(textEnricher.enrichText(uiConfig.getCardAppInstallSuccessTitle(), textMap));

            StyleableBelsarioTelevisionView televisionView = successView.findViewById(R.id.vzb_appInstall_televisionView);
            televisionView.setTelevisionIcon(getAppIcon(fragment));

            return successView;
        }

        private String getAppName(StyleableAppInstallCardFragmentV2 fragment)
        {
            // Looks the name up in the screen device config keyed by the device type's config
            // name. Any exception is logged and leaves the cache empty, so the next call tries
            // again.
            DeviceInstance selectedDevice = fragment.getSelectedDevice();

            if (TextUtils.isEmpty(cachedAppName) && selectedDevice != null) {
                //App name
                try {
                    cachedAppName = ConfigManager.getInstance().getScreenDeviceConfig(selectedDevice.getDeviceType().mConfigName).mAppName;
                } catch (Exception e) {
                    Logger.e(TAG, "Exception while fetching app name from config", e);
                    cachedAppName = "";
                }
            }

            return cachedAppName;
        }

        /**
         * Returns an empty string while no device is selected, so the placeholder value is then
         * empty.
         */
        private String getDeviceTypeName(StyleableAppInstallCardFragmentV2 fragment) {
            DeviceInstance selectedDevice = fragment.getSelectedDevice();

            if (TextUtils.isEmpty(cachedDeviceType) && selectedDevice != null) {
                //Device name
                cachedDeviceType = selectedDevice.getDeviceType().getDeviceName();
            }
            return cachedDeviceType;
        }

        /**
         * Returns null without caching when there is no activity. The name check ignores case, so
         * Belsario or BELSARIO picks vzb_ic_vga, and any other name, including an empty one, uses
         * the vzb_appIcon theme attribute. A null drawable is resolved again on the next call.
         */
        private Drawable getAppIcon(StyleableAppInstallCardFragmentV2 fragment) {
            if (cachedAppIcon == null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity == null) {
                    return null;
                }
                String appName = getAppName(fragment);
                Drawable appIcon;
                if(!appName.isEmpty() && appName.equalsIgnoreCase("Belsario")){
                    appIcon =  ContextCompat.getDrawable(activity,R.drawable.vzb_ic_vga);
                }else{
                    appIcon = UiUtils.resolveDrawableFromAttr(activity,R.attr.vzb_appIcon);
                }
                cachedAppIcon = appIcon;
            }

            return cachedAppIcon;
        }

        /**
         * Always the vzb_appIcon theme attribute, whatever the app name, and used for the phone
         * icon on the prompt screen.
         */
        private Drawable getFallbackIcon(StyleableAppInstallCardFragmentV2 fragment)
        {
            if(cachedFallbackIcon == null)
            {
                cachedFallbackIcon = UiUtils.resolveDrawableFromAttr(fragment.getActivity() , R.attr.vzb_appIcon);
            }

            return cachedFallbackIcon;
        }

        /**
         * Records the built view in currentView and returns it, or null when the fragment is gone.
         * A key outside the six constants throws NoSuchElementException at run time.
         */
        @Nullable
        View createViewForKey(@CardView String key) {
            switch (key) {
                case REQUEST_PERMISSION_VIEW:
                    currentView = createInstallPromptView();
                    break;
                case LAUNCH_APP_STORE_VIEW:
                    currentView = createLaunchingStoreView();
                    break;
                case CONFIRM_INSTALL_VIEW:
                    currentView = createConfirmingView();
                    break;
                case CONFIRM_INSTALL_REMOTE_VIEW:
                    currentView = createRemoteConfirmView();
                    break;
                case WAIT_FOR_INSTALL_VIEW:
                    currentView = createWaitingView();
                    break;
                case INSTALL_SUCCESSFUL_VIEW:
                    currentView = createSuccessView();
                    break;
                default:
                    throw new NoSuchElementException("Use an AppInstallView IntDef");
            }

            return currentView;
        }
    }

    /**
     * Steps in flow order. The integer step is both the Handler message what and the saved-state
     * value, and its order decides which events the handler drops. Each step also carries the
     * metrics event used when an error is logged from that step.
     */
    enum InstallEvent {

        PROMPT_APP_INSTALL(0, MetricsEvent.APP_INSTALL_CARD_SHOWN),
        LAUNCHING_APP_STORE(1, MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN),
        CONFIRMING_APP_INSTALL(2, MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN),
        WAITING_FOR_APP_INSTALL(3, MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN),
        INSTALL_SUCCESSFUL(4, MetricsEvent.APP_INSTALL_COMPLETED),
        /**
         * ERROR is last, so isAtOrBefore treats it as stale only after an error was already
         * applied.
         */
        ERROR(5, MetricsEvent.APP_INSTALL_FAILURE), ;

        private int step;
        private MetricsEvent metricsEvent;

        InstallEvent(int step, MetricsEvent metricsEvent) {
            this.step = step;
            this.metricsEvent = metricsEvent;
        }

        /**
         * Linear scan of the six values. For example, 3 gives WAITING_FOR_APP_INSTALL, while 6 or
         * -1 throws NoSuchElementException.
         */
        public static InstallEvent fromStep(int step) {
            for (InstallEvent value : InstallEvent.values()) {
                if (value.getStep() == step) {
                    return value;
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
         * Compares step numbers only. CONFIRMING (2).isAtOrBefore(WAITING (3)) is true, while
         * INSTALL_SUCCESSFUL (4).isAtOrBefore(WAITING) is false.
         */
        public boolean isAtOrBefore(InstallEvent otherEvent) {
            return this.getStep() <= otherEvent.getStep();
        }

        @Override
        public String toString() {
            // For example, WAITING_FOR_APP_INSTALL prints as "InstallEvent:
            // WAITING_FOR_APP_INSTALL, step: 3".
            return String.format("InstallEvent: %s, step: %d", name(), step);
        }
    }

    /**
     * Static, with a weak fragment reference, so queued delayed messages do not keep the fragment
     * alive. It runs on the Looper of the thread that created it in onCreate.
     */
    private static class InstallEventHandler extends Handler {

        WeakReference<StyleableAppInstallCardFragmentV2> fragmentRef;

        public InstallEventHandler(StyleableAppInstallCardFragmentV2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private StyleableAppInstallCardFragmentV2 getFragment() {
            return fragmentRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            InstallEvent event = InstallEvent.fromStep(msg.what);
            Logger.i(TAG, "Handling event: " + event.toString());

            //Check if view is still alive
            if (getFragment() == null || getFragment().getActivity() == null || getFragment().getSelectedDevice() == null) {
                //Ignore the message.
                //Those may have been already queued when isDetached() was false in
                //handleInstallEvent(event) or the fragment may not be attached to activity
                Logger.i(TAG, "Ignoring event because view detached:");
                return;
            }

            //Ignore unnecessary events
            if (event.isAtOrBefore(getFragment().currentEvent)) {
                Logger.i(TAG, "Ignoring unnecessary event message: " + event.toString() + " currentEvent = " + getFragment().currentEvent.toString());
                return;
            }

            // The previous step is kept for the ERROR branch, which logs the failure against the
            // stage the user was in.
            InstallEvent oldEvent = getFragment().currentEvent;
            getFragment().currentEvent = event;

            switch (event) {
                case LAUNCHING_APP_STORE:
                    // The screen changes before the store command is sent, and the session is
                    // reset after the stage is logged.
                    getFragment().showLaunchAppStore();
                    getFragment().sendLaunchAppStoreCommand();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN, appInstallSession.getTrackingId(), appInstallSession.getSessionId());
                    appInstallSession.reset();
                    break;
                case CONFIRMING_APP_INSTALL:
                    // confirmAppInstall picks the screen itself, so this case shows nothing
                    // directly.
                    getFragment().confirmAppInstall();
                    break;
                case WAITING_FOR_APP_INSTALL:
                    // Reached either from the 30-second delay or straight from
                    // ConfirmInstallCallback. Unlike the other logged stages, this one does not
                    // reset the session.
                    getFragment().showWaitForInstall();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN, appInstallSession.getTrackingId(), appInstallSession.getSessionId());
                    break;
                case INSTALL_SUCCESSFUL:
                    // currentEvent is already INSTALL_SUCCESSFUL at this point, so a later delayed
                    // WAITING is dropped while a late ERROR would still be applied.
                    getFragment().showInstallSuccessful();
                    getFragment().notifyInstallSuccessful();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_COMPLETED, appInstallSession.getTrackingId(), appInstallSession.getSessionId());
                    appInstallSession.reset();
                    break;
                case ERROR:
                    DeviceInstance selectedDevice = getFragment().getSelectedDevice();
                    String deviceName = "";
                    if(selectedDevice!=null)
                    {
                        deviceName = selectedDevice.getDeviceType().getDeviceName();
                    }

                    final UiConfigManager uiConfig = UiConfigManager.getInstance();
                    UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                    HashMap<String, String> textMap = new HashMap<>();
                    textMap.put("<screen_device_type>", deviceName);

                    // The text the user sees comes from UI config. The raw reason from the Bundle
                    // goes only to metrics and the controller.
                    String errorText = textEnricher.enrichText(uiConfig.getCardAppInstallFailureSubTitle(), textMap);

                    // Show the user the error message
                    getFragment().showError(errorText);

                    Bundle errorBundle = msg.getData();
                    String errorMessage = errorBundle.getString(ERROR_MSG_KEY);
                    MetricsAdapter.logStageFailure(MetricsEvent.APP_INSTALL_FAILURE, oldEvent.getMetricsEvent(), appInstallSession.getTrackingId(), appInstallSession.getSessionId(), BelsarioError.newError(errorMessage, "Error installing app"));

                    // Notify the listener that the install stopped with an error
                    getFragment().stopInstallWithError(errorMessage);
                    break;
                default:
                    // Only PROMPT_APP_INSTALL has no case above, and the stale-event check already
                    // filters it because currentEvent is always at least step 0.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Base for device command callbacks. It keeps the fragment weakly so a slow device reply does
     * not hold it, and does nothing by default. Subclasses check the reference for null and ignore
     * the reply once the fragment is gone.
     */
    private static class FragmentCommandCallback implements ICommandCallback<Boolean> {

        final WeakReference<StyleableAppInstallCardFragmentV2> fragmentRef;

        private FragmentCommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(Boolean aBoolean) {

        }

        @Override
        public void onFailure(BelsarioError error) {

        }
    }

    private static class LaunchAppStoreCallback extends FragmentCommandCallback {

        private LaunchAppStoreCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public final void onSuccess(Boolean bSuccess) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();

            if (fragment != null) {
                if (bSuccess) {
                    Logger.v(TAG, "Launch app store onSuccess");
                    // Confirming follows 2000 ms after the store reports success. A false result
                    // is handled the same as a failure.
                    fragment.sendInstallEventDelayed(InstallEvent.CONFIRMING_APP_INSTALL, 2000);
                } else {
                    Logger.w(TAG, "Launch app store onSuccess = false");
                    fragment.sendError("COMMAND_FAILED");
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();

            if (fragment != null) {
                Logger.w(TAG, "Launch app store onFailure");
                fragment.sendError("COMMAND_FAILED");
            }
        }
    }

    private static class RefreshAppPageCallback extends FragmentCommandCallback {

        private RefreshAppPageCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean bSuccess) {
            // A successful refresh changes nothing in the flow.
            Logger.v(TAG, "Refreshed on screen app page!");
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();

            if (fragment != null) {
                Logger.v(TAG, "Failed to refresh on screen app page!");
                // Shown directly rather than as an ERROR event, so currentEvent, metrics and the
                // controller are untouched and the flow continues.
                fragment.showError("Failed to refresh app page. Please try again later");
            }
        }
    }

    private static class ConfirmInstallCallback extends FragmentCommandCallback {

        private ConfirmInstallCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean bSuccess) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();

            if (fragment != null) {
                if (bSuccess) {
                    // Moves to waiting at once. The polling already started by confirmAppInstall
                    // can still move the flow to INSTALL_SUCCESSFUL afterwards.
                    fragment.sendInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL);
                } else {
                    Logger.w(TAG, "mAppConfirmInstallCallback onFailure");

                    fragment.sendError("COMMAND_FAILED");
                }

            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();

            if (fragment != null) {
                Logger.w(TAG, "mAppConfirmInstallCallback onFailure");

                fragment.sendError("COMMAND_FAILED");
            }
        }
    }

    private static class InstallPollingCallback extends FragmentCommandCallback {

        private InstallPollingCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean bSuccess) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();

            if (fragment != null) {
                if (bSuccess) {
                    Logger.v(TAG, "App install polling success!");
                    // Applied only if it is ahead of currentEvent, which holds unless success or
                    // an error was already applied.
                    fragment.sendInstallEvent(InstallEvent.INSTALL_SUCCESSFUL);
                } else {
                    Logger.w(TAG, "mAppInstallPollingCallback onFailure");

                    // A false poll result and a failed poll both report EXCEEDED_TIMEOUT, so the
                    // controller cannot tell them apart by the reason.
                    fragment.sendError("EXCEEDED_TIMEOUT");
                }

            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentRef.get();

            if (fragment != null) {
                Logger.w(TAG, "mAppInstallPollingCallback onFailure");

                fragment.sendError("EXCEEDED_TIMEOUT");
            }
        }
    }
}
