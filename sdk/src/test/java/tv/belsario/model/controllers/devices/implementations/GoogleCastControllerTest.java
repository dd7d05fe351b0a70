// Google Cast devices as a host meets them: a stand-in Cast device (CastTv) published as a
// MediaRouter route is listed, picked from the smart play device list, its receiver app launched
// over a Cast API client that GoogleCastController connects and hands to GoogleCastFacade, and the
// video played there with each Chromecast sync type; the receiver's status reaches the player card
// and the host's video client. A receiver app that never joins its sync channel fails the
// connection. An Android TV (CHROMECAST_ASSIST) checks and installs the receiver through its
// assist helper.
package tv.belsario.model.controllers.devices.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaRouter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.device.ICurrentDeviceModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.stubs.tv.AssistHelper;
import tv.belsario.stubs.tv.CastRouteProvider;
import tv.belsario.stubs.tv.CastTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class GoogleCastControllerTest {

    private static final String RECEIVER_APP_ID = "RIGCAST1";
    private static final String GUID = "cast-video-1";

    private SdkRig mRig;
    private CastTv mTv;
    private CastRouteProvider mRoutes;

    /**
     * The rig with a Cast device running RECEIVER_APP_ID, its apps on the rig's relay when
     * withRelay, and the config's Chromecast entry with the app store id appStoreId and the given
     * sync method (none when null); returns the device found.
     */
    private DeviceInstance startCastTv(String appStoreId, String syncMethod, boolean withRelay) throws Exception {
        // Smart play offers a TV every time
        mRig = new SdkRig("{\"data\": {\"items\": [{\"sdkMode\": \"ACTIVE\", \"screenDevices\": {\"chromecast\": {"
                + "\"appName\": \"Rig TV app\", \"appStoreId\": \"" + appStoreId + "\""
                + (null != syncMethod ? ", \"syncInfo\": {\"method\": \"" + syncMethod + "\"}" : "") + "}},"
                + " \"uiConfig\": {\"flowConfig\": {\"smartPlay\": {\"smartPlayCardFrequency\": 1}}}}]}}");
        mTv = new CastTv("127.0.121.2", "Living room Chromecast", "Chromecast", withRelay ? mRig.relay.getURL() : null);
        mTv.addApp(RECEIVER_APP_ID, "Rig TV app");
        mTv.start();
        mRoutes = new CastRouteProvider(mRig.app, mTv);
        MediaRouter.getInstance(mRig.app).addProvider(mRoutes);
        mRig.initAndAwaitActive();
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        assertEquals(DeviceType.CHROMECAST, device.getDeviceType());
        return device;
    }

    @After
    public void tearDown() throws Exception {
        MediaRouter.getInstance(mRig.app).removeProvider(mRoutes);
        mRig.close();
        mTv.stop();
    }

    @Test
    public void customChannelSyncPlaysTheVideoWhoseStatusReachesTheCardAndTheVideoClient() throws Exception {
        pickAndPlay("custom_channel");
        SdkRig.idleUntil("TV app playing at 5000", () -> {
            VideoStatus status = mRig.tvStatus();
            return null != status && VideoStatus.PLAYER_STATE_PLAYING == status.getPlayerState()
                    && GUID.equals(status.getGuid()) && 5000 == status.getStreamPosition();
        });
        // The Cast device goes away: its session's channel ends, and the sync client is told
        BaseSyncClient syncClient = CurrentDeviceModelFactory.getInstance().getSelectedDevice().mDeviceController.getSyncVideoClient();
        mTv.stop();
        SdkRig.idleUntil("sync channel ended", () -> BaseSyncClient.SyncConnectionStatus.CONNECTED != syncClient.getConnectionStatus());
    }

    @Test
    public void defaultHybridSyncDrivesTheReceiversMediaSessionWhoseStateUpdatesTheCard() throws Exception {
        pickAndPlay(null);
        pauseSeekAndPlay();
    }

    @Test
    public void mediaChannelSyncDrivesTheReceiversMediaSessionWhoseStateUpdatesTheCard() throws Exception {
        pickAndPlay("media_channel");
        pauseSeekAndPlay();
    }

    /**
     * With the given sync method, the Cast device is picked from the device list, launched and
     * connected, and plays the video, which the player card shows.
     */
    private void pickAndPlay(String syncMethod) throws Exception {
        DeviceInstance device = startCastTv(RECEIVER_APP_ID, syncMethod, true);
        Activity host = mRig.startActivity(Activity.class, null);

        BelsarioContext.getInstance().smartPlay(host, GUID, 5000);
        RemoteActivity remote = mRig.openRemoteActivity(host);
        SdkRig.idle();
        ListView list = remote.findViewById(R.id.deviceList_list);
        ListAdapter devices = list.getAdapter();
        assertEquals(device, devices.getItem(0));
        list.performItemClick(list.getChildAt(0), 0, devices.getItemId(0));

        SdkRig.idleUntil("player card", () -> {
            mRig.tvStatus();
            Fragment top = BelsarioUi.getStackManager().getTopFragment();
            return top instanceof PlayerCardContract.View && null != top.getView();
        });
        assertEquals(RECEIVER_APP_ID, mTv.getRunningApp());
        assertEquals(CurrentDeviceModel.DeviceState.SCREEN_CONNECTED, CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
        TextView title = BelsarioUi.getStackManager().getTopFragment().requireView().findViewById(R.id.vzb_footer_player_layout_title);
        SdkRig.idleUntil("card titled", () -> ("Video " + GUID).equals(title.getText().toString()));
    }

    /**
     * The player card, enabled with the video's length, takes PAUSE, a drag of its seek bar to the
     * middle (15:00) and PLAY to the receiver's media session, whose state and position come back
     * to the video client and the card.
     */
    private void pauseSeekAndPlay() {
        View card = BelsarioUi.getStackManager().getTopFragment().requireView();
        View playPause = card.findViewById(R.id.vzb_player_control_button_play_pause);
        TextView duration = card.findViewById(R.id.videoSeekBar_durationLabel);
        SdkRig.idleUntil("card enabled, 30:00 long", () -> playPause.isEnabled() && "30:00".contentEquals(duration.getText()));
        playPause.performClick();
        awaitMedia("PAUSED", VideoStatus.PLAYER_STATE_PAUSED, 5000);
        SeekBar bar = card.findViewById(R.id.videoSeekBar_seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 2);
        drag.onStopTrackingTouch(bar);
        awaitMedia("PAUSED", VideoStatus.PLAYER_STATE_PAUSED, 900_000);
        playPause.performClick();
        awaitMedia("PLAYING", VideoStatus.PLAYER_STATE_PLAYING, 900_000);
    }

    @Test
    public void androidTvChecksAndInstallsTheReceiverThroughTheAssistHelper() throws Exception {
        String receiverPackage = "tv.belsario.rig.receiver";
        mTv = new CastTv("127.0.121.3", "Living room BRAVIA", "BRAVIA 4K GB", null);
        mRig = new SdkRig(SdkRig.config("\"chromecast\": {\"appStoreId\": \"" + RECEIVER_APP_ID + "\"}",
                "\"sony_android_tv\": {\"appName\": \"Rig TV app\", \"appStoreId\": \"" + RECEIVER_APP_ID
                        + "\", \"packageName\": \"" + receiverPackage + "\"}"), new AssistHelper(mTv.getIp()));
        mTv.start();
        AssistHelper helper = (AssistHelper) mRig.tvs.get(0);
        helper.addApp(receiverPackage, "Rig TV app", false);
        mRoutes = new CastRouteProvider(mRig.app, mTv);
        MediaRouter.getInstance(mRig.app).addProvider(mRoutes);
        mRig.initAndAwaitActive();
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        assertEquals(DeviceType.SONY_ANDROID_TV, device.getDeviceType());
        DeviceController controller = device.mDeviceController;
        assertTrue(controller.requiresAppInstall());

        // The network's DNS-SD answer for the helper, as Android's NsdManager hands it on
        NsdManager nsdManager = (NsdManager) mRig.app.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("assist");
        service.setServiceType(AssistHelper.SERVICE_TYPE);
        for (NsdManager.DiscoveryListener listener : shadowOf(nsdManager).getDiscoveryListeners(AssistHelper.SERVICE_TYPE)) {
            listener.onServiceFound(service);
        }
        service.setHost(InetAddress.getByName(mTv.getIp()));
        service.setPort(AssistHelper.PORT);
        for (NsdManager.ResolveListener listener : shadowOf(nsdManager).getResolveListeners(service)) {
            listener.onServiceResolved(service);
        }

        Boolean[] installed = new Boolean[1];
        controller.isAppInstalled(result(installed));
        SdkRig.idleUntil("install checked", () -> null != installed[0]);
        assertEquals(false, installed[0]);
        Boolean[] storeOpened = new Boolean[1];
        controller.launchAppStore(result(storeOpened));
        SdkRig.idleUntil("store opened", () -> null != storeOpened[0]);
        assertEquals(AssistHelper.STORE_ID, helper.getRunningApp());
        installed[0] = null;
        controller.pollAppInstalled(result(installed));
        SdkRig.idleUntil("installed", () -> Boolean.TRUE.equals(installed[0]));
        // The device lets its controller go, and the helper's discovery with it
        device.removeController();
        List<NsdManager.DiscoveryListener> discoveries = shadowOf(nsdManager).getDiscoveryListeners(AssistHelper.SERVICE_TYPE);
        assertTrue(null == discoveries || discoveries.isEmpty());
    }

    private static ICommandCallback<Boolean> result(Boolean[] into) {
        return new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                into[0] = result;
            }

            @Override
            public void onFailure(BelsarioError error) {
                throw new AssertionError(error);
            }
        };
    }

    /**
     * Waits for the receiver's media session in state (e.g. "PAUSED"), and for the host's video
     * client and the player card to show it at position (ms) or later.
     */
    private void awaitMedia(String state, int playerState, long position) {
        String tvState = state + " http://127.0.0.1/" + GUID + ".m3u8 ";
        SdkRig.idleUntil(tvState + "from " + position, () -> {
            VideoStatus status = mRig.tvStatus();
            return mTv.getMediaState().startsWith(tvState) && null != status && playerState == status.getPlayerState()
                    && position <= status.getStreamPosition() && cardShows(playerState, status.getStreamPosition());
        });
    }

    /** Whether the player card on top shows the video at position (ms), its button as playerState says. */
    private boolean cardShows(int playerState, long position) {
        View card = BelsarioUi.getStackManager().getTopFragment().requireView();
        TextView label = card.findViewById(R.id.videoSeekBar_positionLabel);
        String action = mRig.app.getString(VideoStatus.PLAYER_STATE_PLAYING == playerState
                ? R.string.vzb_accessibility_pause : R.string.vzb_accessibility_play);
        return action.contentEquals(card.findViewById(R.id.vzb_player_control_button_play_pause).getContentDescription())
                && StringUtils.getDisplayTimeText((int) position).contentEquals(label.getText());
    }

    @Test
    public void receiverAppTheDeviceDoesNotKnowEndsDisconnected() throws Exception {
        DeviceInstance device = startCastTv("NOSUCHAPP", "custom_channel", true);
        ICurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        model.select(device);
        model.launchAndConnect(device);

        SdkRig.idleUntil("launch failed", () -> CurrentDeviceModel.DeviceState.DISCONNECTED == model.getSelectedDeviceState());
        assertNull(model.getSelectedDevice());
        assertNull(mTv.getRunningApp());
    }

    @Test
    public void receiverAppThatNeverJoinsItsSyncChannelEndsTheConnectionAsAFailureAfterTheHelloTimeout() throws Exception {
        DeviceInstance device = startCastTv(RECEIVER_APP_ID, null, false);
        ICurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        model.select(device);
        model.launchAndConnect(device);
        BaseSyncClient syncClient = device.mDeviceController.getSyncVideoClient();
        SdkRig.idleUntil("sync channel joined", () -> BaseSyncClient.SyncConnectionStatus.CONNECTED == syncClient.getConnectionStatus());
        assertEquals(RECEIVER_APP_ID, mTv.getRunningApp());
        assertEquals(CurrentDeviceModel.DeviceState.SCREEN_CONNECTION_STARTED, model.getSelectedDeviceState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(CurrentDeviceModel.DeviceState.DISCONNECTED, model.getSelectedDeviceState());
        assertNull(model.getSelectedDevice());
    }
}
