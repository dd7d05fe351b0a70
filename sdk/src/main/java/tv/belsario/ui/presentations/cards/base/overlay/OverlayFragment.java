// Base of the overlay cards: a fragment whose content sits in an overlay layout (a bottom sheet by
// default) over the screen below, holding the card's controller.
package tv.belsario.ui.presentations.cards.base.overlay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import tv.belsario.R;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.ui.presentations.views.BottomSheetLayout;
import tv.belsario.ui.presentations.views.OverlayLayout;
import tv.belsario.utils.Logger;

/**
 * Subclasses call setContentView(layout) from onViewCreated (after super) to put their content in
 * the overlay, or inflate their own view holding an OverlayLayout with id vzb_overlay_layout.
 */
public abstract class OverlayFragment<C extends BaseCardViewController> extends Fragment implements BaseCardView<C> {

    private static final String LOG_TAG = "OverlayFragment";

    /**
     * User action reported when the user dismisses the overlay itself (swipe down, tap outside).
     */
    private static final String USER_ACTION_DISMISSED = "USER_DISMISSED";

    @Nullable
    private C mController;

    @Nullable
    private OverlayLayout mOverlayLayout;

    public OverlayFragment() {
        super();
    }

    /**
     * Name of the card in metrics events.
     */
    public abstract String getCardName();

    @Override
    public void setController(C controller) {
        mController = controller;
    }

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

    // ----------------------------------------------------------------------
    // Fragment
    // ----------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        BottomSheetLayout bottomSheetLayout = new BottomSheetLayout(inflater.getContext());
        bottomSheetLayout.setId(R.id.vzb_overlay_layout);
        return bottomSheetLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOverlayLayout = view.findViewById(R.id.vzb_overlay_layout);
        if (null != mOverlayLayout) {
            mOverlayLayout.setListener(new OverlayLayout.Listener() {
                @Override
                public void onOverlayDismissed() {
                    Logger.d(LOG_TAG, getCardName() + " dismissed by the user");
                    closeCard(USER_ACTION_DISMISSED);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The overlay covers the whole screen, so the card screen's action bar is hidden while it
        // shows; showActionBar() brings it back.
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mController) {
            mController.cardWasDismissed(this);
        }
    }

    // ----------------------------------------------------------------------
    // Overlay
    // ----------------------------------------------------------------------

    /**
     * Puts the given layout into the overlay and shows it.
     */
    public void setContentView(@LayoutRes int layoutResID) {
        if (null == mOverlayLayout) {
            Logger.w(LOG_TAG, "setContentView(): no overlay layout in " + getCardName());
            return;
        }
        mOverlayLayout.setContentView(layoutResID);
    }

    /**
     * Forwards the bottom sheet's state changes to onBottomSheetStateChanged.
     *
     * @return false when the overlay is not a bottom sheet, so no state change will come
     */
    public boolean addBottomSheetStatusListener() {
        if (!(mOverlayLayout instanceof BottomSheetLayout)) {
            return false;
        }
        ((BottomSheetLayout) mOverlayLayout).addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                onBottomSheetStateChanged(newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        return true;
    }

    /**
     * New BottomSheetBehavior state of the overlay, after addBottomSheetStatusListener().
     */
    public void onBottomSheetStateChanged(int newState) {
    }

    public void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.show();
        }
    }

    @Nullable
    private ActionBar getSupportActionBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            return ((AppCompatActivity) activity).getSupportActionBar();
        }
        return null;
    }

    // ----------------------------------------------------------------------
    // Closing
    // ----------------------------------------------------------------------

    /**
     * Reports the dismissal with the user action, then removes the card.
     */
    public void closeCard(String userAction) {
        sendCardDismissedEvent(userAction);
        dismiss();
    }

    public void sendCardDismissedEvent(String userAction) {
        MetricsAdapter.cardDismissed(getCardName(), userAction, null);
    }

    /**
     * Removes this card from the card stack (closing the card screen when it is the last card).
     */
    public void dismiss() {
        BelsarioUi.getStackManager().dismissCard(this);
    }
}
