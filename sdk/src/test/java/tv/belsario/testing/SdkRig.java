// Shared setup of the tests that run the SDK as a host starts it: the host's Wi-Fi (Robolectric
// shadows), the stand-in cloud, sync relay and TVs on loopback with the SDK's settings pointing at
// them, the host's init call, bounded waits on the main looper, and the teardown that stops them
// and resets the SDK's singletons so that tests do not leak into each other.
package tv.belsario.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouter;
import androidx.annotation.Nullable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioOptions;
import tv.belsario.api.ISmartPlayAdapter;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.api.session.VideoClient;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.scanners.TestDeviceScanner;
import tv.belsario.model.discovery.scanners.googlecast.GoogleCastScanner;
import tv.belsario.model.discovery.scanners.mdns.MdnsScanner;
import tv.belsario.model.discovery.scanners.samsungmsf.MSFSocket;
import tv.belsario.model.discovery.scanners.ssdp.SSDPScanner;
import tv.belsario.model.discovery.scanners.ssdp.SSDPSocket;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.cloud.StandInCloud;
import tv.belsario.stubs.sync.StandInTvApp;
import tv.belsario.stubs.sync.SyncRelay;
import tv.belsario.stubs.tv.SsdpResponder;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.sync.channel.implementations.relay.RelayChannel;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public final class SdkRig {

    public static final String APP_ID = "rig-app";
    public static final long TIMEOUT_MS = 10_000;

    /** A Fire TV's entry for the config's screenDevices: the host's TV app under DIAL name TV_APP. */
    public static final String TV_APP = "tv.belsario.receiver";
    public static final String FIRETV_SCREEN_DEVICE =
            "\"firetv\": {\"appName\": \"Rig TV app\", \"dialName\": \"" + TV_APP + "\", \"appStoreId\": \"B0RIG\"}";
    /** The config of a Fire TV whose smart play offers the TVs at every play. */
    public static final String FIRETV_SMART_PLAY_CONFIG = "{\"data\": {\"items\": [{\"sdkMode\": \"ACTIVE\", \"screenDevices\": {"
            + FIRETV_SCREEN_DEVICE + "}, \"uiConfig\": {\"flowConfig\": {\"smartPlay\": {\"smartPlayCardFrequency\": 1}}}}]}}";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInCloud cloud = new StandInCloud();
    public final SyncRelay relay = new SyncRelay();
    public final SsdpResponder responder = new SsdpResponder();
    public final List<StandInTv> tvs;
    private final List<StandInTvApp> mTvApps = new ArrayList<>();
    private final List<ActivityController<?>> mActivities = new ArrayList<>();
    private VideoClient mVideoClient;

    /**
     * The config JSON of "data.items[0]" with these screenDevices entries (e.g. FIRETV_SCREEN_DEVICE).
     */
    public static String config(String... screenDevices) {
        return "{\"data\": {\"items\": [{\"sdkMode\": \"ACTIVE\", \"screenDevices\": {"
                + String.join(", ", screenDevices) + "}}]}}";
    }

    /**
     * Connects the host's Wi-Fi and starts the cloud serving configJson for APP_ID, the relay, and
     * the TVs with the responder that answers the SDK's searches for them.
     */
    public SdkRig(@NonNull String configJson, StandInTv... tvs) throws Exception {
        this.tvs = Arrays.asList(tvs);
        setWifiConnected(true);
        cloud.setConfig(APP_ID, configJson);
        cloud.start();
        relay.startAndWait();
        RelayChannel.setRelayURL(relay.getURL());
        responder.start();
        for (StandInTv tv : tvs) {
            tv.start();
            responder.add(tv);
        }
        SSDPSocket.sSearchAddress = responder.getSearchAddress();
        MSFSocket.sSearchAddress = responder.getSearchAddress();
    }

    /** BelsarioContext.init as a host calls it, with the config service at the stand-in cloud. */
    public void init(@Nullable String appId, @Nullable ISmartPlayAdapter adapter) {
        BelsarioOptions options = new BelsarioOptions.Builder()
                .setConfigServiceProxyHost(cloud.getHost())
                .build();
        BelsarioContext.getInstance().init(app, appId, adapter, options);
    }

    /** init with APP_ID and a new Adapter, then waits for the SDK to be ACTIVE. */
    public Adapter initAndAwaitActive() {
        Adapter adapter = new Adapter();
        init(APP_ID, adapter);
        idleUntil("SDK ACTIVE", () -> BelsarioContext.getInstance().isSDKActive());
        return adapter;
    }

    /** Waits until the device cache lists count allowed devices (the ones the UI shows). */
    public List<DeviceInstance> awaitDevices(int count) {
        idleUntil(count + " devices in DeviceCache", () -> DeviceCache.getInstance().getAllowedDeviceList().size() >= count);
        return new ArrayList<>(DeviceCache.getInstance().getAllowedDeviceList());
    }

    /** Starts the host's TV app on the relay channel the SDK joins for device. */
    public StandInTvApp startTvApp(@NonNull DeviceInstance device) throws Exception {
        StandInTvApp tvApp = new StandInTvApp(relay.getURL(), "device_id:" + device.mBelsarioUniqueDeviceID);
        tvApp.start();
        mTvApps.add(tvApp);
        return tvApp;
    }

    /**
     * Sets the host's network through Robolectric's shadows: Wi-Fi connected (SSID "RigWifi"), or
     * no network. Network callbacks the SDK registered are told, as Android would.
     */
    public void setWifiConnected(boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network oldNetwork = connectivityManager.getActiveNetwork();
        if (connected) {
            shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID("\"RigWifi\"");
            shadowOf(wifiInfo).setBSSID("aa:bb:cc:dd:ee:ff");
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        } else {
            shadowOf(connectivityManager).setActiveNetworkInfo(null);
        }
        Network newNetwork = connectivityManager.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            if (null != newNetwork) {
                callback.onAvailable(newNetwork);
            } else if (null != oldNetwork) {
                callback.onLost(oldNetwork);
            }
        }
        idle();
    }

    /** Builds an activity of type (with intent, or none) and takes it to resumed; closed by close(). */
    public <T extends Activity> T startActivity(@NonNull Class<T> type, @Nullable Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mActivities.add(controller);
        return controller.get();
    }

    /** Waits until from starts the SDK's RemoteActivity (to show a card), and starts it. */
    public RemoteActivity openRemoteActivity(@NonNull Activity from) {
        idleUntil("RemoteActivity started", () -> null != shadowOf(from).peekNextStartedActivity());
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());
        return startActivity(RemoteActivity.class, intent);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going with real time, until condition holds; fails after
     * TIMEOUT_MS.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            if (now > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The status of the host's video client, or null with no session. */
    @Nullable
    public VideoStatus tvStatus() {
        BelsarioSessionManager sessionManager = BelsarioContext.getInstance().getSessionManager();
        if (!sessionManager.isConnected()) {
            return null;
        }
        VideoClient client = sessionManager.getCurrentSession().getVideoClient();
        if (client != mVideoClient) {
            // The client keeps the TV's status while the host listens
            mVideoClient = client;
            client.addVideoStatusListener(status -> { });
        }
        return client.getVideoStatus();
    }

    /**
     * Ends the connection and Wi-Fi as the host would see them (the SDK stops its scanners), stops
     * every stand-in, and resets the singletons the SDK's start made.
     */
    public void close() throws Exception {
        try {
            for (ActivityController<?> controller : mActivities) {
                controller.close();
            }
            CurrentDeviceModel deviceModel = (CurrentDeviceModel) get(CurrentDeviceModelFactory.class, "sCastInstance");
            if (null != deviceModel && null != deviceModel.getSelectedDevice()) {
                deviceModel.deselect(false);
            }
            setWifiConnected(false);
        } finally {
            for (StandInTvApp tvApp : mTvApps) {
                tvApp.stop();
            }
            for (StandInTv tv : tvs) {
                responder.remove(tv);
                tv.stop();
            }
            responder.stop();
            relay.stop(1000);
            cloud.stop();
            RelayChannel.setRelayURL(null);
            idle();

            // The singletons init made or filled; the next getInstance() makes fresh ones
            reset(LocalBroadcastManager.class, "mInstance");
            reset(BelsarioContext.class, "sInstance");
            reset(ConfigManager.class, "sInstance");
            reset(DiscoveryManager.class, "sInstance");
            reset(SSDPScanner.class, "sInstance");
            reset(MdnsScanner.class, "sInstance");
            reset(TestDeviceScanner.class, "instance");
            reset(GoogleCastScanner.class, "instance");
            MediaRouter.resetGlobalRouter();
            reset(AppStateMonitor.class, "sInstance");
            reset(UiConfigManager.class, "sInstance");
            reset(CurrentVideoModel.class, "currentVideoModel");
            reset(BelsarioUi.class, "sStackManager");
            reset(BelsarioUi.class, "sWorkflowManager");
            reset(BelsarioStorage.class, "mSharedPref");
            reset(BelsarioStorage.class, "mEditor");
            ((List<?>) get(Environment.class, "sCallbacks")).clear();
            DeviceCache.setInstance(null);
            CurrentDeviceModelFactory.setInstance(null);
        }
    }

    private static Object get(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void reset(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * A host's ISmartPlayAdapter with one catalogue entry per asked guid: it names the video
     * "Video <guid>" and records what it is asked to play on the phone.
     */
    public static class Adapter implements ISmartPlayAdapter {

        /** "guid@position" of the last play on the phone, or null. */
        public volatile String playedOnPhone;

        @Override
        public void getVideoInfoByGUID(@NonNull String guid, @NonNull ICommandCallback<Object> callback) {
            callback.onSuccess(guid);
        }

        @Override
        public void getMetadataFromVideo(@NonNull Object appVideo, @NonNull ICommandCallback<VideoMetadata> callback) {
            VideoMetadata metadata = new VideoMetadata();
            metadata.setGUID(appVideo.toString());
            metadata.setTitle("Video " + appVideo);
            callback.onSuccess(metadata);
        }

        @Override
        public void getStreamingInfoFromVideo(@NonNull Object appVideo, @NonNull ScreenType screenType,
                                              @NonNull ICommandCallback<VideoStreamInfo> callback) {
            VideoStreamInfo streamInfo = new VideoStreamInfo();
            streamInfo.setVideoURL("http://127.0.0.1/" + appVideo + ".m3u8");
            callback.onSuccess(streamInfo);
        }

        @Override
        public void playOnLocalDevice(@NonNull Context context, @NonNull Object appVideo, long startPosition,
                                      boolean autoPlay, @Nullable VideoStatus lastVideoStatus) {
            playedOnPhone = appVideo + "@" + startPosition;
        }
    }
}
