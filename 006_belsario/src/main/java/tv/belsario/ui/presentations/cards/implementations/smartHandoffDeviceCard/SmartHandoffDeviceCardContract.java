/*
 * Declares the view and controller pair for the smart handoff device card. The controller handles
 * the disconnect action and exposes the last device and its state, and either may be null. The
 * view is told when that device state changes so it can refresh.
 */
package tv.belsario.ui.presentations.cards.implementations.smartHandoffDeviceCard;

import androidx.annotation.Nullable;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

// Contract between the device card view (Fragment) and the controller

public interface SmartHandoffDeviceCardContract {

    interface View extends BaseCardView<SmartHandoffDeviceCardContract.Controller> {

        void onDeviceStateChanged();
    }

    interface Controller extends BaseCardViewController {

        void userDidPressDisconnect();

        @Nullable
        DeviceInstance getLastDevice();

        @Nullable
        CurrentDeviceModel.DeviceState getLastDeviceState();

    }

}
