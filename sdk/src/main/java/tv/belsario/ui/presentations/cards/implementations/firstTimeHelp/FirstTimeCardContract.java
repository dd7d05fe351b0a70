// Contract of the first time help (welcome) card, shown the first time the user taps the cast icon
// (FirstTimeManager).
package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface FirstTimeCardContract {

    interface View extends BaseCardView<Controller> {
    }

    interface Controller extends BaseCardViewController {
    }
}
