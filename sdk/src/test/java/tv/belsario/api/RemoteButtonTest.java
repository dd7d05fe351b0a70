// The cast icon entry point as a host shows it: a tap on RemoteButton opens the device selection
// card in RemoteActivity, and a TV picked there is connected.
package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;

@RunWith(RobolectricTestRunner.class)
public class RemoteButtonTest {

    /**
     * Rig that holds the SDK, its config and both TVs; setUp builds a new one for each test and
     * tearDown closes it.
     */
    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        // Both TVs offer the rig's TV app, so either one can be picked and connected.
        DialTv livingRoom = new DialTv("127.0.8.2", "Amazon", "AFTMM");
        livingRoom.addApp(SdkRig.TV_APP, "Rig TV app", true);
        DialTv bedroom = new DialTv("127.0.8.3", "Amazon", "AFTSS");
        bedroom.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), livingRoom, bedroom);
        mRig.initAndAwaitActive();
        // Waits until both TVs are discovered, because the list check below expects each of them.
        mRig.awaitDevices(2);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void tapOpensDeviceSelectionListingTheTvsAndPickingOneConnectsIt() throws Exception {
        Activity host = mRig.startActivity(Activity.class, null);
        // The button is built on the host activity and set as its content, so the click happens in
        // an attached view hierarchy.
        RemoteButton castIcon = new RemoteButton(host);
        host.setContentView(castIcon);

        castIcon.performClick();

        // The click only asks for RemoteActivity. The rig opens it over the host, and the idle
        // runs pending work so the card is on top before the checks.
        RemoteActivity remote = mRig.openRemoteActivity(host);
        SdkRig.idle();
        assertTrue(BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
        // The card's default subtitle names the kind of phone device in place of its placeholder
        assertEquals("Cast to TV or play on phone",
                ((TextView) remote.findViewById(R.id.deviceList_subtitle)).getText().toString());
        ListView list = remote.findViewById(R.id.deviceList_list);
        ListAdapter adapter = list.getAdapter();
        List<String> ips = new ArrayList<>();
        int tvPosition = -1;
        // Collects every listed IP and keeps the position of the bedroom TV, which is the one the
        // test picks.
        for (int i = 0; i < adapter.getCount(); i++) {
            DeviceInstance device = (DeviceInstance) adapter.getItem(i);
            ips.add(device.mInternalIP);
            if ("127.0.8.3".equals(device.mInternalIP)) {
                tvPosition = i;
            }
        }
        // If either TV is missing, the failure message shows the IPs that were found.
        assertTrue(ips.toString(), ips.contains("127.0.8.2") && ips.contains("127.0.8.3"));

        // The TV app is started on the picked TV before the item click, so it is running when the
        // pick connects.
        DeviceInstance bedroom = (DeviceInstance) adapter.getItem(tvPosition);
        mRig.startTvApp(bedroom);
        list.performItemClick(list.getChildAt(tvPosition), tvPosition, adapter.getItemId(tvPosition));

        // The connection completes asynchronously, so the test idles until the selected device
        // reaches SCREEN_CONNECTED.
        SdkRig.idleUntil("bedroom TV connected", () ->
                CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED);
        assertEquals("127.0.8.3", CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice().mInternalIP);
        // Index 1 is the bedroom TV, passed second to the rig; its running app must now be the
        // rig's TV app.
        assertEquals(SdkRig.TV_APP, mRig.tvs.get(1).getRunningApp());
    }
}
