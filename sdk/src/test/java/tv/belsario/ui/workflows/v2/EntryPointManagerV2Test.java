// Sign-in before casting, as a host sets it up: after the cast icon flow has connected a TV, Play
// with a signed-out user asks the host's authentication adapter to sign the user in and plays
// nothing; once the host reports a completed sign-in (onUserAuthCompleted), the flow goes on in
// EntryPointManagerV2.postAuth and the video plays on the TV app. A video the authorization adapter
// allows, or a signed-in user's, plays at once. A TV picked after Play waits, pre-selected and not
// connected, for the sign-in, then connects and plays without the device list shown again.
package tv.belsario.ui.workflows.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.IAuthenticationAdapter;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.analytics.BelsarioAnalyticsManager.VZBAnalyticsEventType;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;

@RunWith(RobolectricTestRunner.class)
public class EntryPointManagerV2Test {

    private final User mUser = new User();
    private SdkRig mRig;
    private Activity mHost;
    private DeviceInstance mPicked;

    @Before
    public void setUp() throws Exception {
        DialTv tv = new DialTv("127.0.141.21", "Amazon", "AFTMM");
        tv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(SdkRig.FIRETV_SMART_PLAY_CONFIG, tv, new DialTv("127.0.141.22", "Amazon", "AFTSS"));
        mRig.initAndAwaitActive();
        for (DeviceInstance device : mRig.awaitDevices(2)) {
            mPicked = tv.getIp().equals(device.mInternalIP) ? device : mPicked;
        }
        mRig.startTvApp(mPicked);
        mHost = mRig.startActivity(Activity.class, null);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void playAsksASignedOutUserToSignInAndPlaysOnceTheHostIsDone() {
        connectThroughTheCastIcon();
        // Only authentication given: the default authorization allows no video
        BelsarioContext.getInstance().setAuthenticationAdapter(mUser);

        BelsarioContext.getInstance().smartPlay(mHost, "video-1", 0);
        SdkRig.idleUntil("sign-in asked", () -> !mUser.signInAsked.isEmpty());
        assertEquals(Collections.singletonList(mHost), mUser.signInAsked);
        SdkRig.idleUntil("flow ended", () -> BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager().isStateFinished());

        // A sign-in that failed, or a completion while still signed out, starts nothing
        BelsarioContext.getInstance().onUserAuthCompleted(mHost, false);
        BelsarioContext.getInstance().onUserAuthCompleted(mHost, true);
        SdkRig.idle();
        assertNotEquals("video-1", playingOnTv());

        mUser.status = "user-1";
        BelsarioContext.getInstance().onUserAuthCompleted(mHost, true);
        SdkRig.idleUntil("video-1 playing on the TV app", () -> "video-1".equals(playingOnTv()));
        assertEquals(1, mUser.signInAsked.size());
    }

    @Test
    public void anAuthorizedVideoOrASignedInUserPlaysAtOnce() {
        connectThroughTheCastIcon();
        BelsarioContext.getInstance().setAuthenticationAndAuthorizationAdapters(mUser, "free-video"::equals);

        BelsarioContext.getInstance().smartPlay(mHost, "free-video", 0);
        SdkRig.idleUntil("free-video playing on the TV app", () -> "free-video".equals(playingOnTv()));

        mUser.status = "user-1";
        BelsarioContext.getInstance().smartPlay(mHost, "video-2", 0);
        SdkRig.idleUntil("video-2 playing on the TV app", () -> "video-2".equals(playingOnTv()));
        assertTrue(mUser.signInAsked.isEmpty());
    }

    @Test
    public void aTvPickedAfterPlayConnectsOnlyOnceTheUserSignedIn() {
        List<VZBAnalyticsEventType> events = new CopyOnWriteArrayList<>();
        BelsarioContext.getInstance().getAnalyticsManager().addAnalyticsListener((type, attributes) -> events.add(type));
        BelsarioContext.getInstance().setAuthenticationAdapter(mUser);
        BelsarioContext.getInstance().smartPlay(mHost, "video-3", 0);
        RemoteActivity remote = pickTheTv();
        SdkRig.idleUntil("sign-in asked", () -> !mUser.signInAsked.isEmpty());
        assertEquals(Collections.singletonList(remote), mUser.signInAsked);
        SdkRig.idle();
        assertNull(CurrentDeviceModelFactory.getInstance().getSelectedDevice());
        assertEquals(mPicked, CurrentDeviceModelFactory.getInstance().getPreSelectedDevice());
        // Android pauses the RemoteActivity that finished with the flow
        assertTrue(remote.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(remote);

        mUser.status = "user-1";
        BelsarioContext.getInstance().onUserAuthCompleted(mHost, true);
        mRig.openRemoteActivity(mHost);
        SdkRig.idleUntil("video-3 playing on the TV app, on the player card", () -> "video-3".equals(playingOnTv())
                && BelsarioUi.getStackManager().getTopFragment() instanceof PlayerCardContract.View);
        assertEquals(mPicked, CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice());
        // The device list was shown once, before the sign-in
        events.removeIf(type -> !type.name().endsWith("DeviceSelectionCardShown"));
        assertEquals(Collections.singletonList(VZBAnalyticsEventType.VZBAnalyticsEventTypeSmartPlayDeviceSelectionCardShown), events);
    }

    /** The cast icon flow: the user picks the TV, which connects; the flow ends on its own. */
    private void connectThroughTheCastIcon() {
        BelsarioContext.getInstance().onCastIconClicked(mHost);
        pickTheTv();
        SdkRig.idleUntil("TV connected, flow ended", () -> CurrentDeviceModel.DeviceState.SCREEN_CONNECTED
                == CurrentDeviceModelFactory.getInstance().getSelectedDeviceState()
                && BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager().isStateFinished());
    }

    /** Picks the TV on the device list the flow shows; returns the activity that shows it. */
    private RemoteActivity pickTheTv() {
        RemoteActivity remote = mRig.openRemoteActivity(mHost);
        ListView list = remote.findViewById(R.id.deviceList_list);
        SdkRig.idleUntil("device list", () -> null != list.getAdapter() && list.getAdapter().getCount() > 1);
        int position = 0;
        while (!mPicked.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        return remote;
    }

    /** The guid the TV app last reported playing, or null. */
    private static String playingOnTv() {
        VideoStatus status = CurrentVideoModel.getInstance().getLastVideoStatus();
        return null != status && VideoStatus.PLAYER_STATE_PLAYING == status.getPlayerState() ? status.getGuid() : null;
    }

    /** The host's sign-in: signed out until a test sets a status; records where it was asked to sign in. */
    private static class User implements IAuthenticationAdapter {

        volatile Object status;
        final List<Activity> signInAsked = new CopyOnWriteArrayList<>();

        @Override
        public Object getUserAuthenticationStatus() {
            return status;
        }

        @Override
        public void startUserAuthentication(Activity activity) {
            signInAsked.add(activity);
        }
    }
}
