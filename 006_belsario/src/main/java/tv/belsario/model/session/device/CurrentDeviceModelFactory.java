/*
 * Hands out one of two lazily built device models, chosen on each getInstance() call by the
 * continuity mode of the workflow manager's last state. Each model is created once under its own
 * lock using double-checked locking, and the fields are volatile so other threads see a fully
 * built instance. The setters replace or clear the shared instances for tests.
 */
package tv.belsario.model.session.device;

import androidx.annotation.VisibleForTesting;

import tv.belsario.model.session.ContinuityMode;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.utils.Logger;

public class CurrentDeviceModelFactory {
    private static String LOG_TAG = CurrentDeviceModelFactory.class.getSimpleName();
    private static volatile CurrentDeviceModel sCastInstance;
    private static volatile CurrentHandoffDeviceModel sHandoffInstance;

    private static final Object sCastLock = new Object();
    private static final Object sHandoffLock = new Object();

    // Picks the model for the continuity mode of the last workflow state, casting by default
    public static ICurrentDeviceModel getInstance() {
        // With no last workflow state yet, casting is assumed.
        ContinuityMode cm = ContinuityMode.CASTING;
        UIWorkflowState lastWorkflowState = BelsarioUi.getWorkflowManager()
                .getLastWorkflowState();
        if (null != lastWorkflowState) {
            cm = lastWorkflowState.getContinuityMode();
        }
        Logger.d(LOG_TAG, "Getting CurrentDeviceModel instance for continuity mode: " + cm);
        return getInstance(cm);
    }

    private static ICurrentDeviceModel getInstance(ContinuityMode continuityMode) {
        switch (continuityMode) {
            case CASTING: {
                return getCastModelInstance();
            }
            case HANDOFF: {
                return getHandoffModelInstance();
            }
            // Reached for any mode other than CASTING or HANDOFF.
            default:
                throw new IllegalArgumentException(
                        "Unknown continuity mode: " + continuityMode);

        }
    }

    public static CurrentDeviceModel getCastModelInstance() {
        if (null == sCastInstance) {
            synchronized (sCastLock) {
                if (null == sCastInstance) {
                    // The cast slot holds a ReconnectingDeviceModel, which the return type shows
                    // is a CurrentDeviceModel.
                    sCastInstance = new ReconnectingDeviceModel();
                }
            }
        }
        return sCastInstance;
    }

    public static CurrentHandoffDeviceModel getHandoffModelInstance() {
        if (null == sHandoffInstance) {
            synchronized (sHandoffLock) {
                if (null == sHandoffInstance) {
                    sHandoffInstance = new CurrentHandoffDeviceModel();
                }
            }
        }
        return sHandoffInstance;
    }

    @VisibleForTesting
    public static void setInstance(ICurrentDeviceModel instance) {
        // The handoff test comes first, so an object passing both instanceof tests lands in the
        // handoff slot; null fails both and resets each slot.
        if (instance instanceof  CurrentHandoffDeviceModel) {
            sHandoffInstance = (CurrentHandoffDeviceModel) instance;
        } else if (instance instanceof CurrentDeviceModel) {
            sCastInstance = (CurrentDeviceModel) instance;
        } else {
            // reset for all other cases
            sCastInstance = null;
            sHandoffInstance = null;
        }
    }

    @VisibleForTesting
    public static void setCastModelInstance(CurrentDeviceModel instance) {
        // Written without the lock; passing null makes the next getter build a fresh instance.
        sCastInstance = instance;
    }

    @VisibleForTesting
    public static void setHandoffModelInstance(CurrentHandoffDeviceModel instance) {
        sHandoffInstance = instance;
    }

}
