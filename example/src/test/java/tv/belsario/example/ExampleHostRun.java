// Runs the example host under Robolectric as a person would use it, with the stand-in cloud, sync
// relay, two stand-in Fire TVs (DIAL), a stand-in Samsung TV (MSF) without the host's TV app and
// the host's TV app on the Fire TV picked: the phone joins the Wi-Fi, the host's screen opens, Play
// with no TV plays on the phone, smart help shows the cast introduction and smart install cards, the
// first cast icon tap shows the welcome card and then the device list, the TV is picked and
// connected, Play sends the video to the TV app, and the player card's audio button picks another
// audio track. Each step prints what it did; each screen it opens is saved as a PNG under
// target/screens/.
// Then, disconnected, a stand-in Chromecast (CastTv) joins and the same steps cast the video to
// the receiver app it launches, with the config's default Chromecast sync (hybrid: sync on the
// relay, media over Cast).
package tv.belsario.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.session.VideoClient;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.scanners.samsungmsf.MSFSocket;
import tv.belsario.model.discovery.scanners.ssdp.SSDPSocket;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.stubs.cloud.StandInCloud;
import tv.belsario.stubs.sync.StandInTvApp;
import tv.belsario.stubs.sync.SyncRelay;
import tv.belsario.stubs.tv.CastRouteProvider;
import tv.belsario.stubs.tv.CastTv;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.stubs.tv.SamsungTv;
import tv.belsario.stubs.tv.SsdpResponder;
import tv.belsario.sync.channel.implementations.relay.RelayChannel;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.views.CastIntroductionView;

/**
 * NATIVE graphics makes draw() paint real pixels for the saved PNGs; the qualifiers fix a 360dp by
 * 640dp xhdpi screen for every layout and screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleHostRun {

    /** The host's TV app, by its DIAL name on a Fire TV. */
    private static final String TV_APP = "tv.belsario.example.receiver";
    /** The host's TV app in the Samsung store. */
    private static final String SAMSUNG_APP = "3201900000001";
    /** The host's Cast receiver app id. */
    private static final String CAST_APP = "EXAMPLE1";
    /**
     * The config the cloud serves for APP_ID has three screen device entries whose dialName and
     * appStoreId tie to TV_APP, SAMSUNG_APP and CAST_APP. The first entry enables captions and
     * audio tracks, which the audio button step needs. A minimum gap of 0 hours lets smart help
     * show twice in a row, as the run asks.
     */
    private static final String CONFIG = "{\"data\": {\"items\": [{\"sdkMode\": \"ACTIVE\", \"screenDevices\": {"
            + "\"firetv\": {\"appName\": \"Belsario example\", \"dialName\": \"" + TV_APP + "\", \"appStoreId\": \"B0EXAMPLE\","
            + " \"featuresInfo\": {\"isCCEnabled\": true, \"isAudioTrackEnabled\": true}},"
            + " \"samsungtv_tizen\": {\"appName\": \"Belsario example\", \"appStoreId\": \"" + SAMSUNG_APP + "\"},"
            + " \"chromecast\": {\"appName\": \"Belsario example\", \"appStoreId\": \"" + CAST_APP + "\"}},"
            // The welcome card at the first cast icon tap, its help image on this machine
            + " \"uiConfig\": {\"flowConfig\": {\"help\": {\"showFirstTimeOnCastIcon\": true}, \"smartHelp\": {\"minimumGapInHours\": 0}},"
            + " \"cardConfig\": {\"castIcon\": {\"helpURL\": \"http://127.0.0.1/example/help.png\"}}}}]}}";
    /**
     * The limit for each idleUntil wait, counted in real time, not in looper time.
     */
    private static final long TIMEOUT_MS = 15_000;
    /**
     * Relative to the working directory; saveScreen creates it on first use.
     */
    private static final File SCREENS = new File("target/screens");

    private static StandInCloud sCloud;
    private static SyncRelay sRelay;
    private static SsdpResponder sResponder;
    private static DialTv sTv;
    private static DialTv sOtherTv;
    private static SamsungTv sSamsungTv;
    private static StandInTvApp sTvApp;
    private static CastTv sCastTv;
    /** Every message the relay passed between the phone and the TV app. */
    private static final List<String> sRelayed = new CopyOnWriteArrayList<>();

    /**
     * Numbers the saved screens in order: the first is 01-example-activity.png.
     */
    private int mScreen;

    /**
     * Order matters here. The relay starts before RelayChannel and the Cast TV are given its URL,
     * and the responder is running before the SSDP and MSF search addresses point at it.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        // The config must be registered before start so the SDK's first fetch finds it.
        sCloud = new StandInCloud();
        sCloud.setConfig(ExampleApplication.APP_ID, CONFIG);
        sCloud.start();
        // Read by ExampleApplication.onCreate, which runs before the test
        System.setProperty("tv.belsario.example.configHost", sCloud.getHost());

        // Records each message before relaying it, so tvAppStatus can read what the TV app
        // reported.
        sRelay = new SyncRelay() {
            @Override
            public void onMessage(WebSocket socket, String message) {
                sRelayed.add(message);
                super.onMessage(socket, message);
            }
        };
        // Waits for the relay to listen; the next line points the SDK's relay channel at it.
        sRelay.startAndWait();
        RelayChannel.setRelayURL(sRelay.getURL());

        // Two DIAL TVs with the host's app installed, so the device list has a TV besides the one
        // the run picks.
        sTv = new DialTv("127.0.0.2", "Amazon", "AFTMM");
        sTv.addApp(TV_APP, "Belsario example", true);
        sTv.start();
        sOtherTv = new DialTv("127.0.0.3", "Amazon", "AFTSS");
        sOtherTv.addApp(TV_APP, "Belsario example", true);
        sOtherTv.start();
        // Its app is added with false, matching the step text "without it", so smart install has a
        // TV to offer.
        sSamsungTv = new SamsungTv("127.0.0.4");
        sSamsungTv.addApp(SAMSUNG_APP, "Belsario example", false);
        sSamsungTv.start();
        sResponder = new SsdpResponder();
        sResponder.start();
        sResponder.add(sTv);
        sResponder.add(sOtherTv);
        sResponder.add(sSamsungTv);
        // Discovery searches on both SSDP and MSF now reach the responder, which answers for all
        // three TVs.
        SSDPSocket.sSearchAddress = sResponder.getSearchAddress();
        MSFSocket.sSearchAddress = sResponder.getSearchAddress();
        // Given the relay URL so that its receiver app can sync through the same relay as the
        // phone.
        sCastTv = new CastTv("127.0.0.5", "Bedroom Chromecast", "Chromecast", sRelay.getURL());
        sCastTv.addApp(CAST_APP, "Belsario example");
        sCastTv.start();
        step("Stand-ins running: cloud " + sCloud.getHost() + ", relay " + sRelay.getURL()
                + ", Fire TVs \"" + sTv.getName() + "\" and \"" + sOtherTv.getName() + "\" with " + TV_APP + " installed"
                + ", Samsung TV at " + sSamsungTv.getIp() + " without it");
    }

    /**
     * sTvApp exists only if the run matched the DIAL TV by its IP.
     */
    @AfterClass
    public static void stopStandIns() throws Exception {
        // Null when no discovered device had the DIAL TV's IP, or when the run failed before
        // discovery.
        if (null != sTvApp) {
            sTvApp.stop();
        }
        sResponder.stop();
        sTv.stop();
        sOtherTv.stop();
        sSamsungTv.stop();
        sCastTv.stop();
        sRelay.stop(1000);
        sCloud.stop();
    }

    /**
     * One run through the whole flow. Each step waits on a visible effect before the next, because
     * discovery, connections and cards all complete asynchronously on the main looper.
     */
    @Test
    public void castAVideoToTheTv() throws Exception {
        BelsarioContext belsario = BelsarioContext.getInstance();
        // Without Wi-Fi this prints false; the SDK turns active only after setWifiConnected and
        // its config fetch.
        step("ExampleApplication started the SDK without Wi-Fi: active = " + belsario.isSDKActive());

        // idleUntil, not idle, because the config fetch goes over the network while the looper
        // clock must keep running.
        setWifiConnected();
        idleUntil("SDK active", belsario::isSDKActive);
        step("Phone joined the Wi-Fi; the SDK fetched its config from the stand-in cloud: active = " + belsario.isSDKActive());

        // setup() runs create, start and resume, so onCreate adds the cast bar fragment now.
        ActivityController<ExampleActivity> hostController = Robolectric.buildActivity(ExampleActivity.class).setup();
        Activity host = hostController.get();
        View castIcon = host.findViewById(R.id.example_cast_icon);
        // Three allowed devices, the two DIAL TVs and the MSF TV; the Cast device joins only once
        // its route provider is added later, after which four are awaited.
        idleUntil("the TVs found", () -> 3 == DeviceCache.getInstance().getAllowedDeviceList().size());
        idleUntil("cast icon shown", () -> View.VISIBLE == castIcon.getVisibility());
        StringBuilder found = new StringBuilder();
        for (DeviceInstance device : DeviceCache.getInstance().getAllowedDeviceList()) {
            found.append(found.length() > 0 ? ", " : "").append('"').append(device.mFriendlyName).append("\" (")
                    .append(device.getDeviceType()).append(')');
            // Matches the picked TV by IP, since two DIAL TVs carry the same app.
            if (sTv.getIp().equals(device.mInternalIP)) {
                // The host's TV app, on the channel the SDK joins for this TV
                sTvApp = new StandInTvApp(sRelay.getURL(), "device_id:" + device.mBelsarioUniqueDeviceID);
            }
        }
        step("ExampleActivity opened; the SDK found " + found + " and shows the cast icon");
        saveScreen(host, "example-activity");

        // No TV is chosen, so smartPlay returns false and the activity calls the adapter directly,
        // recording "example-video-1@0".
        host.findViewById(R.id.example_play).performClick();
        step("Tapped Play with no TV chosen: the SDK leaves it to the host, whose player plays " + ExampleSmartPlayAdapter.sPlayedOnPhone);
        assertEquals(ExampleSmartPlayAdapter.VIDEO_GUID + "@0", ExampleSmartPlayAdapter.sPlayedOnPhone);

        // The host asks for smart help: the cast introduction, then smart install for the Samsung TV
        ActivityController<RemoteActivity> help = smartHelp(host, 4);
        // Reads the subtitle of the introduction header, which is where the host's name is
        // expected.
        TextView introduction = ((CastIntroductionView) help.get().findViewById(tv.belsario.R.id.vzb_castIntroduction_introduction_view))
                .getHeaderStackView().getSubTitleTextView();
        step("Asked for smart help: the cast introduction card reads \"" + introduction.getText() + "\"");
        assertTrue(introduction.getText().toString().contains("Belsario example host"));
        saveScreen(help.get(), "cast-introduction");
        // Back may finish the RemoteActivity; closeIfFinished then drives the rest of its
        // lifecycle, which Robolectric does not do by itself.
        help.get().onBackPressed();
        closeIfFinished(help);
        // As Android does when the translucent RemoteActivity closes
        hostController.pause().resume();
        // Same request with subflows 8 in place of 4, which brings the smart install card.
        help = smartHelp(host, 8);
        step("Asked for smart help again: the smart install card offers the Samsung TV");
        saveScreen(help.get(), "smart-install");
        help.get().onBackPressed();
        closeIfFinished(help);

        // The first tap shows the welcome card because the config sets showFirstTimeOnCastIcon; a
        // later tap goes straight to the device list.
        castIcon.performClick();
        ActivityController<RemoteActivity> remote = openRemoteActivity(host);
        step("Tapped the cast icon the first time: RemoteActivity shows " + BelsarioUi.getStackManager().getTopFragment().getClass().getSimpleName());
        saveScreen(remote.get(), "welcome-card");
        // Closing the welcome card leads on to the device list.
        remote.get().findViewById(tv.belsario.R.id.vzb_firstTime_close).performClick();
        idle();
        // Kept in its own variable because list is reassigned later, and a lambda may capture only
        // an unchanged local.
        ListView firstList = remote.get().findViewById(tv.belsario.R.id.deviceList_list);
        idleUntil("the three TVs listed", () -> 3 <= firstList.getCount());
        ListView list = firstList;
        ListAdapter adapter = list.getAdapter();
        StringBuilder listed = new StringBuilder();
        int tvPosition = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            DeviceInstance device = (DeviceInstance) adapter.getItem(i);
            listed.append(i > 0 ? ", " : "").append('"').append(device.mFriendlyName).append('"');
            if (sTv.getIp().equals(device.mInternalIP)) {
                tvPosition = i;
            }
        }
        step("Closed the welcome card: RemoteActivity shows the device list: " + listed);
        assertTrue("The TV is not listed: " + listed, tvPosition >= 0);
        assertTrue("The Samsung TV is not listed by its name: " + listed, listed.toString().contains(sSamsungTv.getName()));
        saveScreen(remote.get(), "device-list");

        // getChildAt indexes visible rows, so it lines up with tvPosition only while the list
        // starts at its first row.
        list.performItemClick(list.getChildAt(tvPosition), tvPosition, adapter.getItemId(tvPosition));
        // Waits for SCREEN_CONNECTION_STARTED, not SCREEN_CONNECTED. The TV app has not joined its
        // channel yet, and that gap is when the connecting text is checked.
        idleUntil("TV app launched", () -> CurrentDeviceModel.DeviceState.SCREEN_CONNECTION_STARTED
                == CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
        step("Tapped \"" + sTv.getName() + "\": the device card shows the TV and its state ("
                + CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() + ") until the TV app answers");
        saveScreen(remote.get(), "device-card-connecting");
        TextView state = remote.get().findViewById(tv.belsario.R.id.device_status_v2_connection_status);
        // The status text must equal the UI config's connecting text while the TV app is still
        // silent.
        assertEquals(UiConfigManager.getInstance().getCardDeviceStatusConnectingText(), state.getText().toString());
        // The launched TV app joins its channel
        sTvApp.start();
        // Reached only after sTvApp.start joins the channel that the SDK waits on.
        idleUntil("TV connected", () -> CurrentDeviceModel.DeviceState.SCREEN_CONNECTED
                == CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
        step("Picked \"" + sTv.getName() + "\": the SDK launched " + sTv.getRunningApp()
                + " on it over DIAL and connected (" + CurrentDeviceModelFactory.getInstance().getSelectedDeviceState()
                + "); the device card shows the TV and its remote");
        // DialTv records the app launched through DIAL, which must be the host's TV app.
        assertEquals(TV_APP, sTv.getRunningApp());
        saveScreen(remote.get(), "device-card");

        // Dismissing the device card finishes the RemoteActivity, which returns the run to the
        // host screen.
        remote.get().findViewById(tv.belsario.R.id.device_card_content_dismiss).performClick();
        closeIfFinished(remote);
        step("Closed the device card: back on ExampleActivity (RemoteActivity finished: " + remote.get().isFinishing() + ")");

        // A TV is connected now, so smartPlay sends the video to the TV app instead of the phone
        // player.
        host.findViewById(R.id.example_play).performClick();
        // The TV app reports through the relay; tvAppStatus finds its latest PLAYING videoStatus.
        idleUntil("the video playing on the TV app", () -> null != tvAppStatus("PLAYING"));
        JSONObject status = tvAppStatus("PLAYING");
        step("Tapped Play: the TV app plays \"" + status.getString("title") + "\" (" + status.getString("guid")
                + ") and reports " + status.getString("status"));
        assertEquals(ExampleSmartPlayAdapter.VIDEO_GUID, status.getString("guid"));
        // The Play tap also started a RemoteActivity from the host; the wait inside
        // openRemoteActivity fails if none was started.
        remote = openRemoteActivity(host);
        TextView position = remote.get().findViewById(tv.belsario.R.id.videoSeekBar_positionLabel);
        TextView duration = remote.get().findViewById(tv.belsario.R.id.videoSeekBar_durationLabel);
        // The duration comes from the TV app's status, so "30:00" shows that the status reached
        // the player card; the position label is read as it stands.
        idleUntil("the TV's position on the player card", () -> "30:00".contentEquals(duration.getText()));
        step("RemoteActivity shows " + BelsarioUi.getStackManager().getTopFragment().getClass().getSimpleName()
                + " at the TV's position " + position.getText() + " / " + duration.getText());
        saveScreen(remote.get(), "player-card");

        // Held in its own local for the lambdas below, since remote is reassigned later.
        RemoteActivity player = remote.get();
        View audio = player.findViewById(tv.belsario.R.id.vzb_player_control_button_audio_track_selection);
        idleUntil("audio button enabled", audio::isEnabled);
        audio.performClick();
        idleUntil("track card", () -> null != player.findViewById(tv.belsario.R.id.vzb_track_selection_list_view));
        ListView tracks = player.findViewById(tv.belsario.R.id.vzb_track_selection_list_view);
        // Exactly two rows: the two audio tracks from the adapter, without the captions track.
        idleUntil("audio tracks listed", () -> null != tracks.getAdapter() && 2 == tracks.getAdapter().getCount());
        saveScreen(remote.get(), "track-selection");
        // Position 1 is the second audio row; the following wait proves it is French by the
        // languageCode the TV app reports.
        tracks.performItemClick(null, 1, 1);
        // Waits on the newest PLAYING status, whose current audio track must turn to "fr".
        idleUntil("French audio on the TV app", () -> null != tvAppStatus("PLAYING")
                && "fr".equals(tvAppStatus("PLAYING").optJSONObject("audioTracks").optJSONObject("currentAudioTrack").optString("languageCode")));
        step("Tapped the audio button and picked French: the TV app plays with audio "
                + tvAppStatus("PLAYING").getJSONObject("audioTracks").getJSONObject("currentAudioTrack"));

        // Back from the player card finishes the RemoteActivity, which leaves the cast bar on the
        // host screen.
        remote.get().onBackPressed();
        closeIfFinished(remote);
        step("Pressed back: ExampleActivity shows the cast bar of the video on the TV");
        saveScreen(host, "cast-bar");

        // Disconnects first, so that the Cast device is picked from a disconnected state.
        BelsarioContext.getInstance().getSessionManager().disconnectSession();
        // The route provider makes the Cast TV appear as a MediaRouter route, which lets discovery
        // count a fourth device.
        MediaRouter.getInstance(host).addProvider(new CastRouteProvider(host, sCastTv));
        idleUntil("the Chromecast found", () -> 4 == DeviceCache.getInstance().getAllowedDeviceList().size());
        step("Disconnected from the Fire TV; \"" + sCastTv.getName() + "\" (Google Cast) joined the network");
        castIcon.performClick();
        remote = openRemoteActivity(host);
        list = remote.get().findViewById(tv.belsario.R.id.deviceList_list);
        adapter = list.getAdapter();
        // Stays -1 if no Cast device is listed; when several are listed, the last one wins.
        int castPosition = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (DeviceType.CHROMECAST == ((DeviceInstance) adapter.getItem(i)).getDeviceType()) {
                castPosition = i;
            }
        }
        step("Tapped the cast icon: the device list shows " + adapter.getCount() + " TVs, the Chromecast at " + castPosition);
        saveScreen(remote.get(), "device-list-cast");
        // Picking the Cast device connects to it and launches CAST_APP, checked by getRunningApp.
        list.performItemClick(list.getChildAt(castPosition), castPosition, adapter.getItemId(castPosition));
        idleUntil("Chromecast connected", () -> CurrentDeviceModel.DeviceState.SCREEN_CONNECTED
                == CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
        step("Picked the Chromecast: the SDK connected a Cast API client to it, launched " + sCastTv.getRunningApp()
                + " and connected (" + CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() + ")");
        assertEquals(CAST_APP, sCastTv.getRunningApp());
        saveScreen(remote.get(), "device-card-cast");
        remote.get().findViewById(tv.belsario.R.id.device_card_content_dismiss).performClick();
        closeIfFinished(remote);

        // The video client of the current Cast session, read after the device card closed.
        VideoClient videoClient = BelsarioContext.getInstance().getSessionManager().getCurrentSession().getVideoClient();
        videoClient.addVideoStatusListener(videoStatus -> { });
        host.findViewById(R.id.example_play).performClick();
        // A separate final local so that the lambda below can capture it.
        ActivityController<RemoteActivity> castRemote = openRemoteActivity(host);
        idleUntil("the Cast receiver's app playing", () -> {
            TextView title = castRemote.get().findViewById(tv.belsario.R.id.vzb_footer_player_layout_title);
            TextView castDuration = castRemote.get().findViewById(tv.belsario.R.id.videoSeekBar_durationLabel);
            // The title label may be absent until the player card is built, hence its null check.
            // All three signs must hold: the title, the 30:00 duration and the client's PLAYING
            // state.
            return null != title && "Big Buck Bunny".contentEquals(title.getText()) && "30:00".contentEquals(castDuration.getText())
                    && null != videoClient.getVideoStatus()
                    && VideoStatus.PLAYER_STATE_PLAYING == videoClient.getVideoStatus().getPlayerState();
        });
        remote = castRemote;
        step("Tapped Play: the receiver app on the Chromecast plays \"" + videoClient.getVideoStatus().getTitle()
                + "\" and its status (30:00 long) reaches the player card");
        saveScreen(remote.get(), "player-card-cast");
    }

    /** Asks for smart help's subflows as a host does, and waits for the RemoteActivity's card. */
    private static ActivityController<RemoteActivity> smartHelp(Activity host, int subflows) {
        // enabledSubflows takes the caller's value as given; the run passes 4 and then 8.
        SmartHelpOptions options = new SmartHelpOptions();
        options.enabledSubflows = subflows;
        // smartHelp must accept the request, or no RemoteActivity would start and the wait after
        // it would time out.
        assertTrue(BelsarioContext.getInstance().smartHelp(options, host));
        ActivityController<RemoteActivity> remote = openRemoteActivity(host);
        idleUntil("smart help card", () -> null != BelsarioUi.getStackManager().getTopFragment());
        return remote;
    }

    /** The params of the TV app's last videoStatus with the given status, or null. */
    private static JSONObject tvAppStatus(String status) {
        // Scans from the newest message back, so it returns the latest match; a non-matching later
        // message, such as another status, does not hide an older match.
        for (int i = sRelayed.size() - 1; i >= 0; i--) {
            try {
                JSONObject message = new JSONObject(sRelayed.get(i));
                JSONObject params = message.optJSONObject("params");
                // Only videoStatus messages with params whose status equals the argument count;
                // other types are skipped.
                if ("videoStatus".equals(message.optString("type")) && null != params
                        && status.equals(params.optString("status"))) {
                    return params;
                }
            } catch (Exception e) {
                // Not JSON
            }
        }
        return null;
    }

    /** The host's Wi-Fi comes up, through Robolectric's shadows; Android tells the SDK's callbacks. */
    private static void setWifiConnected() {
        // Robolectric shadows stand in for the system services. Setting their state notifies
        // nobody, so the loop at the end delivers onAvailable itself.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network, which the SDK's network check reads.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID has quotes inside the string, in the form Android's WifiInfo reports it.
        shadowOf(wifiInfo).setSSID("\"HomeWifi\"");
        shadowOf(wifiInfo).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Calls every network callback registered so far, such as those the SDK registered at
        // init.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(connectivityManager.getActiveNetwork());
        }
    }

    /** Starts the RemoteActivity that from asked for (to show the SDK's cards). */
    private static ActivityController<RemoteActivity> openRemoteActivity(Activity from) {
        // Robolectric records startActivity instead of launching anything, so the run waits for
        // the recorded intent.
        idleUntil("RemoteActivity started", () -> null != shadowOf(from).peekNextStartedActivity());
        // getNextStartedActivity consumes the intent, so the next call waits for a new start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent so that the RemoteActivity gets the same extras the SDK
        // put in it.
        ActivityController<RemoteActivity> remote = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
        idle();
        return remote;
    }

    /** Takes a RemoteActivity that finished itself through the rest of its life, as Android does. */
    private static void closeIfFinished(ActivityController<RemoteActivity> remote) {
        // Runs pending tasks first, since finishing may be posted rather than immediate.
        idle();
        if (remote.get().isFinishing()) {
            // A finished activity is taken through pause, stop and destroy, as Android would do.
            remote.pause().stop().destroy();
            idle();
        }
    }

    /**
     * Screens are numbered with mScreen, so the files sort in the order the run saved them.
     */
    private void saveScreen(Activity activity, String name) throws Exception {
        // The cards' transitions end first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        // A window never laid out has a size of 0; it is then measured and laid out to the display
        // size. With the qualifiers at xhdpi's 2x scale, that is 720 by 1280 pixels.
        if (0 == decor.getWidth() || 0 == decor.getHeight()) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        // Two digits and the name, so the third save is 03-cast-introduction.png.
        File file = new File(SCREENS, String.format("%02d-%s.png", ++mScreen, name));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument of 100, because the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        step("  screen saved: " + file.getPath() + " (" + activity.getClass().getSimpleName() + ")");
    }

    private static void step(String text) {
        System.out.println("[example] " + text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going with real time, until condition holds. */
    private static void idleUntil(String what, BooleanSupplier condition) {
        // The deadline is checked only after the condition, so the condition gets one last try
        // past 15 s.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // Advances the looper clock by the real time since the last loop, at least 1 ms. If 35
            // ms passed, 35 ms of posted tasks run, which keeps SDK timers in step with network
            // replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            if (now > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // A short sleep lets network threads deliver replies before the looper is run
                // again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
