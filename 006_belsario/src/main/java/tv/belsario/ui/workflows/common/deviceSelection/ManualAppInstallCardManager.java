/*
 * Shows the manual app install card once this step starts, and ends the step when the user leaves
 * the card. The dismiss button reports the step as failed through onFailure, while any dismissal
 * of the card first drops the current device selection and then hands the dismissal to the base
 * class.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import androidx.fragment.app.Fragment;

import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class ManualAppInstallCardManager extends ThreadSafeStateManager implements
        ManualAppInstallCardContract.Controller {

    //******************************************************
    // LIFE CYCLE

    public ManualAppInstallCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    //******************************************************
    // THREAD SAFE STATE MANAGER


    @Override
    protected boolean show() {
        if (!super.show()) return false;

        view = BelsarioUi.getStackManager().showManualAppInstallCard(this);
        return true;
    }

    @Override
    public boolean start() {
        // The card is shown only after the base start succeeds; if that start is refused, false is
        // returned and nothing is shown.
        if (!super.start()) return false;

        show();
        return true;
    }

    //******************************************************
    // MANUAL APP INSTALL CARD MANAGER

    @Override
    public void userDidTapDismissButton()
    {
        onFailure();
    }

    @Override
    public void cardWasDismissed(Fragment fragment) {
        // The deselect runs before the base call, so the device is no longer selected by the time
        // the base dismissal logic runs.
        CurrentDeviceModelFactory.getInstance().deselect();
        super.cardWasDismissed(fragment);
    }
}
