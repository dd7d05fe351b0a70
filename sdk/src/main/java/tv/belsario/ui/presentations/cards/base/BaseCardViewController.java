// Controller side of a card's Controller/View contract: the workflow state that drives the card.
package tv.belsario.ui.presentations.cards.base;

import androidx.fragment.app.Fragment;

public interface BaseCardViewController {

    /**
     * Called by the card when it has left the screen (back press, swipe, close or the card stack
     * going away). The card passes itself so the controller can tell whether it is its own card.
     */
    void cardWasDismissed(Fragment fragment);
}
