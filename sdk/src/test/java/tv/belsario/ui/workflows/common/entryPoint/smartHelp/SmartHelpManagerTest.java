// Smart help as a host calls it (BelsarioContext.smartHelp) with a stand-in Fire TV: the cast
// introduction on a first run, smart install when the host's TV app is missing, the smart handoff
// card of a campaign in the cloud config whose accept launches the campaign's app on the TV (or,
// when its app cannot be launched, ends on the completion card), the
// card-frequency rules that hold a card back, and the config switches that turn smart help off.
package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.SmartHelpOptions;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.SmartHandoffConfigManager;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionOverlayCard;
import tv.belsario.ui.presentations.cards.implementations.smartHandoff.SmartHandoffOverlayFragment;
import tv.belsario.ui.presentations.cards.implementations.smartHandoffCompletionCard.SmartHandoffCompletionCardFragment;
import tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard.SmartHandoffDeviceCardFragment;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.MultiDeviceSmartInstallCardOverlayFragment;
import tv.belsario.ui.presentations.views.MultiDeviceSmartInstallView;
import tv.belsario.ui.presentations.views.SmartHandoffView;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;

/**
 * Each test builds its own rig through start, so the TV's apps and the cloud config can differ per
 * test; tearDown closes that rig and also clears the SmartHandoffConfigManager instance, so no
 * campaign config is kept into the next test.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartHelpManagerTest {

    private static final String PARTNER_APP = "com.partner.tv";
    private static final String CAMPAIGN_ID = "rig-campaign";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Subflow flags are separate bits, so they combine with | into
     * SmartHelpOptions.enabledSubflows; the last test passes 4 | 8 | 16 = 28 to ask for all three.
     */
    private static final int CAST_INTRODUCTION = 4;
    private static final int SMART_INSTALL = 8;
    private static final int SMART_HANDOFF = 16;

    /**
     * The TV's apps are added in start, before the rig is built around this TV.
     */
    private final DialTv mTv = new DialTv("127.0.111.2", "Amazon", "AFTMM");
    private SdkRig mRig;
    private Activity mHost;

    @After
    public void tearDown() throws Exception {
        if (null != mRig) {
            mRig.close();
        }
        SmartHandoffConfigManager.removeInstance();
    }

    /** Starts the rig with the TV (host's app installed or not) and config item, inits, finds the TV. */
    private DeviceInstance start(boolean hostAppInstalled, JSONObject item) throws Exception {
        // The host's TV app is registered either way, with its installed flag taken from the
        // parameter; the partner app is always installed, so a handoff campaign has something to
        // launch.
        mTv.addApp(SdkRig.TV_APP, "Rig TV app", hostAppInstalled);
        mTv.addApp(PARTNER_APP, "Partner app", true);
        // The rig's base config is parsed, and each top-level key of item is copied into its first
        // item, replacing a key of the same name; an empty item leaves the base config as it is,
        // and {"smartHandoff": ...} adds that section beside the screen devices.
        JSONObject config = new JSONObject(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE));
        JSONObject configItem = config.getJSONObject("data").getJSONArray("items").getJSONObject(0);
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            configItem.put(key, item.get(key));
        }
        mRig = new SdkRig(config.toString(), mTv);
        mRig.initAndAwaitActive();
        // The rig knows only this one TV, so the first device found is it.
        DeviceInstance tv = mRig.awaitDevices(1).get(0);
        mHost = mRig.startActivity(Activity.class, null);
        return tv;
    }

    /** The config's smartHandoff section: one campaign for PARTNER_APP on Fire TVs, gap 7 days. */
    private static JSONObject smartHandoff(boolean enabled) throws Exception {
        JSONObject device = new JSONObject().put("deviceType", "firetv").put("appName", "Partner app")
                .put("dialName", PARTNER_APP).put("appStoreId", "B0PARTNER");
        JSONObject campaign = new JSONObject().put("id", CAMPAIGN_ID).put("rank", 1)
                .put("creativeConfig", new JSONObject().put("title", "Partner on your TV").put("subtitle", "Pick a TV"))
                .put("targetApp", new JSONObject().put("appName", "Partner app").put("appId", "partner")
                        .put("targetedDevices", new JSONArray().put(device)))
                .put("targetingConfig", new JSONObject().put("startTime", 0L)
                        .put("endTime", System.currentTimeMillis() + 365 * DAY_MS).put("minimumGapInDays", 7));
        return new JSONObject().put("isEnabled", enabled).put("campaigns", new JSONArray().put(campaign));
    }

    /**
     * Only the given subflows are enabled; every test asserts a true return, even the ones where
     * no card is then shown.
     */
    private boolean smartHelp(int subflows) {
        SmartHelpOptions options = new SmartHelpOptions();
        options.enabledSubflows = subflows;
        return BelsarioContext.getInstance().smartHelp(options, mHost);
    }

    /** Opens the RemoteActivity the host is asked to start, and waits for the card on top. */
    private Fragment awaitCard(Class<?> type) {
        // Smart help asks the host to start RemoteActivity, so the card appears only once that
        // activity is opened from the host.
        mRig.openRemoteActivity(mHost);
        return awaitTop(type);
    }

    private static Fragment awaitTop(Class<?> type) {
        // isInstance is false for null, so an empty stack keeps the wait going.
        SdkRig.idleUntil(type.getSimpleName() + " shown",
                () -> type.isInstance(BelsarioUi.getStackManager().getTopFragment()));
        return BelsarioUi.getStackManager().getTopFragment();
    }

    /** Waits for the smart help flow to end, and checks that it showed no card. */
    private void assertNothingShown() {
        // The entry point manager is taken before waiting, and the flow counts as ended once it is
        // no longer started, paused or stopped; only then do the missing activity start and the
        // empty stack prove that nothing was shown.
        EntryPointManager entryPoint = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
        SdkRig.idleUntil("smart help finished", () -> !entryPoint.isStateStartedOrPausedOrStopped());
        assertNull(shadowOf(mHost).getNextStartedActivity());
        assertNull(BelsarioUi.getStackManager().getTopFragment());
    }

    @Test
    public void firstRunShowsTheCastIntroductionBeforeTheOtherSteps() throws Exception {
        // Smart install and smart handoff would have a card to show too
        start(false, new JSONObject().put("smartHandoff", smartHandoff(true)));

        // Called without options, smart help is expected to put the cast introduction first,
        // although the missing host app and the enabled campaign would each give a card too.
        assertTrue(BelsarioContext.getInstance().smartHelp(mHost));

        awaitCard(CastIntroductionOverlayCard.class);
    }

    @Test
    public void hostAppMissingOnTheTvShowsSmartInstallForIt() throws Exception {
        DeviceInstance tv = start(false, new JSONObject());

        assertTrue(smartHelp(SMART_INSTALL));

        Fragment card = awaitCard(MultiDeviceSmartInstallCardOverlayFragment.class);
        MultiDeviceSmartInstallView view = card.requireView().findViewById(R.id.vzb_multi_device_smart_install_view);
        ListView list = view.getDeviceListView().getListView();
        // The TV list fills in after the card is shown, so the test waits for the single TV before
        // reading it.
        SdkRig.idleUntil("TV listed", () -> 1 == list.getAdapter().getCount());
        assertEquals(tv, list.getAdapter().getItem(0));
    }

    @Test
    public void handoffCampaignShowsItsCardAndAcceptLaunchesItsAppOnTheTv() throws Exception {
        DeviceInstance tv = start(true, new JSONObject().put("smartHandoff", smartHandoff(true)));

        assertTrue(smartHelp(SMART_HANDOFF));

        Fragment card = awaitCard(SmartHandoffOverlayFragment.class);
        SmartHandoffView view = card.requireView().findViewById(R.id.vzb_smart_handoff_view);
        assertEquals("Partner on your TV",
                view.getImageHeaderStackView().getHeaderStackView().getTitleTextView().getText().toString());
        ListView list = view.getDeviceListView().getListView();
        assertEquals(1, list.getAdapter().getCount());
        // A null view with position 0 and id 0 picks the only TV on the campaign's list.
        list.performItemClick(null, 0, 0);

        awaitTop(SmartHandoffDeviceCardFragment.class);
        SdkRig.idleUntil("partner app running on the TV", () -> PARTNER_APP.equals(mTv.getRunningApp()));
        // The launch carries the phone-side unique id of the TV under deviceid.
        assertEquals(tv.mBelsarioUniqueDeviceID, mTv.getLastLaunchParams().get("deviceid"));
    }

    @Test
    public void campaignWhoseAppCannotBeLaunchedEndsOnTheCompletionCard() throws Exception {
        // A one-second auto-dismiss lets the timeout end the flow within the test.
        Fragment completion = completionCardOfACampaignWhoseAppCannotBeLaunched(1);
        // After its timeout the flow ends and closes the card screen
        EntryPointManager entryPoint = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
        SdkRig.idleUntil("flow ended", () -> !entryPoint.isStateStartedOrPausedOrStopped());
        assertTrue(completion.requireActivity().isFinishing());
    }

    @Test
    public void backOnTheCompletionCardEndsTheFlowBeforeItsTimeout() throws Exception {
        // With 600 seconds the timeout cannot end the flow while the test waits, so only the back
        // press can.
        Fragment completion = completionCardOfACampaignWhoseAppCannotBeLaunched(600);
        completion.requireActivity().onBackPressed();
        EntryPointManager entryPoint = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
        SdkRig.idleUntil("flow ended", () -> !entryPoint.isStateStartedOrPausedOrStopped());
    }

    /** Picks the TV on the campaign's card and waits for the completion card that follows. */
    private Fragment completionCardOfACampaignWhoseAppCannotBeLaunched(int timeoutSeconds) throws Exception {
        // The auto-dismiss timeout goes into the smartHandoff section's own uiConfig, and
        // canLaunchApp false on the targeted device makes the pick end on the completion card
        // rather than a launch.
        JSONObject handoff = smartHandoff(true).put("uiConfig", new JSONObject()
                .put("flowConfig", new JSONObject().put("installedStatusAutoDismissTimeoutSeconds", timeoutSeconds)));
        handoff.getJSONArray("campaigns").getJSONObject(0).getJSONObject("targetApp").getJSONArray("targetedDevices")
                .getJSONObject(0).put("controllerInfo", new JSONObject().put("canLaunchApp", false));
        start(true, new JSONObject().put("smartHandoff", handoff));

        assertTrue(smartHelp(SMART_HANDOFF));
        Fragment card = awaitCard(SmartHandoffOverlayFragment.class);
        ((SmartHandoffView) card.requireView().findViewById(R.id.vzb_smart_handoff_view))
                .getDeviceListView().getListView().performItemClick(null, 0, 0);

        Fragment completion = awaitTop(SmartHandoffCompletionCardFragment.class);
        // Nothing launched the partner app.
        assertNotEquals(PARTNER_APP, mTv.getRunningApp());
        return completion;
    }

    @Test
    public void campaignCardIsHeldBackUntilItsMinimumGapHasPassed() throws Exception {
        start(true, new JSONObject().put("smartHandoff", smartHandoff(true)));
        // Card timestamps are stored under the card's name, an underscore and the campaign id,
        // here SMART_HANDOFF_rig-campaign.
        String campaignKey = Card.SMART_HANDOFF.name() + "_" + CAMPAIGN_ID;
        long now = System.currentTimeMillis();
        // With both the any-card and the campaign timestamp 6 days back, 6 is under the 7-day gap,
        // so the card is held back.
        BelsarioStorage.putLong(Card.ANY.name(), now - 6 * DAY_MS);
        BelsarioStorage.putLong(campaignKey, now - 6 * DAY_MS);

        assertTrue(smartHelp(SMART_HANDOFF));
        assertNothingShown();

        // Only the campaign timestamp moves to 7 days back; the any-card one stays at 6, and the
        // card is still shown.
        BelsarioStorage.putLong(campaignKey, now - 7 * DAY_MS);
        assertTrue(smartHelp(SMART_HANDOFF));
        awaitCard(SmartHandoffOverlayFragment.class);
        // Showing it again starts the campaign's gap anew
        assertEquals(0, BelsarioUi.getStackManager().getCardStatManager().daysSinceCardShown(Card.SMART_HANDOFF, CAMPAIGN_ID));
    }

    @Test
    public void smartHelpSwitchedOffInTheConfigShowsNothing() throws Exception {
        // The host's app is missing and a campaign exists, so every subflow would have a card,
        // were it not for the three switches: enable false for cast introduction and smart
        // install, and isEnabled false on the smartHandoff section.
        JSONObject off = new JSONObject().put("enable", false);
        start(false, new JSONObject()
                .put("uiConfig", new JSONObject().put("flowConfig", new JSONObject()
                        .put("castIntroduction", off).put("smartInstall", off)))
                .put("smartHandoff", smartHandoff(false)));

        // All three subflows are asked for (28), and the call still returns true while nothing is
        // shown.
        assertTrue(smartHelp(CAST_INTRODUCTION | SMART_INSTALL | SMART_HANDOFF));

        assertNothingShown();
    }
}
