// Contract of the cast introduction card: the card lists the TVs found and tells its controller
// (CastIntroductionManager) which one the user picked.
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import java.util.List;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface CastIntroductionCardContract {

    interface View extends BaseCardView<Controller> {

        /**
         * The allowed devices changed; the card shows the given list.
         */
        void onDeviceListUpdated(List<DeviceInstance> devices);
    }

    interface Controller extends BaseCardViewController {

        void onDeviceSelected(DeviceInstance deviceInstance);
    }
}
