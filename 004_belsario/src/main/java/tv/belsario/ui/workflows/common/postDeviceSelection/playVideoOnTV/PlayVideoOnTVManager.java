/*
 * Workflow state manager attached to a parent in the state tree that can also receive sync
 * messages through the SyncMessageReceiver interface.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class PlayVideoOnTVManager extends ParentStateManager implements SyncMessageEmitter.SyncMessageReceiver {

    public PlayVideoOnTVManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public void onReceive(SyncMessage msg) {

    }
}
