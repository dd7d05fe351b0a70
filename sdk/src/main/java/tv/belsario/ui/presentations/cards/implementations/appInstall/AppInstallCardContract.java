// Contract of the app install card: the card shows the install steps for the selected device and
// reports how the install ended to its controller (AppInstallCardManager).
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface AppInstallCardContract {

    interface View extends BaseCardView<Controller> {
    }

    interface Controller extends BaseCardViewController {

        /**
         * The install on the device ended, with the app installed or not.
         */
        void installationDidComplete(boolean success, DeviceInstance device);

        void installationDidFailWithError(String error);

        /**
         * The step the card opens at: 0 for the install prompt, 1 to start installing at once.
         */
        int getInitialInstallStage();
    }
}
