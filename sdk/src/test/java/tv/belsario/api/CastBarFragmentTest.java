// The cast bar a host puts in its activity (CastBarFragment): it follows a stand-in Fire TV as it
// appears, connects and plays, tells the host's CastBarVisibilityListener when it shows and
// hides, and while the TV plays its mini player shows the TV app's video and pauses it.
package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.R;
import tv.belsario.api.session.VideoClient;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.sync.StandInTvApp;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.castbar.view.MiniPlayerLayout;
import tv.belsario.ui.castbar.viewmodel.CastBarLayoutViewModel;
import tv.belsario.ui.castbar.viewmodel.CastBarState;
import tv.belsario.ui.castbar.viewmodel.MiniPlayerLayoutViewModel;

@RunWith(RobolectricTestRunner.class)
public class CastBarFragmentTest {

    private static final String GUID = "video-1";
    /** The cloud lets the bar show in every state (only PLAYING shows by default). */
    private static final String CONFIG = "{\"data\": {\"items\": [{\"sdkMode\": \"ACTIVE\", \"screenDevices\": {"
            + SdkRig.FIRETV_SCREEN_DEVICE + "}, \"uiConfig\": {\"flowConfig\": {\"castBar\": {"
            + "\"notConnectedStateVisibility\": true, \"connectingStateVisibility\": true, \"connectedStateVisibility\": true}}}}]}}";

    private final DialTv mTv = new DialTv("127.0.121.2", "Amazon", "AFTMM");
    private SdkRig mRig;

    /** A host activity holding the cast bar; it records what the bar's listener is told. */
    public static class Host extends AppCompatActivity {
        final List<String> told = new CopyOnWriteArrayList<>();
        CastBarFragment castBar;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_Belsario);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(View.generateViewId());
            setContentView(container);
            castBar = new CastBarFragment();
            castBar.setCallback(new CastBarVisibilityListener() {
                @Override
                public void onCastBarShown() {
                    told.add("shown");
                }

                @Override
                public void onCastBarHidden() {
                    told.add("hidden");
                }
            });
            getSupportFragmentManager().beginTransaction().add(container.getId(), castBar).commitNow();
        }

        View bar() {
            return castBar.requireView();
        }

        String text(int id) {
            TextView view = bar().findViewById(id);
            return (null != view) ? view.getText().toString() : null;
        }
    }

    @Before
    public void setUp() throws Exception {
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(CONFIG, mTv);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void barShowsEachStateAsTheTvAppearsConnectsAndPlaysAndTellsItsListener() throws Exception {
        // The phone is off the TV's network: no device, no bar
        mRig.setWifiConnected(false);
        mRig.init(SdkRig.APP_ID, new SdkRig.Adapter());
        Host host = mRig.startActivity(Host.class, null);
        assertEquals(View.GONE, host.bar().getVisibility());
        assertEquals(Arrays.asList("hidden"), host.told);

        // On the Wi-Fi the TV appears: the bar offers it
        mRig.setWifiConnected(true);
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        SdkRig.idleUntil("not connected bar", () -> "Start casting now".equals(host.text(R.id.subtitle_view)));
        assertEquals(View.VISIBLE, host.bar().getVisibility());
        assertEquals(device.mFriendlyName, host.text(R.id.title_view));

        // A tap on the bar connects to the TV it offers
        mRig.startTvApp(device);
        host.bar().findViewById(R.id.rl_cast_bar).performClick();
        SdkRig.idleUntil("connected bar", () -> "You're Connected".equals(host.text(R.id.subtitle_view)));
        assertEquals(device.mFriendlyName, host.text(R.id.title_view));

        // The video plays on the TV: the bar becomes the mini player
        BelsarioContext.getInstance().smartPlay(host, GUID, 0);
        SdkRig.idleUntil("mini player", () -> miniPlayer(host) != null);

        // Off the network again: no device, the bar hides
        mRig.setWifiConnected(false);
        SdkRig.idleUntil("bar hidden", () -> View.GONE == host.bar().getVisibility());
        assertEquals(Arrays.asList("hidden", "shown", "hidden"), host.told);
    }

    @Test
    public void aStoppedBarHearsTheSessionAgainOnlyOnceStarted() throws Exception {
        mRig.initAndAwaitActive();
        mRig.awaitDevices(1);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        SdkRig.idleUntil("not connected bar", () -> "Start casting now".equals(host.text(R.id.subtitle_view)));
        CastBarLayoutViewModel model = new ViewModelProvider(host).get(CastBarLayoutViewModel.class);

        // While the host is stopped, its bar hears nothing of the TV going away
        controller.pause().stop();
        mRig.setWifiConnected(false);
        SdkRig.idleUntil("no device", () -> 1 == BelsarioContext.getInstance().getSessionManager().getSessionState());
        assertEquals(CastBarState.NOT_CONNECTED, model.getStateLiveData().getValue());
        // Started again, it takes the session as it is
        controller.start().resume();
        assertEquals(CastBarState.NO_DEVICE_AVAILABLE, model.getStateLiveData().getValue());
        controller.pause().stop().destroy();
    }

    @Test
    public void miniPlayerShowsTheTvAppsVideoAndItsPauseReachesTheTv() throws Exception {
        mRig.initAndAwaitActive();
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        mRig.startTvApp(device);
        Host host = mRig.startActivity(Host.class, null);
        CurrentDeviceModelFactory.getInstance().select(device);
        CurrentDeviceModelFactory.getInstance().launchAndConnect(device);
        SdkRig.idleUntil("connected", () -> BelsarioContext.getInstance().getSessionManager().isConnected());

        BelsarioContext.getInstance().smartPlay(host, GUID, 5000);
        SdkRig.idleUntil("mini player", () -> miniPlayer(host) != null);
        ProgressBar progress = host.bar().findViewById(R.id.progress_bar);
        SdkRig.idleUntil("title of the video", () -> ("Video " + GUID).equals(host.text(R.id.title_view)));
        assertEquals(5000, progress.getProgress());
        assertEquals(StandInTvApp.DURATION_MS, progress.getMax());

        // The TV app's next status moves the bar
        VideoClient videoClient = BelsarioContext.getInstance().getSessionManager().getCurrentSession().getVideoClient();
        videoClient.seek(60_000);
        SdkRig.idleUntil("position from the TV", () -> 60_000 == progress.getProgress());

        host.bar().findViewById(R.id.button).performClick();
        SdkRig.idleUntil("paused on the TV",
                () -> VideoStatus.PLAYER_STATE_PAUSED == videoClient.getVideoStatus().getPlayerState());

        // The video stops: the mini player the bar takes out follows the video status no more
        videoClient.stop();
        SdkRig.idleUntil("mini player out", () -> null == miniPlayer(host));
        assertFalse(new ViewModelProvider(host).get(MiniPlayerLayoutViewModel.class).getVideoStatusLiveData().hasObservers());
    }

    private static MiniPlayerLayout miniPlayer(Host host) {
        FrameLayout base = host.bar().findViewById(R.id.base_layout);
        View child = (base.getChildCount() > 0) ? base.getChildAt(0) : null;
        return (child instanceof MiniPlayerLayout) ? (MiniPlayerLayout) child : null;
    }
}
