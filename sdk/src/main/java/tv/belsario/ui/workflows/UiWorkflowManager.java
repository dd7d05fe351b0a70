// Keeps the UI workflows: each entry into the UI gets a new entry point manager (the root of a
// tree of workflow states), and every state of a tree shares that root's workflow state.
package tv.belsario.ui.workflows;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.EntryPointManagerV2;

public class UiWorkflowManager {

    @Nullable
    private volatile EntryPointManager mLastCreatedEntryPointManager;

    /**
     * Creates the entry point manager for a new entry into the UI; it becomes the last created one.
     */
    @NonNull
    public EntryPointManager getEntryPointManager() {
        EntryPointManager entryPointManager = new EntryPointManagerV2();
        mLastCreatedEntryPointManager = entryPointManager;
        return entryPointManager;
    }

    @Nullable
    public EntryPointManager getLastCreatedEntryPointManager() {
        return mLastCreatedEntryPointManager;
    }

    /**
     * The workflow state of the tree the given state belongs to, held by its entry point manager.
     */
    @NonNull
    public UIWorkflowState getWorkflowState(@NonNull TreeStateManager stateManager) {
        return ((EntryPointManager) stateManager.getRoot()).getWorkflowState();
    }

    @Nullable
    public UIWorkflowState getLastWorkflowState() {
        EntryPointManager entryPointManager = mLastCreatedEntryPointManager;
        return null != entryPointManager ? entryPointManager.getWorkflowState() : null;
    }

    /**
     * UNKNOWN before any entry into the UI.
     */
    @NonNull
    public EntryPointManager.EntryPoint getLastWorkflowEntryPoint() {
        UIWorkflowState workflowState = getLastWorkflowState();
        return null != workflowState ? workflowState.getEntryPoint() : EntryPointManager.EntryPoint.UNKNOWN;
    }
}
