// Automatic device selection waiting, for discovery's minimum time, for the TV a caller pinned: the
// finding device card shows the cloud config's texts, and its button closes it for the device list.
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardContract;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;

@RunWith(RobolectricTestRunner.class)
public class AutomaticDeviceSelectionManagerTest {

    /**
     * The finding entry of cardConfig supplies every string the test asserts, and
     * automaticDeviceSelection sets a 60 s minimum wait counted from the start of discovery.
     */
    private static final String CONFIG = "{\"data\": {\"items\": [{\"sdkMode\": \"ACTIVE\", \"screenDevices\": {"
            + SdkRig.FIRETV_SCREEN_DEVICE + "}, \"uiConfig\": {\"flowConfig\": {\"automaticDeviceSelection\":"
            + " {\"minimumWaitTimeInSecondsSinceDiscoveryStarted\": 60}}, \"cardConfig\": {\"finding\": {"
            + "\"cardFindingDeviceTitle\": \"Looking for TVs\", \"cardFindingDeviceSubtitle\": \"On your Wi-Fi\","
            + " \"cardFindingDeviceConfirmActionLabel\": \"Pick one myself\", \"singleDevice\": \"Looking for your TV\","
            + " \"multipleDevice\": \"Any TV will do\"}}}}]}}";

    private SdkRig mRig;
    private Activity mHost;

    @Before
    public void setUp() throws Exception {
        // Only CONFIG is passed to the rig here, with no TV objects alongside it.
        mRig = new SdkRig(CONFIG);
        // Setup waits until the SDK reports active, as the config's ACTIVE mode asks, before any
        // flow starts.
        mRig.initAndAwaitActive();
        mHost = mRig.startActivity(Activity.class, null);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void waitingForItsTvShowsTheFindingCardWhoseButtonGoesToTheDeviceList() {
        // A caller pins the TV to select, as HomeFlows does, and starts the cast icon flow
        EntryPointManager entryPoint = BelsarioUi.getWorkflowManager().getEntryPointManager();
        // The policy lives in the entry point's workflow state, so it has to be set before
        // castIcon starts the flow that reads it.
        AutomaticDeviceSelectionState selection = entryPoint.getWorkflowState().getAutomaticDeviceSelectionState();
        selection.setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceAttributes, true);
        selection.setPolicyDeviceType("firetv", "Living room");
        entryPoint.castIcon(mHost);

        RemoteActivity remote = mRig.openRemoteActivity(mHost);
        // The flow reaches the card asynchronously, so the test polls the stack's top card instead
        // of idling a fixed time.
        SdkRig.idleUntil("finding card", () -> BelsarioUi.getStackManager().getTopFragment() instanceof FindingDeviceCardContract.View);
        assertEquals("Looking for TVs", text(remote, R.id.vzb_findingDevice_title));
        assertEquals("On your Wi-Fi", text(remote, R.id.vzb_findingDevice_subtitle));
        // The text shows the singleDevice string rather than multipleDevice because the policy
        // pins one device.
        assertEquals("Looking for your TV", text(remote, R.id.vzb_findingDevice_text));
        // The close button carries the confirm action label.
        assertEquals("Pick one myself", text(remote, R.id.vzb_findingDevice_close));

        remote.findViewById(R.id.vzb_findingDevice_close).performClick();
        // The test passes only once the device selection card has replaced the finding card at the
        // top of the stack.
        SdkRig.idleUntil("device list", () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView in the activity, or the cast or getText fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
