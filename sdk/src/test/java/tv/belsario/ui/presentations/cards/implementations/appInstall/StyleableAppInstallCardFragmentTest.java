// The app install card as a host reaches it: the cast icon selects the one TV found, whose TV app
// is missing, and AppInstallCardManager shows StyleableAppInstallCardFragment. Its Install button
// opens the app store on the TV, confirms the install from the phone and waits for it, and the
// installed app goes on to the device card.
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.stubs.tv.RokuTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;

@RunWith(RobolectricTestRunner.class)
public class StyleableAppInstallCardFragmentTest {

    private static final String CHANNEL_ID = "123456";

    private final RokuTv mTv = new RokuTv("127.0.0.2");
    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        mTv.addApp(CHANNEL_ID, "Belsario", false);
        mTv.setInstallDelay(300);
        mRig = new SdkRig(SdkRig.config("\"roku\": {\"appName\": \"Belsario\", \"appStoreId\": \"" + CHANNEL_ID + "\"}"), mTv);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void installButtonInstallsTheMissingAppThroughTheStore() {
        mRig.initAndAwaitActive();
        mRig.awaitDevices(1);
        Activity host = mRig.startActivity(Activity.class, null);

        BelsarioContext.getInstance().onCastIconClicked(host);
        mRig.openRemoteActivity(host);
        SdkRig.idleUntil("app install card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof StyleableAppInstallCardFragment);

        // The card opens at the install prompt
        Fragment card = BelsarioUi.getStackManager().getTopFragment();
        TextView installButton = card.requireView().findViewById(R.id.vzb_appInstallPrompt_installButton);
        installButton.performClick();

        SdkRig.idleUntil("app installed and device card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceCardContract.View);
        assertTrue(mTv.isInstalled(CHANNEL_ID));
        assertEquals("Select", mTv.getKeys().get(0));
    }
}
