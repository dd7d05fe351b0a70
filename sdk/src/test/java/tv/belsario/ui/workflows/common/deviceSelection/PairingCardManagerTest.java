// Pairing from the cast icon entry point as a host shows it: picking the stand-in webOS TV on the
// device selection card shows the pairing card, whose keypad sends the PIN the user types to the TV;
// a wrong PIN keeps the card asking again, the PIN on the TV's screen pairs and the flow goes on,
// and dismissing the card lets the TV go and goes back to the TV list.
package tv.belsario.ui.workflows.common.deviceSelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.RemoteButton;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.stubs.tv.WebOsTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.presentations.views.BelsarioPinEntryContainer;

@RunWith(RobolectricTestRunner.class)
public class PairingCardManagerTest {

    /** The host's TV app as a webOS app from the LG store, installed on the TV already. */
    static final String APP = "com.acme.tv";
    static final String LG_FULL_APP = "\"lg_webos\": {\"appName\": \"Acme\", \"appStoreId\": \"" + APP + "\", "
            + "\"appType\": \"full\", \"controllerInfo\": {\"postAppStoreLaunchWaitTimeInMilliseconds\": 0}}";

    private static final int[] DIGIT_BUTTONS = {R.id.pinNumZero, R.id.pinNumOne, R.id.pinNumTwo, R.id.pinNumThree,
            R.id.pinNumFour, R.id.pinNumFive, R.id.pinNumSix, R.id.pinNumSeven, R.id.pinNumEight, R.id.pinNumNine};

    private final WebOsTv mTv = new WebOsTv("127.0.91.1");
    private SdkRig mRig;
    private RemoteActivity mRemote;

    @Before
    public void setUp() throws Exception {
        mTv.addApp(APP, "Acme", true);
        // A second TV, so that the cast icon lists the TVs rather than taking the only one
        DialTv fireTv = new DialTv("127.0.91.2", "Amazon", "AFTMM");
        fireTv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE, LG_FULL_APP), mTv, fireTv);
        mRig.initAndAwaitActive();
        mRig.awaitDevices(2);
    }

    @After
    public void tearDown() throws Exception {
        if (null != mRig) {
            mRig.close();
        }
    }

    @Test
    public void wrongPinIsAskedAgainAndTheTvsPinPairsAndGoesOn() {
        Fragment card = pickWebOsTv();
        TextView message = card.requireView().findViewById(R.id.vzb_pairingCode_pinCodeInstructions);
        assertEquals("Enter the 8-digit code shown on LG TV.", message.getText().toString());
        String shown = mTv.getPin();
        assertNotNull("the TV shows a PIN", shown);

        // A wrong PIN: the TV refuses it, and the card stays, cleared, with the code's error
        typePin(card, shown.equals("00000000") ? "11111111" : "00000000");
        SdkRig.idleUntil("PIN asked again", () -> message.getText().toString().startsWith("That code did not work"));
        assertEquals("That code did not work. Enter the 8-digit code shown on LG TV.", message.getText().toString());
        assertSame(card, BelsarioUi.getStackManager().getTopFragment());
        assertEquals("", ((BelsarioPinEntryContainer) card.requireView().findViewById(R.id.vzb_pairingCode_pinEntryCode)).getPinCode());
        assertFalse(mTv.isPaired());

        // The PIN the TV shows now pairs, and the device card launches the app on the TV
        String pin = mTv.getPin();
        assertNotNull("the TV shows a PIN again", pin);
        typePin(card, pin);
        SdkRig.idleUntil("device card shown", () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceCardContract.View);
        assertTrue(mTv.isPaired());
        assertFalse(card.isAdded());
        SdkRig.idleUntil("the app runs on the TV", () -> APP.equals(mTv.getRunningApp()));
    }

    @Test
    public void dismissingThePairingCardLetsTheTvGoBackToTheList() {
        pickWebOsTv();

        // Back on the pairing card shows the TV list again, with nothing selected, and nothing goes
        // on with the TV
        mRemote.onBackPressed();
        SdkRig.idleUntil("device selection card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
        settle(1000);
        assertTrue(BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
        assertNull(CurrentDeviceModelFactory.getInstance().getSelectedDevice());
        assertFalse(mRemote.isFinishing());
        assertNull(mTv.getRunningApp());

        // So the same TV can be picked again
        pickFromList();
    }

    // ----------------------------------------------------------------------

    /** Taps the host's cast icon and picks the webOS TV in the list; returns the pairing card. */
    private Fragment pickWebOsTv() {
        Activity host = mRig.startActivity(Activity.class, null);
        RemoteButton castIcon = new RemoteButton(host);
        host.setContentView(castIcon);
        castIcon.performClick();
        mRemote = mRig.openRemoteActivity(host);
        SdkRig.idleUntil("device selection card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
        return pickFromList();
    }

    /** Picks the webOS TV on the device selection card; returns the pairing card. */
    private Fragment pickFromList() {
        ListView list = mRemote.findViewById(R.id.deviceList_list);
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (mTv.getIp().equals(((DeviceInstance) adapter.getItem(i)).mInternalIP)) {
                position = i;
            }
        }
        assertTrue("webOS TV listed", position >= 0);
        list.performItemClick(list.getChildAt(position), position, adapter.getItemId(position));

        SdkRig.idleUntil("pairing card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof PairingCardContract.View);
        Fragment card = BelsarioUi.getStackManager().getTopFragment();
        assertSame(mRemote, card.getActivity());
        return card;
    }

    /** Types pin on the card's number pad. */
    static void typePin(Fragment card, String pin) {
        for (char digit : pin.toCharArray()) {
            card.requireView().findViewById(DIGIT_BUTTONS[digit - '0']).performClick();
        }
        SdkRig.idle();
    }

    /** Runs the main looper for ms of real time. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        SdkRig.idleUntil(ms + " ms", () -> System.currentTimeMillis() >= end);
    }
}
