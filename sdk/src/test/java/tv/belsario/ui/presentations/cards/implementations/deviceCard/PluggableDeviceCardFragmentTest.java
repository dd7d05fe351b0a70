// The device card filled by the card plugins the SDK registers with its plugin manager: once the
// TV the cast icon offers connects, its d-pad (TVRemotePlugin) sends key events that reach the
// stand-in TV app, and when the TV app goes to its search screen the search plugin takes the card
// and its query reaches the TV app's UI state.
package tv.belsario.ui.presentations.cards.implementations.deviceCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.session.BelsarioEvent;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.sync.StandInTvApp;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.plugin.search.simple.SearchPluginFullView;
import tv.belsario.ui.plugin.tvRemote.TVRemotePluginFullView;
import tv.belsario.ui.presentations.views.DPadView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PluggableDeviceCardFragmentTest {

    /**
     * The TV is a field so setUp can add the rig's TV app to it before the rig is built.
     */
    private final DialTv mTv = new DialTv("127.0.121.4", "Amazon", "AFTMM");
    private SdkRig mRig;
    private StandInTvApp mTvApp;
    /**
     * This is the device card fragment every test drives, taken from the top of the stack once
     * setUp has seen it appear.
     */
    private PluggableDeviceCardFragment mCard;

    @Before
    public void setUp() throws Exception {
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), mTv);
        mRig.initAndAwaitActive();
        DeviceInstance device = mRig.awaitDevices(1).get(0);
        // The TV app is started on the discovered device. Its handle lets the tests switch its
        // route and read its UI state.
        mTvApp = mRig.startTvApp(device);

        // The cast icon connects to the only TV around and shows the device card
        Activity host = mRig.startActivity(Activity.class, null);
        BelsarioContext.getInstance().onCastIconClicked(host);
        mRig.openRemoteActivity(host);
        SdkRig.idleUntil("device card", () -> BelsarioUi.getStackManager().getTopFragment() instanceof PluggableDeviceCardFragment);
        mCard = (PluggableDeviceCardFragment) BelsarioUi.getStackManager().getTopFragment();
        // setUp returns only once the session is connected. Each test can then wait for plugin
        // views in a card that is already tied to the TV.
        SdkRig.idleUntil("connected", () -> BelsarioContext.getInstance().getSessionManager().isConnected());
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void dPadKeyReachesTheTvApp() {
        // Plugins add their views to the card after it shows, so each test first waits for the TV
        // remote view to appear in the card's tree.
        SdkRig.idleUntil("TV remote in the card", () -> null != find(mCard.requireView(), TVRemotePluginFullView.class));
        // A copy-on-write list lets the event callback add items while the wait loop reads them,
        // with no locking.
        List<BelsarioEvent> echoed = new CopyOnWriteArrayList<>();
        // The stand-in TV app sends back each event it receives
        BelsarioContext.getInstance().getPluginManager().registerForEvent("tv.belsario.dpad", echoed::add);

        // The d-pad is searched for inside the TV remote plugin view, not the whole card, so only
        // that plugin's d-pad is clicked.
        DPadView dPad = find(find(mCard.requireView(), TVRemotePluginFullView.class), DPadView.class);
        dPad.performDirectionClick(DPadView.DIRECTION_UP);

        SdkRig.idleUntil("d-pad event back from the TV app", () -> !echoed.isEmpty());
        // The first echoed event must carry the pressed direction as "UP" in its data.
        assertEquals("UP", echoed.get(0).getData().optString("direction"));
    }

    @Test
    public void tvRemoteStaysOnTheCard() {
        SdkRig.idleUntil("TV remote in the card", () -> null != find(mCard.requireView(), TVRemotePluginFullView.class));
        View remote = find(mCard.requireView(), TVRemotePluginFullView.class);
        int[] remoteAt = new int[2];
        // getLocationInWindow writes x to index 0 and y to index 1. Only y is used below.
        remote.getLocationInWindow(remoteAt);
        int[] cardAt = new int[2];
        mCard.requireView().getLocationInWindow(cardAt);

        // The remote's bottom edge must not pass the card's bottom edge. For example, with the
        // card at y 0 and 600 high, a remote at y 400 may be at most 200 high.
        assertTrue(remoteAt[1] + remote.getHeight() <= cardAt[1] + mCard.requireView().getHeight());
    }

    @Test
    public void searchQueryReachesTheTvAppsUiState() throws Exception {
        SdkRig.idleUntil("TV remote in the card", () -> null != find(mCard.requireView(), TVRemotePluginFullView.class));

        // Moving the TV app to its search route is what makes the search plugin take over the
        // card. The wait below shows it did.
        mTvApp.showRoute("search");
        SdkRig.idleUntil("search in the card", () -> null != find(mCard.requireView(), SearchPluginFullView.class));
        EditText query = find(mCard.requireView(), SearchPluginFullView.class).findViewById(R.id.full_view_search_input);
        assertNotNull(query);
        // Setting the text is enough, with no submit action. The query must then show up as typed
        // in the TV app's UI state.
        query.setText("cats");

        SdkRig.idleUntil("query in the TV app's UI state", () -> "cats".equals(mTvApp.getUIState().optString("query")));
    }

    /** The first view of type in root's tree, or null. */
    @Nullable
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }
}
