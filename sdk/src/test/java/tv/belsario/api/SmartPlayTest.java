// Smart play as a host calls it: BelsarioContext.smartPlay with a video of the host's adapter picks
// a stand-in Fire TV, launches the TV app, starts the video on it and shows the player card, whose
// controls reach the TV app and follow its status; audio track choice, the hand-back to the
// phone and metadata that fails to load.
package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import tv.belsario.R;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.device.ICurrentDeviceModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.trackSelection.TrackSelectionCardContract;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class SmartPlayTest {

    /**
     * Serves both as the video object handed to the adapter and as the GUID expected in the TV's
     * statuses, because the adapter sets the GUID from the video's toString.
     */
    private static final String GUID = "example-video-1";
    /**
     * Both tracks share the second builder argument, 2, which is the type currentAudioTrackId
     * matches. The first argument, 2 or 3, is the id that tells English from French.
     */
    private static final VideoTrackInfo ENGLISH = new VideoTrackInfo.Builder(2, 2).setLanguage("en").setName("English").build();
    private static final VideoTrackInfo FRENCH = new VideoTrackInfo.Builder(3, 2).setLanguage("fr").setName("French").build();

    /** Fire TVs run the host's TV app with audio track choice; smart play offers a TV every time. */
    private static final String CONFIG = "{\"data\": {\"items\": [{\"sdkMode\": \"ACTIVE\","
            + " \"screenDevices\": {\"firetv\": {\"appName\": \"Rig TV app\", \"dialName\": \"" + SdkRig.TV_APP + "\","
            + " \"appStoreId\": \"B0RIG\", \"featuresInfo\": {\"isAudioTrackEnabled\": true}}},"
            + " \"uiConfig\": {\"flowConfig\": {\"smartPlay\": {\"smartPlayCardFrequency\": 1}}}}]}}";

    /**
     * The single TV is created with the test instance, so each test gets a fresh one.
     */
    private final DialTv mTv = new DialTv("127.0.101.2", "Amazon", "AFTMM");
    /**
     * Holds the status codes that request callbacks received, one per report; tests where the
     * video stays on the TV expect it to be empty.
     */
    private final List<Integer> mRequestPhonePlays = new CopyOnWriteArrayList<>();
    private SdkRig mRig;
    private ExampleShapedAdapter mAdapter;
    private DeviceInstance mDevice;
    private Activity mHost;

    @Before
    public void setUp() throws Exception {
        // Earlier tests' device models still listen on the broadcast manager singleton
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the static instance makes the next getInstance build a new manager. That is why
        // this runs before the rig creates the SDK's models.
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(CONFIG, mTv);
        mAdapter = new ExampleShapedAdapter();
        // Init uses the example-shaped adapter so the SDK gets this adapter's metadata and
        // streams; that is why the wait for ACTIVE follows explicitly.
        mRig.init(SdkRig.APP_ID, mAdapter);
        SdkRig.idleUntil("SDK ACTIVE", () -> BelsarioContext.getInstance().isSDKActive());
        mDevice = mRig.awaitDevices(1).get(0);
        // The TV app is started up front, so both the device card flow and connectTv find it
        // running.
        mRig.startTvApp(mDevice);
        mHost = mRig.startActivity(Activity.class, null);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void smartPlayLetsTheUserPickTheTvThenPlaysTheVideoThereAndShowsThePlayerCard() {
        BelsarioRequest request = new BelsarioRequest(GUID, GUID, 5000);
        // The callback should fire only if the video goes to the phone; the final checks expect it
        // never did.
        request.setCallback(status -> mRequestPhonePlays.add(status.getStatusCode()));
        BelsarioContext.getInstance().smartPlay(mHost, request);

        RemoteActivity remote = mRig.openRemoteActivity(mHost);
        SdkRig.idle();
        assertTrue(BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
        ListView list = remote.findViewById(R.id.deviceList_list);
        ListAdapter devices = list.getAdapter();
        // Finds the rig's TV among the listed devices by equality with the discovered
        // DeviceInstance.
        int tvPosition = -1;
        for (int i = 0; i < devices.getCount(); i++) {
            if (mDevice.equals(devices.getItem(i))) {
                tvPosition = i;
            }
        }
        list.performItemClick(list.getChildAt(tvPosition), tvPosition, devices.getItemId(tvPosition));

        // Picking the TV launches the app, connects and starts the video, and then the player card
        // comes on top.
        PlayerCardContract.View card = awaitPlayerCard();
        assertEquals(SdkRig.TV_APP, mTv.getRunningApp());
        assertEquals(mDevice, CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice());
        // The request's offset of 5000 must arrive as the TV's stream position, together with this
        // GUID and a playing state.
        VideoStatus status = awaitTvStatus("playing at 5000", s -> VideoStatus.PLAYER_STATE_PLAYING == s.getPlayerState()
                && GUID.equals(s.getGuid()) && 5000 == s.getStreamPosition());
        assertEquals("Big Buck Bunny", status.getTitle());
        assertEquals("Big Buck Bunny", ((TextView) cardView(card).findViewById(R.id.vzb_footer_player_layout_title)).getText().toString());
        assertTrue(mRequestPhonePlays.isEmpty());
        // Neither the request's callback nor the adapter's phone player was used.
        assertNull(mAdapter.playedOnPhone);
    }

    @Test
    public void smartPlayWithTheTvConnectedPlaysThereWithoutAsking() {
        // With the TV already connected, the legacy smartPlay returns true and goes straight to
        // the TV.
        connectTv();

        assertTrue(BelsarioContext.getInstance().smartPlay(mHost, GUID, 0));

        // No device selection: the first card the SDK shows is the player card
        mRig.openRemoteActivity(mHost);
        awaitPlayerCard();
        awaitTvStatus("playing", s -> VideoStatus.PLAYER_STATE_PLAYING == s.getPlayerState() && GUID.equals(s.getGuid()));
    }

    @Test
    public void playPauseAndSeekFromTheCardReachTheTvAndItsStatusUpdatesTheCard() {
        // Starts at 90000 ms, that is 1 min 30 s, so the label and the rewind have a known value.
        View card = cardView(playOnConnectedTv(90_000));
        View playPause = card.findViewById(R.id.vzb_player_control_button_play_pause);
        TextView position = card.findViewById(R.id.videoSeekBar_positionLabel);
        SdkRig.idleUntil("card shows 01:30", () -> StringUtils.getDisplayTimeText(90_000).equals(position.getText().toString()));
        // While the video plays, the button is enabled and described as pause.
        assertTrue(playPause.isEnabled());
        assertEquals(mRig.app.getString(R.string.vzb_accessibility_pause), playPause.getContentDescription());

        // The first click pauses. The card switches its description to play only after the TV's
        // paused status comes back.
        playPause.performClick();
        awaitTvStatus("paused", s -> VideoStatus.PLAYER_STATE_PAUSED == s.getPlayerState());
        SdkRig.idleUntil("card offers play", () ->
                mRig.app.getString(R.string.vzb_accessibility_play).contentEquals(playPause.getContentDescription()));

        // Rewind goes back 30 s from where the TV last said it was
        card.findViewById(R.id.vzb_player_control_button_rewind_30_seconds).performClick();
        // Paused at 90000, a 30 s rewind gives 90000 − 30000 = 60000, the position the TV must
        // report.
        awaitTvStatus("at 60000", s -> 60_000 == s.getStreamPosition());
        SdkRig.idleUntil("card shows 01:00", () -> StringUtils.getDisplayTimeText(60_000).equals(position.getText().toString()));

        // The second click resumes playback, and the description turns back to pause.
        playPause.performClick();
        awaitTvStatus("playing", s -> VideoStatus.PLAYER_STATE_PLAYING == s.getPlayerState());
        SdkRig.idleUntil("card offers pause", () ->
                mRig.app.getString(R.string.vzb_accessibility_pause).contentEquals(playPause.getContentDescription()));
    }

    @Test
    public void choosingAnAudioTrackOnTheTrackCardSendsItToTheTv() {
        PlayerCardContract.View card = playOnConnectedTv(0);
        // Waits until the TV reports English as its current audio track before the track card is
        // opened.
        awaitTvStatus("english", s -> ENGLISH.getId() == currentAudioTrackId(s));

        // The card's audio button, which the SDK's theme adds for a TV whose config enables audio tracks
        View audio = cardView(card).findViewById(R.id.vzb_player_control_button_audio_track_selection);
        // The button turns enabled asynchronously after the card shows, so the test waits for it
        // before clicking.
        SdkRig.idleUntil("audio button enabled", audio::isEnabled);
        audio.performClick();
        SdkRig.idleUntil("track card", () -> BelsarioUi.getStackManager().getTopFragment() instanceof TrackSelectionCardContract.View);
        ListView tracks = BelsarioUi.getStackManager().getTopFragment().requireView().findViewById(R.id.vzb_track_selection_list_view);
        // The track list fills asynchronously; it must hold exactly the two tracks from the stream
        // info.
        SdkRig.idleUntil("two tracks listed", () -> null != tracks.getAdapter() && 2 == tracks.getAdapter().getCount());
        assertEquals(FRENCH.getId(), ((VideoTrackInfo) tracks.getAdapter().getItem(1)).getId());
        // Clicks position 1, which the check above showed is French, with an id of 1 as well.
        tracks.performItemClick(null, 1, 1);

        awaitTvStatus("french", s -> FRENCH.getId() == currentAudioTrackId(s));
        // After the choice, the track card closes and the player card is on top again.
        SdkRig.idleUntil("back to the player card", () -> BelsarioUi.getStackManager().getTopFragment() instanceof PlayerCardContract.View);
    }

    @Test
    public void aPlayerCardOpenedMidVideoShowsTheTvsPositionWithinTwoSeconds() {
        connectTv();
        // Plays at 90000 and waits until the TV is playing before the card opens, so the card
        // joins mid-video.
        assertTrue(BelsarioContext.getInstance().smartPlay(mHost, GUID, 90_000));
        awaitTvStatus("playing", s -> VideoStatus.PLAYER_STATE_PLAYING == s.getPlayerState());
        mRig.openRemoteActivity(mHost);
        View card = cardView(awaitPlayerCard());
        TextView position = card.findViewById(R.id.videoSeekBar_positionLabel);
        // Uses wall-clock time, because the bound is on the real time the TV's status takes to
        // reach the card.
        long opened = System.currentTimeMillis();
        SdkRig.idleUntil("the TV's position", () -> position.getText().toString().startsWith("1:3"));
        // 2500 ms allows 500 ms on top of the two seconds the test is named for.
        assertTrue(System.currentTimeMillis() - opened < 2500);
        // The seek bar's thumb is there too, from the first status on
        assertEquals(90_000, ((SeekBar) card.findViewById(R.id.videoSeekBar_seekBar)).getProgress());
    }

    @Test
    public void theHostDisconnectingWithThePlayerCardOpenKeepsRunning() throws Exception {
        View card = cardView(playOnConnectedTv(0));
        // Ends the session from the host side while the player card is still showing.
        BelsarioContext.getInstance().getSessionManager().disconnectSession();

        // The TV's next status (once a second) reaches the card's controls with no TV connected
        for (long until = System.currentTimeMillis() + 2500; System.currentTimeMillis() < until; Thread.sleep(50)) {
            // Idles every 50 ms for 2.5 s of wall time, which spans at least two of the TV's
            // once-a-second statuses.
            SdkRig.idle();
        }
        // The session is gone, yet the card stays attached after those statuses were handled.
        assertNull(CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice());
        assertTrue(card.isAttachedToWindow());
    }

    @Test
    public void playVideoOnPhoneHandsTheVideoBackAtThePositionTheTvReached() {
        View card = cardView(playOnConnectedTv(90_000));
        // Rewinds from 90000 to 90000 − 30000 = 60000 while playing, and the status at 60000 is
        // the one handed back.
        SdkRig.idleUntil("rewind enabled", () -> card.findViewById(R.id.vzb_player_control_button_rewind_30_seconds).isEnabled());
        card.findViewById(R.id.vzb_player_control_button_rewind_30_seconds).performClick();
        VideoStatus reached = awaitTvStatus("at 60000", s -> 60_000 == s.getStreamPosition());

        // A smart play without a request hands the video to the adapter
        BelsarioContext.getInstance().playVideoOnPhone(mHost, GUID, reached.getStreamPosition(), true,
                new BelsarioStatus(BelsarioStatus.USER_SELECTED_PLAY_ON_PHONE), reached);
        // The adapter records the GUID and the start position joined by @, here GUID@60000, and it
        // also receives the TV's last status.
        assertEquals(GUID + "@60000", mAdapter.playedOnPhone);
        assertEquals(60_000, mAdapter.lastVideoStatus.getStreamPosition());

        // After a smart play with a request, its callback is told instead
        mAdapter.playedOnPhone = null;
        BelsarioRequest request = new BelsarioRequest(GUID, GUID, 0);
        request.setCallback(status -> mRequestPhonePlays.add(status.getStatusCode()));
        BelsarioContext.getInstance().smartPlay(mHost, request);
        // The hand-back is made only once the workflow holds this request, which routes it to the
        // request's callback.
        SdkRig.idleUntil("request in the workflow", () -> request == BelsarioUi.getWorkflowManager().getLastWorkflowState().getSmartPlayRequest());
        BelsarioContext.getInstance().playVideoOnPhone(mHost, GUID, 60_000, true,
                new BelsarioStatus(BelsarioStatus.USER_SELECTED_PLAY_ON_PHONE), reached);
        // Exactly one code was reported, the user's choice of the phone.
        assertEquals(Arrays.asList(BelsarioStatus.USER_SELECTED_PLAY_ON_PHONE), mRequestPhonePlays);
        assertNull(mAdapter.playedOnPhone);
    }

    @Test
    public void metadataThatFailsToLoadPlaysTheVideoOnThePhone() {
        // From here on, getMetadataFromVideo fails with a BAD_ARGS error instead of building
        // metadata.
        mAdapter.failMetadata = true;

        // Legacy form: the adapter plays it at the asked offset
        assertTrue(BelsarioContext.getInstance().smartPlay(mHost, GUID, 1234));
        // The phone play happens asynchronously, so the test waits for the adapter's record.
        SdkRig.idleUntil("played on phone", () -> null != mAdapter.playedOnPhone);
        assertEquals(GUID + "@1234", mAdapter.playedOnPhone);

        // Request form: the request's callback is told why
        BelsarioRequest request = new BelsarioRequest(GUID, GUID, 0);
        request.setCallback(status -> mRequestPhonePlays.add(status.getStatusCode()));
        BelsarioContext.getInstance().smartPlay(mHost, request);
        SdkRig.idleUntil("request told", () -> !mRequestPhonePlays.isEmpty());
        // Only the metadata failure code is reported; the legacy call before it added nothing to
        // the list.
        assertEquals(Arrays.asList(BelsarioStatus.FAILED_TO_RESOLVE_METADATA), mRequestPhonePlays);

        SdkRig.idle();
        // After both failures, no activity was started over the host, no TV is connected, and the
        // TV reports no running app.
        assertNull(shadowOf(mHost).peekNextStartedActivity());
        assertNull(CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice());
        assertNull(mTv.getRunningApp());
    }

    // ----------------------------------------------------------------------

    /** The TV selected and connected, as the device card does. */
    private void connectTv() {
        ICurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        model.select(mDevice);
        // Selects the device before launching and connecting it, in the same order the device card
        // uses.
        model.launchAndConnect(mDevice);
        SdkRig.idleUntil("TV connected", () -> CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == model.getSelectedDeviceState());
        // Also waits until the rig sees a status from the TV, so later waits start with the
        // session's status flowing.
        SdkRig.idleUntil("session", () -> null != mRig.tvStatus());
    }

    /** Legacy smart play at position with the TV connected; returns the player card. */
    private PlayerCardContract.View playOnConnectedTv(long position) {
        connectTv();
        assertTrue(BelsarioContext.getInstance().smartPlay(mHost, GUID, position));
        mRig.openRemoteActivity(mHost);
        PlayerCardContract.View card = awaitPlayerCard();
        // Both the playing state and the exact requested position must be reported before the card
        // is returned.
        awaitTvStatus("playing", s -> VideoStatus.PLAYER_STATE_PLAYING == s.getPlayerState() && position == s.getStreamPosition());
        return card;
    }

    /** Waits for the player card on top; meanwhile starts listening to the TV's status. */
    private PlayerCardContract.View awaitPlayerCard() {
        SdkRig.idleUntil("player card", () -> {
            mRig.tvStatus();
            Fragment top = BelsarioUi.getStackManager().getTopFragment();
            // Requires a non-null view so that cardView's requireView does not throw.
            return top instanceof PlayerCardContract.View && null != top.getView();
        });
        return (PlayerCardContract.View) BelsarioUi.getStackManager().getTopFragment();
    }

    private static View cardView(PlayerCardContract.View card) {
        // The contract view is cast to BaseFragment to reach its root view.
        return ((BaseFragment<?>) card).requireView();
    }

    /**
     * Waits for the host's video client (of the session on the TV) to hold a status from the TV
     * app that passes check; returns it.
     */
    private VideoStatus awaitTvStatus(String what, Predicate<VideoStatus> check) {
        SdkRig.idleUntil(what, () -> {
            VideoStatus status = mRig.tvStatus();
            // A null status, before any has arrived from the TV, counts as not yet passed.
            return null != status && check.test(status);
        });
        return mRig.tvStatus();
    }

    private static long currentAudioTrackId(VideoStatus status) {
        // Returns -1 when there are no track statuses or none has a current track of type 2.
        // Because -1 matches neither track id, waits on it keep polling.
        if (null == status.getVideoTracksStatus()) {
            return -1;
        }
        for (VideoTrackStatus trackStatus : status.getVideoTracksStatus()) {
            // Null entries and entries with no current track are skipped.
            VideoTrackInfo current = (null != trackStatus) ? trackStatus.getCurrentTrack() : null;
            if (null != current && 2 == current.getType()) {
                return current.getId();
            }
        }
        return -1;
    }

    /**
     * An adapter of the example host's shape: its one video's metadata, a stream with two audio
     * tracks, and a phone player that records what it was asked to play.
     */
    private static class ExampleShapedAdapter extends SdkRig.Adapter {

        /**
         * Volatile because the test sets it while the SDK calls the adapter, possibly from another
         * thread.
         */
        volatile boolean failMetadata;
        /**
         * The last status given to playOnLocalDevice, kept so the hand-back test can check its
         * position.
         */
        volatile VideoStatus lastVideoStatus;

        @Override
        public void getMetadataFromVideo(@NonNull Object appVideo, @NonNull ICommandCallback<VideoMetadata> callback) {
            if (failMetadata) {
                // The error goes to the callback and no metadata is built.
                callback.onFailure(BelsarioError.newError("BAD_ARGS", "No metadata for " + appVideo));
                return;
            }
            VideoMetadata metadata = new VideoMetadata();
            // The GUID is the video's string, so the GUID sent in is the GUID that comes back.
            metadata.setGUID(appVideo.toString());
            metadata.setTitle("Big Buck Bunny");
            metadata.setSubtitle("Blender Foundation");
            callback.onSuccess(metadata);
        }

        @Override
        public void getStreamingInfoFromVideo(@NonNull Object appVideo, @NonNull ScreenType screenType,
                                              @NonNull ICommandCallback<VideoStreamInfo> callback) {
            VideoStreamInfo streamInfo = new VideoStreamInfo();
            // The URL is built from the video, and both tracks go with every stream for any screen
            // type.
            streamInfo.setVideoURL("http://127.0.0.1/example/" + appVideo + ".m3u8");
            streamInfo.setTracks(Arrays.asList(ENGLISH, FRENCH));
            callback.onSuccess(streamInfo);
        }

        @Override
        public void playOnLocalDevice(@NonNull Context context, @NonNull Object appVideo, long startPosition,
                                      boolean autoPlay, VideoStatus lastVideoStatus) {
            this.lastVideoStatus = lastVideoStatus;
            // Records the status, then lets the rig's adapter record the phone play itself.
            super.playOnLocalDevice(context, appVideo, startPosition, autoPlay, lastVideoStatus);
        }
    }
}
