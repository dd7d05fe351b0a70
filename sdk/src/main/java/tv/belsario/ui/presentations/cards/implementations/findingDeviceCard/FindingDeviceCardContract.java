// Contract of the finding device card, shown while the SDK waits for discovery to find the device
// to select automatically (AutomaticDeviceSelectionManager).
package tv.belsario.ui.presentations.cards.implementations.findingDeviceCard;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;

public interface FindingDeviceCardContract {

    interface View extends BaseCardView<Controller> {
    }

    interface Controller extends BaseCardViewController {

        /** The automatic selection the card waits for. */
        AutomaticDeviceSelectionState getSelectionState();
    }
}
