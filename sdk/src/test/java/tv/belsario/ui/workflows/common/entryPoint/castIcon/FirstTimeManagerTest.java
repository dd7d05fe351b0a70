// The welcome card of the cast icon flow, with the cloud config's help.showFirstTimeOnCastIcon on:
// the first tap on the cast icon shows it with the config's help title, its close button goes on to
// the device list, and the next tap goes straight to the device list.
package tv.belsario.ui.workflows.common.entryPoint.castIcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;

@RunWith(RobolectricTestRunner.class)
public class FirstTimeManagerTest {

    private static final String CONFIG = "{\"data\": {\"items\": [{\"sdkMode\": \"ACTIVE\", \"screenDevices\": {"
            + SdkRig.FIRETV_SCREEN_DEVICE + "}, \"uiConfig\": {\"flowConfig\": {\"help\": {\"showFirstTimeOnCastIcon\": true}},"
            + " \"cardConfig\": {\"castIcon\": {\"helpTitle\": \"New to casting?\", \"helpURL\": \"http://127.0.0.1:9/help.png\"}}}}]}}";

    private SdkRig mRig;
    private Activity mHost;

    @Before
    public void setUp() throws Exception {
        mRig = new SdkRig(CONFIG);
        mRig.initAndAwaitActive();
        mHost = mRig.startActivity(Activity.class, null);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void firstCastIconTapShowsTheWelcomeCardAndTheNextDoesNot() {
        BelsarioContext.getInstance().onCastIconClicked(mHost);
        SdkRig.idleUntil("RemoteActivity started", () -> null != shadowOf(mHost).peekNextStartedActivity());
        ActivityController<RemoteActivity> remote = Robolectric.buildActivity(RemoteActivity.class,
                shadowOf(mHost).getNextStartedActivity()).setup();
        SdkRig.idle();
        assertTrue(BelsarioUi.getStackManager().getTopFragment() instanceof FirstTimeCardContract.View);
        assertEquals("New to casting?", ((TextView) remote.get().findViewById(R.id.vzb_firstTime_title)).getText().toString());

        // Closing it goes on to the device list
        remote.get().findViewById(R.id.vzb_firstTime_close).performClick();
        SdkRig.idleUntil("device list", () -> BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
        remote.get().onBackPressed();
        SdkRig.idle();
        assertTrue(remote.get().isFinishing());

        // The card screen closed with the flow; the next tap shows the device list first
        remote.pause().stop().destroy();
        BelsarioContext.getInstance().onCastIconClicked(mHost);
        mRig.openRemoteActivity(mHost);
        SdkRig.idle();
        assertTrue(BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
    }
}
