/*
 * Declares the switch video card pair: the controller receives the user's choice to switch or
 * cancel, and the view can be asked to refresh when the videos change.
 */
package tv.belsario.ui.presentations.cards.implementations.switchVideo;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

// Contract between the switch card (View) and the controller

public interface SwitchVideoCardContract {

    interface View extends BaseCardView<Controller> {

        void updateUIForVideo();
    }

    interface Controller extends BaseCardViewController {

        void userDidChooseToSwitchVideos();

        void userDidChooseToCancelSwitch();
    }

}
