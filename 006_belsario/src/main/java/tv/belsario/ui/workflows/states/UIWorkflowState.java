package tv.belsario.ui.workflows.states;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.homeos.flows.HomeFlowState;
import tv.belsario.model.session.ContinuityMode;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;

/**
 * Stores information related to a particular workflow
 *
 * E.g., the entry point, the Smart Help options, smart play options, etc
 */
public class UIWorkflowState {
    @NonNull
    private EntryPointManager.EntryPoint entryPoint = EntryPointManager.EntryPoint.UNKNOWN;

    // These should probably move to the AutoConnect stack entry
    // (as they are auto-connect specific)
    @NonNull
    private SmartPlayOptions smartPlayOptions = new SmartPlayOptions();
    /**
     * Null until setSmartPlayRequest is called, and getSmartPlayRequest returns it as is.
     */
    @Nullable
    private BelsarioRequest smartPlayRequest;
    /**
     * Unlike smartPlayOptions, this has no default, so getSmartHelpOptions returns null until it
     * is set.
     */
    private SmartHelpOptions smartHelpOptions = null;
    @Nullable
    private BelsarioRequest smartHelpRequest;

    /**
     * Final with no setter. Callers change this one instance through the getter.
     */
    @NonNull
    private final AutomaticDeviceSelectionState automaticDeviceSelectionState = new AutomaticDeviceSelectionState();

    @NonNull
    private HomeFlowState startingState = HomeFlowState.DEFAULT;

    /**
     * Stores the list of cards shown during the workflow.
     *
     * For example, this may be used to determine if a particular card was shown earlier
     * and may be used as a check to ensure a card should not be shown again.
     *
     * Future improvement: tie this to the Card Stack entries
     */
    @NonNull
    private ArrayList<Card> cardsShown = new ArrayList<>();

    @NonNull
    private ContinuityMode continuityMode = ContinuityMode.CASTING;

    // ---------------------------
    // Getters and setters
    // ---------------------------

    @NonNull
    public EntryPointManager.EntryPoint getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(@NonNull EntryPointManager.EntryPoint entryPoint) {
        this.entryPoint = entryPoint;
    }

    @NonNull
    public SmartPlayOptions getSmartPlayOptions() {
        return smartPlayOptions;
    }

    public void setSmartPlayOptions(@NonNull SmartPlayOptions smartPlayOptions) {
        this.smartPlayOptions = smartPlayOptions;
    }

    public BelsarioRequest getSmartPlayRequest() {
        return smartPlayRequest;
    }

    public void setSmartPlayRequest(BelsarioRequest request) {
        smartPlayRequest = request;
    }

    public void setSmartHelpOptions(@NonNull SmartHelpOptions smartHelpOptions) {
        this.smartHelpOptions = smartHelpOptions;
    }
    public SmartHelpOptions getSmartHelpOptions() {
        return smartHelpOptions;
    }
    public void setSmartHelpRequest(@Nullable BelsarioRequest request) { this.smartHelpRequest = request; }
    @Nullable
    public BelsarioRequest getSmartHelpRequest() { return smartHelpRequest; }

    @NonNull
    public AutomaticDeviceSelectionState getAutomaticDeviceSelectionState() {
        return automaticDeviceSelectionState;
    }

    @NonNull
    public HomeFlowState getStartingState() {
        return startingState;
    }

    public void setStartingState(@NonNull HomeFlowState startingState) {
        this.startingState = startingState;
    }

    /**
     * Keeps insertion order and duplicates; nothing here ever removes a card.
     */
    public void addCard(Card card) {
        cardsShown.add(card);
    }
    /**
     * A linear search that compares with Card.equals through ArrayList.contains.
     */
    public boolean wasCardShown(Card card) {
        return cardsShown.contains(card);
    }

    @NonNull
    public ContinuityMode getContinuityMode() {
        return continuityMode;
    }

    public void setContinuityMode(@NonNull ContinuityMode continuityMode) {
        this.continuityMode = continuityMode;
    }
}
