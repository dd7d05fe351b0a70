// Workflow state that listens to the model (SDK broadcasts) while it runs: listeners are added
// when the state starts and removed when it stops, finishes or fails.
package tv.belsario.ui.workflows.states.types;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.BelsarioContext;

/**
 * Subclasses register in addModelListeners() (calling super), usually through
 * registerBroadcastReceiver, and undo anything else in removeModelListeners().
 */
public abstract class ModelStateManager extends StateManager {

    /**
     * Actions with this prefix are sent by the SDK through LocalBroadcastManager. Any other action
     * (for example android.net.conn.CONNECTIVITY_CHANGE) comes from the system.
     */
    private static final String SDK_ACTION_PREFIX = "tv.belsario.";

    private final List<BroadcastReceiver> mLocalReceivers = new ArrayList<>();
    private final List<BroadcastReceiver> mSystemReceivers = new ArrayList<>();

    private boolean mAreModelListenersAdded = false;

    // ----------------------------------------------------------------------
    // Model listeners
    // ----------------------------------------------------------------------

    protected void addModelListeners() {
    }

    /**
     * Unregisters every receiver registered through registerBroadcastReceiver.
     */
    protected void removeModelListeners() {
        for (BroadcastReceiver receiver : mLocalReceivers) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
        mLocalReceivers.clear();
        for (BroadcastReceiver receiver : mSystemReceivers) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Already unregistered
            }
        }
        mSystemReceivers.clear();
    }

    protected void registerBroadcastReceiver(@NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        Context context = getContext();
        boolean isSdkAction = filter.countActions() > 0 && filter.getAction(0).startsWith(SDK_ACTION_PREFIX);
        if (isSdkAction) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            mLocalReceivers.add(receiver);
        } else {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            mSystemReceivers.add(receiver);
        }
    }

    private Context getContext() {
        return BelsarioContext.getInstance().getApplicationContext();
    }

    // ----------------------------------------------------------------------
    // State hooks
    // ----------------------------------------------------------------------

    @Override
    protected boolean beforeStart() {
        if (!super.beforeStart()) {
            return false;
        }
        mAreModelListenersAdded = true;
        addModelListeners();
        return true;
    }

    @Override
    protected boolean beforeStop() {
        if (!super.beforeStop()) {
            return false;
        }
        removeModelListenersOnce();
        return true;
    }

    @Override
    protected boolean beforeOnFinish() {
        if (!super.beforeOnFinish()) {
            return false;
        }
        removeModelListenersOnce();
        return true;
    }

    @Override
    protected boolean beforeOnFailure() {
        if (!super.beforeOnFailure()) {
            return false;
        }
        removeModelListenersOnce();
        return true;
    }

    /**
     * A stopped state that then finishes removes its listeners only once.
     */
    private void removeModelListenersOnce() {
        if (mAreModelListenersAdded) {
            mAreModelListenersAdded = false;
            removeModelListeners();
        }
    }
}
