/*
 * Keeps the SDK's cards as a stack of fragments shown inside a RemoteActivity. Each show method
 * builds a card through the layouts factory, attaches its controller, usually records a stat
 * through CardStatManager, and pushes it; several of them return null instead when a card of the
 * same type is already on top. pushView hands the card straight to UiStackController when a remote
 * activity is registered. Otherwise it queues the card, starts RemoteActivity from the presenting
 * activity, and executePendingTransactions later replays the queue. Activities are held through
 * weak references that setActivity fills, and closing the last card finishes the remote activity.
 */
package tv.belsario.ui.stack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.AnimatorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.BelsarioContext;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.presentations.cards.implementations.guidedAppInstall.GuidedAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.smartHandoff.SmartHandoffCardContract;
import tv.belsario.ui.presentations.cards.implementations.smartHandoffCompletionCard.SmartHandoffCompletionCardContract;
import tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard.SmartHandoffDeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardContract;
import tv.belsario.ui.presentations.cards.implementations.trackSelection.TrackSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardContract;
import tv.belsario.utils.Logger;

/**
 * UiStackManager is the one place where all the views in Belsario SDK
 * are pushed/popped from the stack for the application.
 */
public final class UiStackManager {

    // Constants
    public final String LOG_TAG = UiStackManager.class.getSimpleName();

    // Member variables
    private WeakReference<FragmentActivity> remoteActivityWeakReference;
    /**
     * Weak references, so the manager never keeps an activity from being collected; every accessor
     * reads through get() and can return null once the activity is gone or clear() has run.
     */
    private WeakReference<Activity> presentingActivityWeakReference;
    private WeakReference<Activity> hostActivityWeakReference;

    /**
     * Cards waiting for RemoteActivity to start, in push order, each paired with its removePrev
     * flag; the requested enter animation is not stored here.
     */
    private final Queue<Pair<BaseCardView, Boolean>> queuedTransactions = new LinkedList<>();

    private final UiStackController cardController;
    private final CardStatManager cardStatManager;

    /**
     * Cards gathered by markCardForDismissal and dismissed together by
     * pruneCardsMarkedForDismissal; the capacity of 6 is only an initial size and the list grows
     * past it.
     */
    private final List<BaseCardView> cardViewsPruneList;

    public UiStackManager() {
        // Runs before any activity reference is set, so toString reports the presenting activity
        // as NULL here.
        logState("Initializing UiStackManager");
        cardViewsPruneList = new ArrayList<>(6);
        cardController = new UiStackController();
        cardStatManager = new CardStatManager();
    }

    // ================================================================================
    // Cast Intro Card
    // ================================================================================

    public CastIntroductionCardContract.View showCastIntroductionCard(CastIntroductionCardContract.Controller controller) {
        // A cast introduction card already on top blocks a second one, and null is returned
        // instead of a new view.
        Fragment topFragment = cardController.peek();
        if (topFragment instanceof CastIntroductionCardContract.View)
            return null;

        // The stat is logged before the view is built or pushed, so a card is counted even when
        // createView yields null or no activity is available.
        cardStatManager.logCardShown(Card.CAST_INTRODUCTION);
        CastIntroductionCardContract.View castIntroductionCardFragment = (CastIntroductionCardContract.View)createView(CastIntroductionCardContract.View.class, controller);
        pushView(castIntroductionCardFragment);

        return castIntroductionCardFragment;
    }

    // ================================================================================
    // Smart Install Card
    // ================================================================================

    public SmartInstallCardContract.View showSmartInstallCard(SmartInstallCardContract.Controller controller) {
        // The size check keeps peek from being reached on an empty stack; a card of the same type
        // on top makes this return null without logging a stat.
        if (null != cardController && cardController.size() > 0) {
            Fragment topFragment = cardController.peek();
            if (topFragment instanceof SmartInstallCardContract.View)
                return null;
        }
        cardStatManager.logCardShown(Card.SMART_INSTALL);
        SmartInstallCardContract.View smartInstallCardFragment = (SmartInstallCardContract.View)createView(SmartInstallCardContract.View.class, controller);
        pushView(smartInstallCardFragment);

        return smartInstallCardFragment;
    }

    // ================================================================================
    // Smart Handoff Card
    // ================================================================================

    public SmartHandoffCardContract.View showSmartHandoffCard(SmartHandoffCardContract.Controller controller, String identifier) {
        if (null != cardController && cardController.size() > 0) {
            Fragment topFragment = cardController.peek();
            if (topFragment instanceof SmartHandoffCardContract.View)
                return null;
        }
        cardStatManager.logCardShown(Card.SMART_HANDOFF, identifier);
        SmartHandoffCardContract.View smartHandoffCardFragment = (SmartHandoffCardContract.View)createView(SmartHandoffCardContract.View.class, controller);
        pushView(smartHandoffCardFragment);

        return smartHandoffCardFragment;
    }

    // ================================================================================
    // Welcome Card
    // ================================================================================

    public FirstTimeCardContract.View showWelcomeCard(FirstTimeCardContract.Controller controller) {
        // No stat is logged for this card, and it has no duplicate-on-top check, so repeated calls
        // stack several welcome cards.
        FirstTimeCardContract.View welcomeCardFragment = (FirstTimeCardContract.View)createView(FirstTimeCardContract.View.class, controller);
        pushView(welcomeCardFragment);

        return welcomeCardFragment;
    }

    // ================================================================================
    // Finding Device Card
    // ================================================================================

    public FindingDeviceCardContract.View showFindingDeviceCard(FindingDeviceCardContract.Controller controller) {
        if (null != cardController && cardController.size() > 0) {
            Fragment topFragment = cardController.peek();
            if (topFragment instanceof FindingDeviceCardContract.View)
                return null;
        }
        cardStatManager.logCardShown(Card.FINDING_DEVICE);
        FindingDeviceCardContract.View findingDeviceCardFragment = (FindingDeviceCardContract.View)createView(FindingDeviceCardContract.View.class, controller);
        pushView(findingDeviceCardFragment);

        return findingDeviceCardFragment;
    }

    // ================================================================================
    // Device Selection Card
    // ================================================================================

    public DeviceSelectionCardContract.View showDeviceSelectionCard(DeviceSelectionCardContract.Controller controller) {

        // No duplicate check: each call pushes a new selection card over whatever is on top.
        cardStatManager.logCardShown(Card.DEVICE_SELECTION);
        DeviceSelectionCardContract.View deviceSelectionCardFragment = (DeviceSelectionCardContract.View)createView(DeviceSelectionCardContract.View.class, controller);
        pushView(deviceSelectionCardFragment);

        return deviceSelectionCardFragment;
    }

    // ================================================================================
    // Connected Card
    // ================================================================================

    public DeviceCardContract.View showDeviceCard(DeviceCardContract.Controller controller) {

        cardStatManager.logCardShown(Card.DEVICE_STATUS);
        DeviceCardContract.View deviceCardFragment = (DeviceCardContract.View)createView(DeviceCardContract.View.class, controller);
        // removePrev is true, so the controller is asked to drop the previous card as this one
        // goes in, rather than stacking over it.
        pushView(deviceCardFragment, true);

        return deviceCardFragment;
    }

    // ================================================================================
    // Smart Handoff Device Card
    // ================================================================================

    public SmartHandoffDeviceCardContract.View showSmartHandoffDeviceCard(SmartHandoffDeviceCardContract.Controller controller) {

        cardStatManager.logCardShown(Card.SMART_HANDOFF_DEVICE_STATUS);
        SmartHandoffDeviceCardContract.View smartHandoffDeviceCardFragment = (SmartHandoffDeviceCardContract.View)createView(SmartHandoffDeviceCardContract.View.class, controller);
        // Same replace-previous push as the device card, so the card below does not come back when
        // this one is dismissed.
        pushView(smartHandoffDeviceCardFragment, true);

        return smartHandoffDeviceCardFragment;
    }

    // ================================================================================
    // Smart Handoff Completion Card
    // ================================================================================

    public SmartHandoffCompletionCardContract.View showSmartHandoffCompletionCard(SmartHandoffCompletionCardContract.Controller controller) {

        cardStatManager.logCardShown(Card.SMART_HANDOFF_COMPLETION);
        SmartHandoffCompletionCardContract.View smartHandoffCompletionCardFragment = (SmartHandoffCompletionCardContract.View)createView(SmartHandoffCompletionCardContract.View.class, controller);
        // removePrev is true: the completion card takes the place of the smart handoff device card.
        pushView(smartHandoffCompletionCardFragment, true);

        return smartHandoffCompletionCardFragment;
    }

    // ================================================================================
    // Pairing Card
    // ================================================================================

    public PairingCardContract.View showPairingCard(PairingCardContract.Controller controller) {

        cardStatManager.logCardShown(Card.PAIRING);
        PairingCardContract.View pairingCardFragment = (PairingCardContract.View)createView(PairingCardContract.View.class, controller);
        pushView(pairingCardFragment);

        return pairingCardFragment;
    }

    // ================================================================================
    // App Install Card
    // ================================================================================

    public AppInstallCardContract.View showAppInstallCard(AppInstallCardContract.Controller controller) {

        cardStatManager.logCardShown(Card.APP_INSTALL);
        AppInstallCardContract.View appInstallCardFragment = (AppInstallCardContract.View)createView(AppInstallCardContract.View.class, controller);
        pushView(appInstallCardFragment);

        return appInstallCardFragment;
    }

    // ================================================================================
    // Manual App Install Card
    // ================================================================================

    public ManualAppInstallCardContract.View showManualAppInstallCard(ManualAppInstallCardContract.Controller controller) {

        cardStatManager.logCardShown(Card.MANUAL_APP_INSTALL);
        ManualAppInstallCardContract.View manualAppInstallCardFragment = (ManualAppInstallCardContract.View)createView(ManualAppInstallCardContract.View.class, controller);
        pushView(manualAppInstallCardFragment);

        return manualAppInstallCardFragment;
    }

    // ================================================================================
    // Guided App Install Card
    // ================================================================================

    public GuidedAppInstallCardContract.View showGuidedAppInstallCard(GuidedAppInstallCardContract.Controller controller) {

        if (null != cardController && cardController.size() > 0) {
            Fragment topFragment = cardController.peek();
            if (topFragment instanceof GuidedAppInstallCardContract.View)
                return null;
        }
        cardStatManager.logCardShown(Card.GUIDED_APP_INSTALL);
        GuidedAppInstallCardContract.View guidedInstallCardFragment = (GuidedAppInstallCardContract.View)createView(GuidedAppInstallCardContract.View.class, controller);
        // The only caller that asks for a specific enter animation; if the remote activity is not
        // running yet the card is queued and later enters with the slide-in-bottom animation used
        // by executePendingTransactions instead.
        pushView(guidedInstallCardFragment, R.animator.vzb_slide_in_left, false);

        return guidedInstallCardFragment;
    }

    // ================================================================================
    // Switch Video Card
    // ================================================================================

    public SwitchVideoCardContract.View showSwitchVideoCard(SwitchVideoCardContract.Controller controller) {
        // Neither a stat nor a duplicate check is applied for this card.
        SwitchVideoCardContract.View switchVideoFragment = (SwitchVideoCardContract.View)createView(SwitchVideoCardContract.View.class, controller);
        pushView(switchVideoFragment);

        return switchVideoFragment;
    }

    // ================================================================================
    // Player Card
    // ================================================================================

    public PlayerCardContract.View showPlayerCard(PlayerCardContract.Controller controller) {

        cardStatManager.logCardShown(Card.PLAYER);
        PlayerCardContract.View playerCardFragment = (PlayerCardContract.View)createView(PlayerCardContract.View.class, controller);
        // Unlike the other show methods, the push result is checked here, so callers get null both
        // when the factory returns no view and when no activity could host or start the stack.
        boolean isViewPushed = pushView(playerCardFragment, true);

        if (isViewPushed)
            return playerCardFragment;
        else
            return null;
    }

    // ================================================================================
    // Unextended Player Card
    // ================================================================================

    public UnextendedPlayerCardContract.View showUnextendedPlayerCard(UnextendedPlayerCardContract.Controller controller) {

        cardStatManager.logCardShown(Card.UNEXTENDED_PLAYER);
        UnextendedPlayerCardContract.View unextendedPlayerCard = (UnextendedPlayerCardContract.View)createView(UnextendedPlayerCardContract.View.class, controller);
        pushView(unextendedPlayerCard, true);

        return unextendedPlayerCard;
    }

    // ================================================================================
    // Track Selection Card
    // ================================================================================

    public TrackSelectionCardContract.View showTrackSelectionCard(TrackSelectionCardContract.Controller controller) {

        cardStatManager.logCardShown(Card.VIDEO_TRACK_SELECTION);
        TrackSelectionCardContract.View trackSelectionCard = (TrackSelectionCardContract.View)createView(TrackSelectionCardContract.View.class, controller);
        // Stacked over the player card, which shows again when this card closes.
        pushView(trackSelectionCard);

        return trackSelectionCard;
    }

    // ================================================================================
    // Method Calls
    // ================================================================================

    /**
     * Dismiss the given card
     */
    public void dismissCard(BaseCardView card) {
        // Defaults shouldClearStack to true, so dismissing the only remaining card finishes the
        // remote activity.
        dismissCard(card, true);
    }

    /**
     * Dismiss the given card with an option to dismiss the whole stack
     * @param card - Card to be dismissed
     * @param shouldClearStack - Boolean to dismiss all cards when this is the last one
     */
    public void dismissCard(BaseCardView card, boolean shouldClearStack) {
        // The size is read before anything is popped, so a stack of one card counts as the last
        // card here.
        int stackSize = cardController.size();
        Logger.d(LOG_TAG, "dismissCard() stack size = " + stackSize);

        // Example: with one card and shouldClearStack true, the whole RemoteActivity is finished
        // instead of popping; with shouldClearStack false the same card is popped and the activity
        // stays open.
        if (shouldClearStack && stackSize <= 1) {
            dismissAllCards();
            return;
        }

        // A card on top is popped; a card lower in the stack is removed in place, so the card on
        // top stays visible.
        Fragment topFragment = cardController.peek();
        if (null != topFragment && topFragment.equals(card)) {
            popView();
        } else {
            removeView(card);
        }
    }

    // ================================================================================
    // MANAGERS Inner life
    // ================================================================================

    private BaseCardView createView(Class cardViewClass, BaseCardViewController controller) {
        // The factory looks cards up by the contract View interface's class name; the result can
        // be null, in which case no controller is attached and pushView returns false for it.
        BaseCardView<BaseCardViewController> cardView = BelsarioUi.getLayoutsFactory().create(cardViewClass.getName());
        if(null != cardView) {
            cardView.setController(controller);
        }
        return cardView;
    }

    private boolean pushView(BaseCardView cardView) {
        // Plain push: no enter animation (0) and the previous card is kept below.
        return pushView(cardView, false);
    }

    private boolean pushView(BaseCardView cardView, boolean removePrev) {
        // Animation resource 0 means no specific enter animation is requested.
        return pushView(cardView, 0, removePrev);
    }

    private boolean pushView(BaseCardView cardView, @AnimatorRes int animateIn, boolean removePrev) {
        // If the remote activity is alive
        // Manage the transaction there
        if (null == cardView) {
            // A missing view is reported as a failed push, before any activity is looked at or
            // anything is queued.
            return false;
        }
        // When getRemoteActivity returns an activity, the card goes straight onto the fragment
        // stack and no start intent is sent.
        FragmentActivity remoteActivity = getRemoteActivity();
        if (null != remoteActivity) {
            Logger.d(LOG_TAG, "Pushing view: " + cardView.getClass().getSimpleName());
            cardController.pushFragment(remoteActivity, (Fragment) cardView, animateIn, removePrev);
            return true;
        }
        // Start the RemoteActivity
        // Queue the transaction to be executed
        // once it is running
        Activity presentingActivity = getPresentingActivity();
        // Without a remote activity, the presenting activity is used to start RemoteActivity; if
        // that reference is also empty nothing is queued and false is returned.
        if (null != presentingActivity) {
            // The card is queued before the intent is sent, so it is already waiting when
            // executePendingTransactions runs; a true result here only means the card was queued,
            // not that it is on screen.
            queueViewTransaction(cardView, removePrev);
            Logger.d(LOG_TAG, "Remote Activity is not running. Sending start intent.");
            Context context = BelsarioContext.getInstance().getApplicationContext();
            // The application context from BelsarioContext builds the intent, while startActivity
            // is called on the presenting activity.
            Intent intent = new Intent(context, RemoteActivity.class)
                    .putExtra("tv.belsario.api.RemoteActivity.EXTRA_SOURCE", UiStackManager.class.getSimpleName())
                    .putExtra("tv.belsario.api.RemoteActivity.EXTRA_PENDING_TRANSACTION", true);
            presentingActivity.startActivity(intent);
            return true;
        }
        // Reached when neither a remote nor a presenting activity is available; the card is
        // dropped, not queued.
        return false;
    }

    private void popView() {
        Logger.d(LOG_TAG, "Popping top view");
        // Removes whatever is on top of the controller's stack, without checking which card it is.
        cardController.popFragment();
    }

    private void removeView(BaseCardView cardView) {
        Logger.d(LOG_TAG, "Popping view: " + cardView.getClass().getSimpleName());
        // Used when the card is not on top, so the controller removes it from inside the stack.
        cardController.removeFragment((Fragment) cardView);
    }

    private void resetStack() {
        // Does nothing when no remote activity is registered, since the controller needs that
        // activity to rebuild the stack.
        FragmentActivity remoteActivity = getRemoteActivity();
        if (null != remoteActivity) {
            Logger.d(LOG_TAG, "Resetting Stack");
            cardController.resetStack(remoteActivity);
        }
    }

    /**
     * Clears the stack
     */
    public void clear() {
        // The controller's stack is emptied first; the weak references are then cleared but kept,
        // so later accessor calls return null.
        cardController.clear();
        // Clear the activity references
        if (null != remoteActivityWeakReference)
            remoteActivityWeakReference.clear();
        if (null != presentingActivityWeakReference)
            presentingActivityWeakReference.clear();
        if (null != hostActivityWeakReference)
            hostActivityWeakReference.clear();
    }

    public void onBackPressed() {
        Logger.d(LOG_TAG, "onBackPressed() stack size = " + cardController.size());
        // The top card is popped first, then the stack is checked; example: with one card the pop
        // leaves 0 and the remote activity is finished.
        popView();
        if (cardController.size() < 1) {
            dismissAllCards();
        }
    }

    public Fragment getTopFragment() {
        // Direct peek on the controller, with no size check before it.
        return cardController.peek();
    }

    @NonNull
    public CardStatManager getCardStatManager() {
        return cardStatManager;
    }

    // ================================================================================
    // Accessors
    // ================================================================================

    @Nullable
    public FragmentActivity getRemoteActivity() {
        // The instanceof check also filters out a reference whose activity has already been
        // collected, since get() then yields null.
        if (null != remoteActivityWeakReference) {
            Activity activity = remoteActivityWeakReference.get();
            if (activity instanceof FragmentActivity) {
                return (FragmentActivity) activity;
            }
        }
        return null;
    }

    public Activity getPresentingActivity() {
        // Unlike getRemoteActivity, no type check is made: any Activity passed to setActivity is
        // returned.
        return presentingActivityWeakReference != null ? presentingActivityWeakReference.get() : null;
    }

    public Activity getHostActivity() {
        return hostActivityWeakReference != null ? hostActivityWeakReference.get() : null;
    }

    // ================================================================================
    // Mutators
    // ================================================================================

    public void setActivity(Activity activity) {
        // Every call replaces the presenting activity, including when a RemoteActivity is passed,
        // so pushView can start a new RemoteActivity from whichever activity was set last.
        presentingActivityWeakReference = new WeakReference<>(activity);
        // A RemoteActivity fills the remote slot and leaves the host reference untouched, so the
        // host activity set earlier is kept.
        if (activity instanceof RemoteActivity) {
            remoteActivityWeakReference = new WeakReference<>((FragmentActivity)activity);
        } else {
            // Any other activity, or null, goes into the host slot; the remote reference is not
            // cleared by this.
            hostActivityWeakReference = new WeakReference<>(activity);
        }
        logState("Setting activity");
    }

    // ================================================================================
    // Prune the stack when a card is being dismissed
    // ================================================================================

    public void markCardForDismissal(BaseCardView view) {
        // Only records the card; nothing is dismissed until pruneCardsMarkedForDismissal runs, and
        // the same card can be added more than once.
        cardViewsPruneList.add(view);
    }

    public void pruneCardsMarkedForDismissal() {
        // Each marked card is dismissed in the order it was marked.
        for(BaseCardView view : cardViewsPruneList) {
            Logger.d(LOG_TAG, "Pruning cards marked for dismissal");
            // shouldClearStack false keeps the remote activity open even when a pruned card is the
            // last one; that card is popped instead.
            dismissCard(view, false);
        }
        // Clear the list after pruning the cards
        cardViewsPruneList.clear();
    }

    public void dismissAllCards() {
        // Finishing the activity is the only step taken here; the controller's stack is not
        // cleared, and nothing happens when no remote activity is registered.
        Activity activity = UiStackManager.this.getRemoteActivity();
        if (activity != null) {
            Logger.d(LOG_TAG, "Dismissing all cards");
            activity.finish();
        }
    }

    // ================================================================================
    // Debug utils
    // ================================================================================

    private void logState(String message) {
        // Prepends a divider and the message to the state text from toString and writes it at
        // debug level.
        Logger.d(LOG_TAG, "\n-----------------------------\n" + message + toString());
    }

    @Override
    public String toString() {
        // Only the presenting activity is reported; the remote and host references are not
        // included.
        return "\n-----------------------------"
                + "\nPresentedActivity Activity = " + (null == presentingActivityWeakReference || null == presentingActivityWeakReference.get()
                ? "NULL" : presentingActivityWeakReference.get())

                + "\n-----------------------------";
    }

    // ================================================================================
    // Queue/Un-Queue methods for transactions
    // ================================================================================

    public void executePendingTransactions() {
        Logger.d(LOG_TAG, "Executing pending transactions: " + queuedTransactions.size());
        // The explicit iterator lets each entry be removed right after it has been pushed.
        Iterator<Pair<BaseCardView, Boolean>> queueIterator = queuedTransactions.iterator();
        while (queueIterator.hasNext()) {
            Pair<BaseCardView, Boolean> pair = queueIterator.next();
                // Replays the stored removePrev flag with the slide-in-bottom animation; pushView
                // reaches the fragment stack only if getRemoteActivity returns an activity by now,
                // that is after setActivity has received a RemoteActivity.
                pushView(pair.first, R.animator.vzb_slide_in_bottom, pair.second);
            // Removing each entry after it is handled means a later call will not push the same
            // card twice.
            queueIterator.remove();
        }
    }

    private void queueViewTransaction(BaseCardView cardView, boolean clearStack) {
        Logger.d(LOG_TAG, "Queuing view transaction");
        // The flag stored as the pair's second value is the removePrev value passed by pushView.
        queuedTransactions.add(new Pair<>(cardView, clearStack));
    }
}
