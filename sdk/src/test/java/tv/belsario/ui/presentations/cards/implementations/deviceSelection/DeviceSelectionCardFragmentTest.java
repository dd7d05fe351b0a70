// The cast icon's device selection with the card a host names in its LayoutsConfig
// (DeviceSelectionCardFragment): it lists the TVs under the cast icon card's title, and a tapped TV
// is selected and goes on to the device card.
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.views.DeviceListView;

@RunWith(RobolectricTestRunner.class)
public class DeviceSelectionCardFragmentTest {

    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        DialTv first = new DialTv("127.0.0.2", "Amazon", "AFTMM");
        first.addApp(SdkRig.TV_APP, "Rig TV app", true);
        DialTv second = new DialTv("127.0.0.3", "Amazon", "AFTMM");
        second.addApp(SdkRig.TV_APP, "Rig TV app", true);
        // Both TVs have the TV app marked installed, so the list shows two rows and the tapped one
        // can go straight on to the device card.
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), first, second);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
        // Resets the card override after the rig closes, so DeviceSelectionCardFragment isn't
        // still mapped for later tests on the shared BelsarioContext.
        BelsarioContext.getInstance().setUiConfig(new LayoutsConfig(new JSONObject()));
    }

    @Test
    public void castIconListsTheTvsAndTheTappedTvIsSelected() throws Exception {
        mRig.initAndAwaitActive();
        // Maps the device selection contract to DeviceSelectionCardFragment by class name, after
        // init has reached active.
        BelsarioContext.getInstance().setUiConfig(new LayoutsConfig(new JSONObject().put("cards", new JSONObject()
                .put(DeviceSelectionCardContract.View.class.getName(), DeviceSelectionCardFragment.class.getName()))));
        // Waiting for both TVs before the cast icon click means the card's list already holds both
        // when it first shows.
        mRig.awaitDevices(2);
        Activity host = mRig.startActivity(Activity.class, null);

        BelsarioContext.getInstance().onCastIconClicked(host);
        mRig.openRemoteActivity(host);
        SdkRig.idleUntil("device selection card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardFragment);

        Fragment card = BelsarioUi.getStackManager().getTopFragment();
        DeviceListView deviceList = card.requireView().findViewById(R.id.vzb_deviceSelection_devicesListView);
        ListView list = deviceList.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The list's title is compared with the cast icon card title from UiConfigManager, not
        // with a fixed string.
        assertEquals(UiConfigManager.getInstance().getCardCastIconTitle(),
                ((TextView) deviceList.findViewById(R.id.deviceList_title)).getText().toString());

        // The second row's device is read before the click, so the selection check compares
        // against the very item that was tapped.
        DeviceInstance tapped = (DeviceInstance) list.getAdapter().getItem(1);
        // performItemClick needs a row view, a position and an id. Here the adapter builds the
        // view for position 1, and 1 is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        SdkRig.idleUntil("tapped TV selected", () -> tapped.equals(CurrentDeviceModelFactory.getInstance().getSelectedDevice()));
        SdkRig.idleUntil("device card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceCardContract.View);
    }
}
