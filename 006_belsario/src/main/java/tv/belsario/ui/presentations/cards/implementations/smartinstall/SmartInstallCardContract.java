package tv.belsario.ui.presentations.cards.implementations.smartinstall;

import java.util.List;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

// Contract between the smart install card (Fragment / View) and the controller

public interface SmartInstallCardContract {

    interface View extends BaseCardView<Controller> {

    }

    interface Controller extends BaseCardViewController {

        /**
         * Callers must handle null; the overlay fragment logs an error and leaves the card
         * unfilled.
         */
        DeviceInstance getAppInstallDevice(); // Returns an app install capable device

        void userDidYes();

        void userDidNo();

        void userDidSelectDevice(DeviceInstance device);

        /**
         * Results come back through the callback rather than as a return value.
         */
        void getAppInstallableDevices(Callback callback);
    }

    interface Callback {
        /**
         * Receives the full device list on each update.
         */
        void onDeviceListUpdated(List<DeviceInstance> devices);
    }
}
