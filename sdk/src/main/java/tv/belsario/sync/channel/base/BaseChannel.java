// A sync channel: one transport that carries the sync protocol's JSON messages between the
// phone and the TV app on a channel id. It emits each message it receives.
package tv.belsario.sync.channel.base;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public abstract class BaseChannel extends SyncMessageEmitter {

    private static final String LOG_TAG = "BaseChannel";

    private final String mChannelID;

    protected BaseChannel(@NonNull String channelID) {
        mChannelID = channelID;
    }

    public String getChannelID() {
        return mChannelID;
    }

    /**
     * Joins the channel. The callback hears once of success or failure, and later of a
     * disconnection that disconnect() did not ask for.
     */
    public abstract void connect(@NonNull IChannelProvider.IChannelStatusCallback callback);

    public abstract void send(@NonNull SyncMessage message, ICommandCallback callback);

    /**
     * Leaves the channel; nothing is reported or emitted afterwards.
     */
    public abstract void disconnect();

    /**
     * Emits the message a received text holds; other texts are logged and dropped.
     */
    protected void onText(String text) {
        SyncMessage message = null;
        try {
            message = SyncMessage.fromJSON(new JSONObject(text));
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Dropping text on channel " + mChannelID + ": " + text);
        }
        if (null != message) {
            emit(message);
        }
    }
}
