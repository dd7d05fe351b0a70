// App install from the cast icon entry point as a host shows it, for the only TV found, a stand-in
// webOS TV without the host's app: once paired, the app install card opens the TV's store on the
// app's page at once, confirms the install from the phone and polls the TV until the app is there,
// then the flow goes on to the device card; dismissing the card lets the TV go and ends the flow.
package tv.belsario.ui.workflows.common.deviceSelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.api.RemoteActivity;
import tv.belsario.api.RemoteButton;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.stubs.tv.WebOsTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;

@RunWith(RobolectricTestRunner.class)
public class AppInstallCardManagerTest {

    private static final String APP = PairingCardManagerTest.APP;

    private final WebOsTv mTv = new WebOsTv("127.0.91.3");
    private SdkRig mRig;
    private RemoteActivity mRemote;

    @Before
    public void setUp() throws Exception {
        mTv.addApp(APP, "Acme", false);
        // The install runs until the test finishes it
        mTv.setInstallDelay(-1);
        mRig = new SdkRig(SdkRig.config(PairingCardManagerTest.LG_FULL_APP), mTv);
        mRig.initAndAwaitActive();
        mRig.awaitDevices(1);
    }

    @After
    public void tearDown() throws Exception {
        if (null != mRig) {
            mRig.close();
        }
    }

    @Test
    public void storeOpensOnTheTvAndTheInstalledAppMovesTheFlowOn() {
        Fragment card = pairAndAwaitInstallCard();

        // Pairing came first, so the store opens on the app's page without a tap, and the install
        // the store starts is confirmed from the phone through the TV's pointer socket
        SdkRig.idleUntil("store on the TV", () -> WebOsTv.STORE_ID.equals(mTv.getRunningApp()));
        assertEquals(APP, mTv.getPendingInstall());
        SdkRig.idleUntil("install confirmed", () -> mTv.getKeys().contains("ENTER"));

        // The card waits while the TV installs
        PairingCardManagerTest.settle(1500);
        assertSame(card, BelsarioUi.getStackManager().getTopFragment());
        assertFalse(mTv.isInstalled(APP));

        // The TV has the app: the poll sees it and the device card connects to it
        mTv.finishInstall();
        SdkRig.idleUntil("device card shown", () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceCardContract.View);
        SdkRig.idleUntil("the app runs on the TV", () -> APP.equals(mTv.getRunningApp()));
    }

    @Test
    public void dismissingTheInstallCardLetsTheTvGo() {
        pairAndAwaitInstallCard();
        SdkRig.idleUntil("store on the TV", () -> WebOsTv.STORE_ID.equals(mTv.getRunningApp()));

        // Back on the install card, the only card, closes the card screen; the TV is let go and
        // the workflow ends there
        mRemote.onBackPressed();
        SdkRig.idleUntil("workflow ended",
                () -> !BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager().isStateStartedOrPausedOrStopped());
        assertTrue(mRemote.isFinishing());
        assertNull(CurrentDeviceModelFactory.getInstance().getSelectedDevice());
        PairingCardManagerTest.settle(500);
        assertFalse(BelsarioUi.getStackManager().getTopFragment() instanceof DeviceCardContract.View);
        assertEquals(WebOsTv.STORE_ID, mTv.getRunningApp());
    }

    // ----------------------------------------------------------------------

    /**
     * Taps the host's cast icon and pairs the TV it takes with the PIN the TV shows; returns the
     * app install card.
     */
    private Fragment pairAndAwaitInstallCard() {
        Activity host = mRig.startActivity(Activity.class, null);
        RemoteButton castIcon = new RemoteButton(host);
        host.setContentView(castIcon);
        castIcon.performClick();
        mRemote = mRig.openRemoteActivity(host);
        SdkRig.idleUntil("pairing card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof PairingCardContract.View);
        PairingCardManagerTest.typePin(BelsarioUi.getStackManager().getTopFragment(), mTv.getPin());

        SdkRig.idleUntil("app install card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof AppInstallCardContract.View);
        assertTrue(mTv.isPaired());
        Fragment card = BelsarioUi.getStackManager().getTopFragment();
        assertSame(mRemote, card.getActivity());
        return card;
    }
}
