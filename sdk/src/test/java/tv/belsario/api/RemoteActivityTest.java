// Deep links to RemoteActivity (ACTION_VIEW with the path /{videoId}), as the SDK's manifest lets
// another app or a notification open it.
package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {

    /**
     * A config fragment that turns off device selection for deep links; the third test adds it
     * next to the Fire TV screen device.
     */
    private static final String DEEP_LINK_OFF = "\"uiConfig\": {\"flowConfig\": {\"deepLink\": {\"showDeviceSelection\": false}}}";

    private SdkRig mRig;

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    /**
     * Two TVs with different models, so the device selection card has more than one choice;
     * awaitDevices(2) waits until both are found.
     */
    private SdkRig.Adapter start(String config) throws Exception {
        DialTv tv = new DialTv("127.0.8.2", "Amazon", "AFTMM");
        tv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        DialTv other = new DialTv("127.0.8.3", "Amazon", "AFTSS");
        other.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(config, tv, other);
        // The adapter is returned so a test can read what it was asked to play on the phone.
        SdkRig.Adapter adapter = mRig.initAndAwaitActive();
        mRig.awaitDevices(2);
        return adapter;
    }

    private RemoteActivity openLink(String uri) {
        // The class is set explicitly, so the intent goes to RemoteActivity, with the link carried
        // as the intent's data.
        return mRig.startActivity(RemoteActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(mRig.app, RemoteActivity.class));
    }

    @Test
    public void deepLinkRequestsTheVideoAndOffersTheTvs() throws Exception {
        start(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE));

        // The path /video-7 is a single segment, so video-7 becomes the requested video.
        openLink("belsario://open/video-7");

        SdkRig.idleUntil("device selection card", () ->
                BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
        assertEquals(EntryPointManager.EntryPoint.DEEP_LINK, BelsarioUi.getWorkflowManager().getLastWorkflowEntryPoint());
        assertEquals("video-7", CurrentVideoModel.getInstance().getRequestedVideo().getAppVideoObject());
    }

    @Test
    public void aRotatedScreenKeepsItsCard() throws Exception {
        start(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE));
        RemoteActivity remote = openLink("belsario://open/video-7");
        SdkRig.idleUntil("device selection card", () ->
                BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);

        // recreate runs the activity through a configuration change; the card on top of the stack
        // must still be the device selection card afterwards.
        remote.recreate();
        SdkRig.idle();
        assertTrue(BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
    }

    @Test
    public void deepLinkWithDeviceSelectionOffInConfigPlaysOnThePhone() throws Exception {
        // A config written by hand, because the rig's standard config has no deep link section.
        SdkRig.Adapter adapter = start(
                "{\"data\": {\"items\": [{\"screenDevices\": {" + SdkRig.FIRETV_SCREEN_DEVICE + "}, " + DEEP_LINK_OFF + "}]}}");

        openLink("belsario://open/video-7");

        SdkRig.idleUntil("play on the phone", () -> null != adapter.playedOnPhone);
        // The adapter records the video id and start position, here 0, so a deep link with device
        // selection off plays from the start on the phone.
        assertEquals("video-7@0", adapter.playedOnPhone);
    }

    @Test
    public void linkWhosePathIsNotOneSegmentOpensTheCastIconFlow() throws Exception {
        start(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE));

        // A path of two segments is not taken as a video id: the cast icon flow opens instead and
        // no video is requested.
        openLink("belsario://open/videos/video-7");

        SdkRig.idleUntil("device selection card", () ->
                BelsarioUi.getStackManager().getTopFragment() instanceof DeviceSelectionCardContract.View);
        assertEquals(EntryPointManager.EntryPoint.CAST_ICON, BelsarioUi.getWorkflowManager().getLastWorkflowEntryPoint());
        assertNull(CurrentVideoModel.getInstance().getRequestedVideo());
    }
}
