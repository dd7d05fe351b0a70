// The second cast bar of the API (MiniCastBarFragment, with its own view models): hidden while
// nothing plays, it shows the stand-in TV app's video as the TV plays it, pauses it from its
// button, hides when the video stops, and tells the host's MiniCastBarVisibilityListener.
package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.R;
import tv.belsario.api.session.VideoClient;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.minicontroller.viewmodel.MiniPlayerViewModel;

@RunWith(RobolectricTestRunner.class)
public class MiniCastBarFragmentTest {

    /**
     * A different id from the other cast bar test; the title check expects "Video " followed by
     * it.
     */
    private static final String GUID = "video-2";

    private final DialTv mTv = new DialTv("127.0.121.3", "Amazon", "AFTMM");
    private SdkRig mRig;

    /** A host activity holding the mini cast bar; it records what the bar's listener is told. */
    public static class Host extends AppCompatActivity {
        /**
         * Each listener call in order; the test expects exactly hidden, visible, hidden.
         */
        final List<String> told = new CopyOnWriteArrayList<>();
        MiniCastBarFragment bar;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme has to be set before super.onCreate so the bar's views inflate with the
            // SDK theme.
            setTheme(R.style.Theme_Belsario);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // A generated id, because the fragment transaction below needs a container id.
            container.setId(View.generateViewId());
            setContentView(container);
            bar = new MiniCastBarFragment();
            // The listener is set before the bar is added, so the "hidden" it reports when it
            // first appears with nothing playing is recorded.
            bar.setCallback(new MiniCastBarVisibilityListener() {
                @Override
                public void miniCastBarVisible() {
                    told.add("visible");
                }

                @Override
                public void miniCastBarHidden() {
                    told.add("hidden");
                }
            });
            // commitNow, not commit: the bar's view must exist when onCreate returns, since text()
            // and the test call requireView on it right away.
            getSupportFragmentManager().beginTransaction().add(container.getId(), bar).commitNow();
        }

        String text(int id) {
            // Gives null when the id is not in the bar's current layout, so a polling condition
            // reads false instead of throwing.
            TextView view = bar.requireView().findViewById(id);
            return (null != view) ? view.getText().toString() : null;
        }
    }

    @Before
    public void setUp() throws Exception {
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), mTv);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void barShowsTheTvAppsVideoWhileItPlaysAndItsPauseReachesTheTv() throws Exception {
        mRig.initAndAwaitActive();
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        // The TV app is started before connecting, so launchAndConnect finds it running.
        mRig.startTvApp(device);
        Host host = mRig.startActivity(Host.class, null);
        CurrentDeviceModelFactory.getInstance().select(device);
        // select makes this the current device and launchAndConnect then opens the session that
        // smartPlay needs.
        CurrentDeviceModelFactory.getInstance().launchAndConnect(device);
        SdkRig.idleUntil("connected", () -> BelsarioContext.getInstance().getSessionManager().isConnected());
        // Connected, but nothing plays
        assertEquals(View.GONE, host.bar.requireView().getVisibility());

        // Starts the video at 5000 ms; the bar should only become visible once the TV reports it
        // playing.
        BelsarioContext.getInstance().smartPlay(host, GUID, 5000);
        SdkRig.idleUntil("bar shown", () -> View.VISIBLE == host.bar.requireView().getVisibility());
        assertTrue(host.bar.isMiniPlayerVisible());

        // The TV app's next status fills the player
        VideoClient videoClient = BelsarioContext.getInstance().getSessionManager().getCurrentSession().getVideoClient();
        // A seek to 60000 ms makes the TV app send a new status, and the bar's progress bar,
        // counted in milliseconds, must follow it.
        videoClient.seek(60_000);
        ProgressBar progress = host.bar.requireView().findViewById(R.id.progress_bar);
        SdkRig.idleUntil("position from the TV", () -> 60_000 == progress.getProgress());
        assertEquals("Video " + GUID, host.text(R.id.title_view));
        // The subtitle is expected as "Casting to" plus the TV's friendly name, all in upper case.
        assertEquals(("Casting to " + device.mFriendlyName).toUpperCase(), host.text(R.id.subtitle_view));

        // Tapping the bar's button while the video plays should pause it on the TV, seen through
        // the video client's own status.
        host.bar.requireView().findViewById(R.id.button).performClick();
        SdkRig.idleUntil("paused on the TV",
                () -> VideoStatus.PLAYER_STATE_PAUSED == videoClient.getVideoStatus().getPlayerState());

        videoClient.stop();
        // Once the video stops, the bar goes back to GONE.
        SdkRig.idleUntil("bar hidden", () -> View.GONE == host.bar.requireView().getVisibility());
        assertEquals(Arrays.asList("hidden", "visible", "hidden"), host.told);
        // The players the bar let go observe the video status no more
        assertFalse(new ViewModelProvider(host.bar).get(MiniPlayerViewModel.class).getVideoStatusLiveData().hasObservers());
    }
}
