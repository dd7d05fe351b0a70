/*
 * Pairs the unextended player card view, which is told when the selected device state or the
 * current video info changes, with a controller that handles the extend and disconnect presses.
 */
package tv.belsario.ui.presentations.cards.implementations.unextendedPlayer;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Interfaces of {@link UnextendedPlayerCardFragment} and its corresponding controller
 *
 */

public interface UnextendedPlayerCardContract {


    interface View extends BaseCardView<Controller> {

        void onSelectedDeviceStateChanged();

        void onVideoInfoUpdated();
    }

    public interface Controller extends BaseCardViewController {

        void userDidPressExtendPlayer();
        void userDidPressDisconnect();

    }

}
