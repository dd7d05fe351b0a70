// The host's video client of a session on a stand-in Fire TV: a video started through the current
// video model plays on the stand-in TV app, whose status messages reach the client, and the
// client's commands reach the TV app.
package tv.belsario.api.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.device.ICurrentDeviceModel;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * Robolectric supplies the Android framework the SDK calls, and setUp gives every test a fresh
 * rig, a running TV app and a connected session whose video client is already being listened to.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoClientTest {

    /**
     * Every test plays this GUID through startVideo, and the first test expects the TV app to
     * report the title "Video " followed by it.
     */
    private static final String GUID = "video-1";
    /**
     * isCurrent matches a track on getId and getType together, so these three tracks are told
     * apart even where two share a language or a second Builder argument.
     */
    private static final VideoTrackInfo CAPTIONS = new VideoTrackInfo.Builder(1, 1).setLanguage("en").build();
    private static final VideoTrackInfo ENGLISH = new VideoTrackInfo.Builder(2, 2).setLanguage("en").build();
    private static final VideoTrackInfo FRENCH = new VideoTrackInfo.Builder(3, 2).setLanguage("fr").build();

    /**
     * This is the only TV the rig is given, so awaitDevices(1) in setUp is bound to return it.
     */
    private final DialTv mTv = new DialTv("127.0.6.2", "Amazon", "AFTMM");
    /**
     * A copy-on-write list, because statuses may be appended from whichever thread delivers them
     * while onStatus streams over the list on the test thread.
     */
    private final List<VideoStatus> mStatuses = new CopyOnWriteArrayList<>();
    private SdkRig mRig;
    private BelsarioSessionManager mSessionManager;
    private BelsarioSession mSession;
    private VideoClient mVideoClient;

    @Before
    public void setUp() throws Exception {
        // The app is added before the rig is built, so the TV already offers it when the SDK
        // discovers the device.
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), mTv);
        // The adapter answers at once with a URL built from the app's video object and with all
        // three tracks, which are the tracks setActiveTracks later picks from.
        mRig.init(SdkRig.APP_ID, new SdkRig.Adapter() {
            @Override
            public void getStreamingInfoFromVideo(@NonNull Object appVideo, @NonNull ScreenType screenType,
                                                  @NonNull ICommandCallback<VideoStreamInfo> callback) {
                VideoStreamInfo streamInfo = new VideoStreamInfo();
                streamInfo.setVideoURL("http://127.0.0.1/" + appVideo + ".m3u8");
                streamInfo.setTracks(Arrays.asList(CAPTIONS, ENGLISH, FRENCH));
                callback.onSuccess(streamInfo);
            }
        });
        // init completes asynchronously, so devices are awaited only once the SDK reports itself
        // active.
        SdkRig.idleUntil("SDK ACTIVE", () -> BelsarioContext.getInstance().isSDKActive());
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        mRig.startTvApp(device);

        ICurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        // The device is selected before it is launched and connected; the session manager is then
        // polled until it reports a connection.
        model.select(device);
        model.launchAndConnect(device);
        mSessionManager = BelsarioContext.getInstance().getSessionManager();
        SdkRig.idleUntil("session connected", mSessionManager::isConnected);
        mSession = mSessionManager.getCurrentSession();
        mVideoClient = mSession.getVideoClient();
        // The listener is registered last, so mStatuses only ever holds statuses of this session.
        mVideoClient.addVideoStatusListener(mStatuses::add);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    /** As the SDK starts a host's video: resolved by GUID, requested, then started on the TV. */
    private void startVideo(long position) {
        // A one-element array lets the anonymous callback hand its result to the lambda that
        // idleUntil polls.
        final VideoInfo[] video = new VideoInfo[1];
        new VideoInfo().fetchVideoInfoForGUID(GUID, new Answer<VideoInfo>() {
            @Override
            public void onSuccess(VideoInfo result) {
                video[0] = result;
            }
        });
        SdkRig.idleUntil("video info", () -> null != video[0]);
        // The video is set as requested before start is called; the first test checks that
        // getRequestedVideo is null once the video has started.
        CurrentVideoModel.getInstance().setRequestedVideo(video[0], position);
        final boolean[] started = new boolean[1];
        // start runs as the action of onStatus, so clearing the list, sending the command and
        // waiting for PLAYING form one step; the assertion below expects start's callback to have
        // fired by the time that status arrived.
        onStatus("playing", status -> VideoStatus.PLAYER_STATE_PLAYING == status.getPlayerState(),
                () -> CurrentVideoModel.getInstance().start(new Answer<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        started[0] = result;
                    }
                }));
        assertTrue(started[0]);
    }

    /** Runs action, then waits for a status from the TV app that passes check; returns the latest. */
    private VideoStatus onStatus(String what, Predicate<VideoStatus> check, Runnable action) {
        // The list is cleared before the action rather than after it, so a status left over from
        // an earlier step cannot end the wait, and none caused by the action is lost.
        mStatuses.clear();
        action.run();
        SdkRig.idleUntil(what, () -> mStatuses.stream().anyMatch(check));
        // The return value is the client's latest status, which can be newer than the one that
        // matched check.
        return mVideoClient.getVideoStatus();
    }

    @Test
    public void videoStartedThroughTheVideoModelPlaysOnTheTvAndItsStatusReachesTheHost() {
        startVideo(5000);

        // Still the session the video was started in
        assertSame(mSession, mSessionManager.getCurrentSession());
        VideoStatus status = mVideoClient.getVideoStatus();
        // Guid, title and position all come from the TV app's status; the position equals the 5000
        // passed to startVideo.
        assertEquals(GUID, status.getGuid());
        assertEquals("Video " + GUID, status.getTitle());
        assertEquals(5000, status.getStreamPosition());
        assertTrue(status.getStreamDuration() > 0);
        assertEquals(GUID, CurrentVideoModel.getInstance().getCurrentVideo().getGUID());
        assertNull(CurrentVideoModel.getInstance().getRequestedVideo());
    }

    @Test
    public void playPauseSeekAndTrackSelectionReachTheTvApp() {
        startVideo(0);

        // Each onStatus waits for its status before the next command is sent, so the TV app
        // receives pause, seek and play in that order.
        onStatus("paused", status -> VideoStatus.PLAYER_STATE_PAUSED == status.getPlayerState(), mVideoClient::pause);
        onStatus("seeked", status -> 60_000 == status.getStreamPosition(), () -> mVideoClient.seek(60_000));
        onStatus("playing", status -> VideoStatus.PLAYER_STATE_PLAYING == status.getPlayerState(), mVideoClient::play);

        // With the two-argument form, FRENCH appears among getVideoTracksStatus() while the single
        // getVideoTrackStatus() reports no current track.
        VideoStatus status = onStatus("french", s -> isCurrent(s, FRENCH),
                () -> mVideoClient.setActiveTracks(Collections.singletonList(FRENCH), 2));
        assertNull(status.getVideoTrackStatus().getCurrentTrack());
        // With the one-argument form, the single getVideoTrackStatus() reports CAPTIONS as its
        // current track.
        status = onStatus("captions", s -> isCurrent(s, CAPTIONS),
                () -> mVideoClient.setActiveTracks(Collections.singletonList(CAPTIONS)));
        assertEquals(CAPTIONS.getId(), status.getVideoTrackStatus().getCurrentTrack().getId());
    }

    @Test
    public void aDroppedConnectionStopsTheVideoForTheHost() {
        startVideo(0);

        // Stopping the relay drops the connection; the client then reports STOPPED_ON_DISCONNECT
        // and the video model no longer holds a current video.
        onStatus("stopped on disconnect", status -> VideoStatus.PLAYER_STATE_STOPPED_ON_DISCONNECT == status.getPlayerState(),
                this::stopRelay);
        assertNull(CurrentVideoModel.getInstance().getCurrentVideo());
    }

    @Test
    public void afterAReconnectTheHostFindsTheVideoStillPlayingOnTheTv() {
        startVideo(7000);

        // Losing Wi-Fi ends the session, and the current video is cleared while it is gone.
        mRig.setWifiConnected(false);
        SdkRig.idleUntil("session gone", () -> !mSessionManager.isConnected());
        assertNull(CurrentVideoModel.getInstance().getCurrentVideo());
        mRig.setWifiConnected(true);
        SdkRig.idleUntil("reconnected", mSessionManager::isConnected);

        // After the reconnect the model again holds the video with the GUID and the 7000 position
        // it was started with, and the session manager reports that it reconnected.
        VideoInfo video = CurrentVideoModel.getInstance().getCurrentVideo();
        assertEquals(GUID, video.getGUID());
        assertEquals(7000, CurrentVideoModel.getInstance().getCurrentVideoPosition());
        assertTrue(mSessionManager.didReconnect());
    }

    private void stopRelay() {
        try {
            // The checked InterruptedException is rethrown as an AssertionError so this method can
            // serve as the Runnable that onStatus takes.
            mRig.relay.stop(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Null track statuses and statuses without a current track are skipped; the result is true
     * only when one current track has both the same id and the same type as track.
     */
    private static boolean isCurrent(VideoStatus status, VideoTrackInfo track) {
        for (VideoTrackStatus trackStatus : status.getVideoTracksStatus()) {
            VideoTrackInfo current = (null != trackStatus) ? trackStatus.getCurrentTrack() : null;
            if (null != current && current.getId() == track.getId() && current.getType() == track.getType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests only supply onSuccess; any failure throws an AssertionError carrying the error's text
     * on whatever thread reports it.
     */
    private abstract static class Answer<T> implements ICommandCallback<T> {
        @Override
        public void onFailure(BelsarioError error) {
            throw new AssertionError(error.toString());
        }
    }
}
