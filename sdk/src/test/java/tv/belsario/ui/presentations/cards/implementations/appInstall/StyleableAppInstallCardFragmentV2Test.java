// The app install card a host names in its LayoutsConfig (StyleableAppInstallCardFragmentV2), for a
// Roku: after the store opens, the Roku's Select confirms the install and the card shows a keypad
// remote whose keys reach the Roku while the install runs; the installed app goes on to the
// device card.
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.stubs.tv.RokuTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;

@RunWith(RobolectricTestRunner.class)
public class StyleableAppInstallCardFragmentV2Test {

    /**
     * This store id goes both into the rig's cloud config as the Roku appStoreId and into the TV's
     * app list (not installed), so the SDK looks up the same app the TV reports as missing.
     */
    private static final String CHANNEL_ID = "123456";

    /**
     * This is the only TV the rig serves. The test reads back the keys it received and ends its
     * install by hand.
     */
    private final RokuTv mTv = new RokuTv("127.0.0.2");
    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        mTv.addApp(CHANNEL_ID, "Belsario", false);
        // The install runs until the test finishes it
        mTv.setInstallDelay(-1);
        mRig = new SdkRig(SdkRig.config("\"roku\": {\"appName\": \"Belsario\", \"appStoreId\": \"" + CHANNEL_ID + "\"}"), mTv);
    }

    @After
    public void tearDown() throws Exception {
        // The rig closes first, then the LayoutsConfig is reset to an empty one, so the card
        // override set in the test doesn't stay on the shared BelsarioContext for later tests.
        mRig.close();
        BelsarioContext.getInstance().setUiConfig(new LayoutsConfig(new JSONObject()));
    }

    @Test
    public void rokuInstallIsConfirmedWithSelectAndTheKeypadDrivesTheRoku() throws Exception {
        mRig.initAndAwaitActive();
        // The card override is set only after init reaches active. It maps the app install card's
        // contract class name to the V2 fragment's class name inside the "cards" object, so the
        // install card that shows is the V2 one that the wait below expects.
        BelsarioContext.getInstance().setUiConfig(new LayoutsConfig(new JSONObject().put("cards", new JSONObject()
                .put(AppInstallCardContract.View.class.getName(), StyleableAppInstallCardFragmentV2.class.getName()))));
        mRig.awaitDevices(1);
        Activity host = mRig.startActivity(Activity.class, null);

        BelsarioContext.getInstance().onCastIconClicked(host);
        mRig.openRemoteActivity(host);
        SdkRig.idleUntil("app install card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof StyleableAppInstallCardFragmentV2);
        Fragment card = BelsarioUi.getStackManager().getTopFragment();
        // Tapping Install starts the store step. The Select that the next assertion finds on the
        // Roku is sent by the SDK, not by the test.
        card.requireView().findViewById(R.id.vzb_appInstallPrompt_installButton).performClick();

        SdkRig.idleUntil("keypad remote shown",
                () -> null != card.requireView().findViewById(R.id.vzb_appInstallConfirming_keypadRemoteView));
        // Exactly one key, Select, has reached the Roku when the keypad shows. That proves the
        // confirm comes before any key from the keypad.
        assertEquals(Arrays.asList("Select"), mTv.getKeys());
        View keypad = card.requireView().findViewById(R.id.vzb_appInstallConfirming_keypadRemoteView);
        // Keys are looked up by their tag, a KeyCode value. The assertNotNull fails early if the
        // keypad tags its keys any other way.
        View down = keypad.findViewWithTag(KeyCode.KEY_CODE_DOWN);
        assertNotNull(down);
        down.performClick();
        // Keys reach the TV asynchronously, so the test waits for Down instead of asserting right
        // after the click.
        SdkRig.idleUntil("Down reached the Roku", () -> mTv.getKeys().contains("Down"));

        // Only once the install is finished does the card see the app as installed and hand over
        // to the device card.
        mTv.finishInstall();
        SdkRig.idleUntil("app installed and device card shown",
                () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceCardContract.View);
    }
}
