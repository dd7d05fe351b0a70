// Contract of the device selection card: the card lists the allowed devices (and the phone) and
// tells its controller (DeviceSelectionCardManager) which one the user picked.
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface DeviceSelectionCardContract {

    interface View extends BaseCardView<Controller> {

        void onWifiStatusChanged();

        /**
         * The allowed devices changed; the card reads them from the device cache.
         */
        void onAllowedDeviceListChanged();

        void onDeviceConnectionStatusChanged();

        void smoothScrollToListPosition(int position);
    }

    interface Controller extends BaseCardViewController {

        void userDidSelectDevice(DeviceInstance device);

        void userAcknowledgedTroubleShootingView();

        /**
         * The options of the smart play request this card was shown for (defaults otherwise).
         */
        SmartPlayOptions getSmartPlayOptions();
    }
}
