// Base of the full-screen card fragments: holds the card's controller and tells it when the card
// is gone.
package tv.belsario.ui.presentations.cards.base;

import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;

public abstract class BaseFragment<C extends BaseCardViewController> extends Fragment implements BaseCardView<C> {

    @Nullable
    private C mController;

    public BaseFragment() {
        super();
    }

    @Override
    public void setController(C controller) {
        mController = controller;
    }

    /**
     * Null until the stack manager sets it, and after the fragment is recreated by the system.
     */
    @Nullable
    public C getCardController() {
        return mController;
    }

    @Override
    public void showError(String errorMessage) {
        if (null != getContext()) {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable
    public DeviceInstance getSelectedDevice() {
        return CurrentDeviceModelFactory.getInstance().getSelectedDevice();
    }

    /**
     * Removes this card from the card stack (closing the card screen when it is the last card).
     */
    public void dismiss() {
        BelsarioUi.getStackManager().dismissCard(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mController) {
            mController.cardWasDismissed(this);
        }
    }
}
