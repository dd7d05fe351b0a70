// Hands each emitted sync message to every receiver added, in the order they were added.
// Receivers may add or remove receivers while a message is being handed out.
package tv.belsario.sync.channel.base;

import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.sync.message.SyncMessage;

public class SyncMessageEmitter {

    public interface SyncMessageReceiver {
        void onReceive(SyncMessage message);
    }

    private final CopyOnWriteArraySet<SyncMessageReceiver> mReceivers = new CopyOnWriteArraySet<>();

    /**
     * Adding a receiver that is already there does nothing.
     */
    public void addReceiver(SyncMessageReceiver receiver) {
        mReceivers.add(receiver);
    }

    public void removeReceiver(SyncMessageReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public void emit(SyncMessage message) {
        for (SyncMessageReceiver receiver : mReceivers) {
            receiver.onReceive(message);
        }
    }
}
