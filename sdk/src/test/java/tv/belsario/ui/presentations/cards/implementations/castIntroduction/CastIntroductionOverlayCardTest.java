// The cast introduction as a host reaches it: smart help with the cast introduction subflow shows
// the card CastIntroductionCardFactory makes (CastIntroductionOverlayCard), its text's placeholders
// filled (the app's name, the cast icon), listing the TVs found, and its confirm button hands the first TV to automatic device selection, which goes on to the
// device card.
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.SmartHelpOptions;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.views.CastIntroductionView;

@RunWith(RobolectricTestRunner.class)
public class CastIntroductionOverlayCardTest {

    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        // The TV already has the rig's TV app marked installed, so selecting it needs no install
        // step before the device card.
        DialTv tv = new DialTv("127.0.0.2", "Amazon", "AFTMM");
        tv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        // The cloud config is built from SdkRig.FIRETV_SCREEN_DEVICE, and the one TV is passed to
        // the rig.
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), tv);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void smartHelpShowsTheTvsAndConfirmSelectsTheFirst() {
        mRig.initAndAwaitActive();
        // The one discovered TV is kept so the test can compare it with the list row and with the
        // device selected later.
        DeviceInstance tv = mRig.awaitDevices(1).get(0);
        Activity host = mRig.startActivity(Activity.class, null);

        SmartHelpOptions options = new SmartHelpOptions();
        options.enabledSubflows = 4;
        // smartHelp must report true for these options. The assertion stops the test there if it
        // doesn't, before waiting for a card that would never show.
        assertTrue(BelsarioContext.getInstance().smartHelp(options, host));
        mRig.openRemoteActivity(host);
        SdkRig.idleUntil("cast introduction card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof CastIntroductionOverlayCard);

        Fragment card = BelsarioUi.getStackManager().getTopFragment();
        CastIntroductionView view = card.requireView().findViewById(R.id.vzb_castIntroduction_introduction_view);
        // The title is compared with whatever UiConfigManager returns, not with a fixed string, so
        // the check holds whichever source the text comes from.
        assertEquals(UiConfigManager.getInstance().getCardCastIntroductionTitle(),
                view.getHeaderStackView().getTitleTextView().getText().toString());
        CharSequence subtitle = view.getHeaderStackView().getSubTitleTextView().getText();
        // The expected name is the test application's label from the package manager. Finding it
        // inside " from <name> app" shows that the name placeholder was filled.
        String appName = mRig.app.getApplicationInfo().loadLabel(mRig.app.getPackageManager()).toString();
        assertTrue(subtitle + " names " + appName, subtitle.toString().contains(" from " + appName + " app"));
        // No '<' may remain, so no placeholder markup is left raw in the shown text.
        assertEquals(-1, subtitle.toString().indexOf('<'));
        // Exactly one ImageSpan over the whole subtitle means the cast icon placeholder became a
        // single inline image.
        assertEquals(1, ((Spanned) subtitle).getSpans(0, subtitle.length(), ImageSpan.class).length);
        ListView list = view.getDeviceListView().getListView();
        // One TV was found, so the list must hold one row, and that row must be the same
        // DeviceInstance.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(tv, list.getAdapter().getItem(0));

        // Confirm hands the first listed TV to automatic selection. The wait then requires the
        // selected device to equal the TV from the list.
        view.getActionControlsView().getConfirmActionButton().performClick();
        SdkRig.idleUntil("TV selected", () -> tv.equals(CurrentDeviceModelFactory.getInstance().getSelectedDevice()));
        // The flow goes on to the device card of the selected TV
        SdkRig.idleUntil("device card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceCardContract.View);
    }
}
