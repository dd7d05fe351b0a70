/*
 * Shows the pairing card with a different layout and pads its root view for system insets. The
 * insets are applied once in onViewCreated, then again each time an insets-changed local broadcast
 * arrives. The receiver is registered in onViewCreated and unregistered in onDestroyView, tied to
 * the life of the view. Keypad and controller handling come unchanged from the base class.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.belsario.R;
import tv.belsario.sdkutils.EdgeUtils;
import tv.belsario.utils.Logger;

public class StyleablePairingCardFragment extends ClassicPairingCardFragment
{

    private static final String LOG_TAG = "StyleablePairingCardFragment";

    /**
     * Set in onViewCreated, and the receiver does nothing while it is null.
     */
    private View rootView;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState
    ) {

        return inflater.inflate(
                R.layout.vzb_fragment_styleable_pairing_card, container, false
        );
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(LOG_TAG, "onReceive: " + intent.getAction() + " - " + intent.getExtras() + " rootView: " + rootView);
            if (null == rootView) {
                Logger.w(LOG_TAG, "rootView is null");
                return;
            }
            applyInsets();
        }
    };

    private void applyInsets() {
        // EdgeUtils may have no cached insets yet, in which case nothing is applied.
        if (null != EdgeUtils.getActivityInsets()) {
            Logger.d(LOG_TAG, "onViewCreated: Applying cached insets: " + EdgeUtils.getActivityInsets());
            EdgeUtils.applyInsets(rootView, 0, 0, 0, 0, false, true, false, true, true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView must be set before applyInsets and registerForInsets, which takes its context.
        rootView = view.findViewById(R.id.vzb_pairing_layout_root);

        applyInsets();
        registerForInsets();
    }

    /**
     * Register for insets changed event
     */
    private void registerForInsets() {
        Logger.d(LOG_TAG, "onViewCreated: Unregistering receiver first");
        // Unregistering first means a second onViewCreated on the retained instance does not leave
        // the same receiver registered twice.
        unregisterForInsets();
        Logger.d(LOG_TAG, "onViewCreated: Registering receiver for insets changed event");
        IntentFilter filter = new IntentFilter("tv.belsario.action.INSETS_CHANGED");
        LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(receiver, filter);
    }

    /**
     * Unregister for insets changed event
     */
    private void unregisterForInsets() {
        // getContext is null once the fragment is detached, and the unregister is skipped then.
        if (null != getContext()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.d(LOG_TAG, "onDestroyView: unregistering receiver, context = " + getContext());
        unregisterForInsets();
    }
}
