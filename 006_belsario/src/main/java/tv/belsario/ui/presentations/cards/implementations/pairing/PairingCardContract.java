/*
 * Sets out both directions of the pairing card: the view shows messages and resets or confirms the
 * code, and the controller receives entered codes and refresh requests.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface PairingCardContract {

    interface View extends BaseCardView<PairingCardContract.Controller> {

        void setMessage(String message);

        void resetPINWithReenterMessage();

        void resetPINWithMessage(String message);

        void confirmPINAccepted();
    }

    interface Controller extends BaseCardViewController {

        void userEnteredPIN(String pin);
        
        void userRequestedRefresh();
    }
}
