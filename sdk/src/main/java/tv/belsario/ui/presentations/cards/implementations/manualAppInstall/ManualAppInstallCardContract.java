// Contract of the manual app install card: it tells the user how to install the app on the TV by
// hand and reports the dismiss button to its controller (ManualAppInstallCardManager).
package tv.belsario.ui.presentations.cards.implementations.manualAppInstall;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface ManualAppInstallCardContract {

    interface View extends BaseCardView<Controller> {
    }

    interface Controller extends BaseCardViewController {

        void userDidTapDismissButton();
    }
}
