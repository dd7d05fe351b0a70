// Cards pushed on the stack manager the way the workflow managers push them show in RemoteActivity,
// started from the host activity, and leave it on dismiss or back in the order the stack keeps.
package tv.belsario.ui.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardContract;

@RunWith(RobolectricTestRunner.class)
public class UiStackManagerTest {

    /** Cards whose controller heard cardWasDismissed, in that order. */
    private final List<Fragment> mDismissed = new ArrayList<>();

    private SdkRig mRig;
    private Activity mHost;

    @Before
    public void setUp() throws Exception {
        mRig = new SdkRig(SdkRig.config());
        mRig.initAndAwaitActive();
        mHost = mRig.startActivity(Activity.class, null);
        // The entry point hands the stack manager the activity the user tapped in.
        BelsarioUi.getStackManager().setActivity(mHost);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void cardsShowInRemoteActivityAndLeaveInStackOrder() {
        UiStackManager stack = BelsarioUi.getStackManager();

        // No card screen yet: the card waits while the stack manager starts it from the host.
        BaseCardView manual = stack.showManualAppInstallCard(new ManualController());
        RemoteActivity remote = startRemoteActivity();
        assertShown(remote, manual);

        // With the card screen up, later cards go straight onto it, each hiding the one below.
        BaseCardView pairing = stack.showPairingCard(new PairingController());
        BaseCardView switchVideo = stack.showSwitchVideoCard(new SwitchController());
        idle();
        assertShown(remote, switchVideo);
        assertEquals(View.GONE, ((Fragment) pairing).requireView().getVisibility());
        assertEquals(View.GONE, ((Fragment) manual).requireView().getVisibility());

        // Dismissing a card under the top takes it out and leaves the top card showing.
        stack.dismissCard(pairing);
        idle();
        assertSame(switchVideo, stack.getTopFragment());
        assertFalse(((Fragment) pairing).isAdded());
        assertShown(remote, switchVideo);

        // Back pops the top card and shows the one under it again.
        remote.onBackPressed();
        idle();
        assertShown(remote, manual);
        assertFalse(((Fragment) switchVideo).isAdded());
        assertEquals(List.of((Fragment) pairing, (Fragment) switchVideo), mDismissed);

        // Back on the last card closes the card screen.
        remote.onBackPressed();
        idle();
        assertTrue(remote.isFinishing());
    }

    @Test
    public void cardsPushedWhileTheCardScreenStartsShowInTheirOrder() {
        UiStackManager stack = BelsarioUi.getStackManager();
        BaseCardView manual = stack.showManualAppInstallCard(new ManualController());
        BaseCardView pairing = stack.showPairingCard(new PairingController());

        RemoteActivity remote = startRemoteActivity();
        assertShown(remote, pairing);
        assertEquals(View.GONE, ((Fragment) manual).requireView().getVisibility());
    }

    @Test
    public void deviceCardReplacesTheCardsBelowIt() {
        UiStackManager stack = BelsarioUi.getStackManager();
        BaseCardView manual = stack.showManualAppInstallCard(new ManualController());
        RemoteActivity remote = startRemoteActivity();
        BaseCardView pairing = stack.showPairingCard(new PairingController());
        idle();

        // The device card takes the place of the cards before it rather than covering them.
        BaseCardView device = stack.showDeviceCard(new DeviceController());
        idle();
        assertShown(remote, device);
        assertFalse(((Fragment) manual).isAdded());
        assertFalse(((Fragment) pairing).isAdded());
        assertEquals(1, ((ViewGroup) remote.findViewById(R.id.vzb_fragment_container)).getChildCount());
        assertEquals(List.of((Fragment) manual, (Fragment) pairing), mDismissed);

        // So back on it closes the card screen.
        remote.onBackPressed();
        idle();
        assertTrue(remote.isFinishing());
    }

    @Test
    public void dismissingTheOnlyCardClosesTheCardScreen() {
        UiStackManager stack = BelsarioUi.getStackManager();
        BaseCardView manual = stack.showManualAppInstallCard(new ManualController());
        RemoteActivity remote = startRemoteActivity();
        assertShown(remote, manual);

        // The card's own button goes to its controller, which dismisses it as the manager does.
        ((Fragment) manual).requireView().findViewById(R.id.vzb_manualAppInstall_button).performClick();
        idle();
        assertTrue(remote.isFinishing());
    }

    // ----------------------------------------------------------------------

    /** Opens the RemoteActivity the stack manager asked the host to start. */
    private RemoteActivity startRemoteActivity() {
        RemoteActivity remote = mRig.openRemoteActivity(mHost);
        idle();
        return remote;
    }

    /** The card is the stack's top and the visible card in the card container. */
    private void assertShown(RemoteActivity remote, BaseCardView card) {
        Fragment fragment = (Fragment) card;
        assertSame(fragment, BelsarioUi.getStackManager().getTopFragment());
        assertSame(remote, fragment.getActivity());
        ViewGroup container = remote.findViewById(R.id.vzb_fragment_container);
        View view = fragment.requireView();
        assertSame(container, view.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    private static void idle() {
        SdkRig.idle();
    }

    private abstract class Controller {
        public void cardWasDismissed(Fragment fragment) {
            mDismissed.add(fragment);
        }
    }

    private class ManualController extends Controller implements ManualAppInstallCardContract.Controller {
        @Override
        public void userDidTapDismissButton() {
            BelsarioUi.getStackManager().dismissCard((BaseCardView) BelsarioUi.getStackManager().getTopFragment());
        }
    }

    private class PairingController extends Controller implements PairingCardContract.Controller {
        @Override
        public void userEnteredPIN(String pin) {
        }

        @Override
        public void userRequestedRefresh() {
        }
    }

    private class DeviceController extends Controller implements DeviceCardContract.Controller {
        @Override
        public void userDidPressDisconnect() {
        }
    }

    private class SwitchController extends Controller implements SwitchVideoCardContract.Controller {
        @Override
        public void userDidChooseToSwitchVideos() {
        }

        @Override
        public void userDidChooseToCancelSwitch() {
        }
    }
}
