// Contract of the device card: the card shows the selected device while the SDK launches the app
// and connects to it; its controller (DeviceCardManager) tells it of state changes.
package tv.belsario.ui.presentations.cards.implementations.deviceCard;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface DeviceCardContract {

    interface View extends BaseCardView<Controller> {

        /**
         * The selected device's state changed; the card reads it from the device model.
         */
        void onDeviceStateChanged();

        /**
         * The controller is about to finish; the card may show its last state.
         */
        void onFinishing();
    }

    interface Controller extends BaseCardViewController {

        void userDidPressDisconnect();
    }
}
