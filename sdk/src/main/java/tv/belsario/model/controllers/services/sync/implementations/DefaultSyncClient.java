// Sync client of the host's TV app over a sync channel (by default a RelayChannel: a WebSocket to
// the sync relay). connect(config, alias) joins the channel "<config channel id>:<alias>" (just the
// config's id when the alias is empty); the alias is the id the channel is keyed on, e.g. the TV's
// unique device id for the "device_id" config. It says hello("req") once the channel is joined,
// sends the phone's commands as sync messages and emits what the TV app sends.
// Commands (type: params): hello {reqOrRsp}; startVideo {guid, position, metadata, stream};
// stopVideo {guid, reason}; play {guid}; pause {guid}; seek {guid, position}; setActiveTracks
// {guid, trackType, tracks}; exit {reason}; launchApplet {appletID}; event {name, data}.
package tv.belsario.model.controllers.services.sync.implementations;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoStreamInfoHelper;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.implementations.relay.RelayChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Connection state lives in mChannel and mConnectionStatus. Commands are turned into SyncMessages
 * and pass through send, which only forwards them while the status is CONNECTED.
 */
public class DefaultSyncClient extends BaseSyncClient {

    private static final String LOG_TAG = "DefaultSyncClient";

    /**
     * Header sender type of the phone's messages; the TV app's are "receiver".
     */
    private static final String SENDER_TYPE = "sender";

    /**
     * The channel of the latest connect, or null after closeChannel. The connect callbacks compare
     * against it, so only the newest channel may change this client's state.
     */
    private BaseChannel mChannel;

    /**
     * The channel this client joins.
     */
    protected BaseChannel createChannel(@NonNull String channelID) {
        // Override point for the channel type; the default is a relay channel keyed by the
        // combined id.
        return new RelayChannel(channelID);
    }

    /**
     * Leaves any channel joined before and joins the one of the config and alias.
     */
    @Override
    public void connect(SyncChannelConfig config, String alias, boolean forceReconnect,
                        final IChannelProvider.IChannelStatusCallback callback) {
        // A null config returns before closeChannel, so any channel joined earlier stays open and
        // connected.
        super.connect(config, alias, forceReconnect, callback);
        if (null == config) {
            return;
        }

        // Tears down the previous channel, which sets NOT_CONNECTED, before the status moves to
        // CONNECTING for the new one.
        closeChannel();
        mConnectionCallback = callback;
        mConnectionStatus = SyncConnectionStatus.CONNECTING;
        // Clears the last-message time so a time from the previous channel is not carried over.
        setTimeSinceLastMessage(null);

        String channelID = config.getChannelId();
        // For example, channel id "device_id" and alias "abc" give "device_id:abc". A null or
        // empty alias leaves just "device_id".
        if (null != alias && !alias.isEmpty()) {
            channelID += ":" + alias;
        }
        final BaseChannel channel = createChannel(channelID);
        // mChannel is set before channel.connect, so a callback that fires at once already passes
        // the staleness check.
        mChannel = channel;
        channel.addReceiver(this);
        channel.connect(new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                // If connect or disconnect ran again in the meantime, mChannel is a newer channel
                // or null. A late callback from this older channel is then ignored and cannot
                // overwrite the new state.
                if (channel != mChannel) {
                    return;
                }
                // The status must be CONNECTED before hello, because send drops every message
                // while it is anything else.
                mConnectionStatus = SyncConnectionStatus.CONNECTED;
                log();
                if (null != callback) {
                    callback.onConnectionSuccess();
                }
                hello("req");
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                if (channel != mChannel) {
                    return;
                }
                // The channel is detached and the status reset before the caller hears of the
                // failure, so the caller sees a not-connected client.
                closeChannel();
                if (null != callback) {
                    callback.onConnectionFailure(error);
                }
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                if (channel != mChannel) {
                    return;
                }
                closeChannel();
                if (null != callback) {
                    callback.onDisconnection(error);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        super.disconnect();
        closeChannel();
        log();
    }

    private void closeChannel() {
        // Resets the status even when no channel is open, so disconnect always leaves
        // NOT_CONNECTED.
        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
        if (null != mChannel) {
            // Removing this receiver first stops the old channel from delivering to this client.
            // Nulling mChannel makes getSyncChannel return null and makes send refuse.
            mChannel.removeReceiver(this);
            mChannel.disconnect();
            mChannel = null;
        }
    }

    @Override
    public BaseChannel getSyncChannel() {
        return mChannel;
    }

    @Override
    public void send(SyncMessage msg, ICommandCallback cb) {
        super.send(msg, cb);
        // Nothing is queued. While not connected, the message is lost and cb, if any, gets a
        // GENERIC_ERROR failure.
        if (null == mChannel || SyncConnectionStatus.CONNECTED != mConnectionStatus) {
            Logger.w(LOG_TAG, "Not connected, dropping " + msg.getName());
            if (null != cb) {
                cb.onFailure(BelsarioError.newError("GENERIC_ERROR", "Sync channel is not connected"));
            }
            return;
        }
        // Every outgoing message is stamped with the sender type and this phone's device id,
        // overwriting whatever the header held.
        msg.getHeader().ss = SENDER_TYPE;
        msg.getHeader().senderID = IDUtils.getMyDeviceID();
        mChannel.send(msg, cb);
    }

    @Override
    public void onReceive(SyncMessage msg) {
        // Records the arrival time before the base class handles the message.
        setTimeSinceLastMessage(new Date());
        super.onReceive(msg);
    }

    // Commands

    @Override
    public void hello(String reqOrRsp) {
        super.hello(reqOrRsp);
        sendCommand("hello", "reqOrRsp", reqOrRsp);
    }

    @Override
    public void start(VideoInfo videoInfo, long position) {
        super.start(videoInfo, position);
        try {
            // Sends the video JSON with "position" added. If the JSON cannot be written, the error
            // is logged and nothing is sent.
            send(new SyncMessage("startVideo", videoJSON(videoInfo).put("position", position)), null);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Cannot write startVideo", e);
        }
    }

    @Override
    public void stop(VideoInfo videoInfo, String reason) {
        super.stop(videoInfo, reason);
        // A null reason removes the key under JSONObject.put, so the params hold only the guid.
        sendCommand("stopVideo", "guid", videoInfo.getGUID(), "reason", reason);
    }

    @Override
    public void play(VideoInfo videoInfo) {
        super.play(videoInfo);
        sendCommand("play", "guid", videoInfo.getGUID());
    }

    @Override
    public void pause(VideoInfo videoInfo) {
        super.pause(videoInfo);
        sendCommand("pause", "guid", videoInfo.getGUID());
    }

    @Override
    public void seek(VideoInfo videoInfo, long position) {
        super.seek(videoInfo, position);
        sendCommand("seek", "guid", videoInfo.getGUID(), "position", position);
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> tracks, int trackType) {
        super.setActiveTracks(videoInfo, tracks, trackType);
        // The tracks are written in the same form as in startVideo's stream.tracks.
        sendCommand("setActiveTracks", "guid", videoInfo.getGUID(), "trackType", trackType, "tracks", tracksJSON(tracks));
    }

    @Override
    public void exit(String reason) {
        super.exit(reason);
        sendCommand("exit", "reason", reason);
    }

    @Override
    public void launchApplet(String appletID) {
        super.launchApplet(appletID);
        sendCommand("launchApplet", "appletID", appletID);
    }

    @Override
    public void sendEventWithName(@NonNull String name, @NonNull JSONObject data) {
        super.sendEventWithName(name, data);
        // Events are sent as a SyncMessageEvent with a name and data, not through sendCommand's
        // params object.
        SyncMessageEvent event = new SyncMessageEvent();
        event.setEventName(name);
        event.setEventData(data);
        send(event, null);
    }

    /**
     * Sends a message of the given type whose params are the given key, value pairs.
     */
    private void sendCommand(String name, Object... keysAndValues) {
        JSONObject params = new JSONObject();
        try {
            // Keys sit at even indexes and their values right after them. For example, ("seek",
            // "guid", "g1", "position", 5000L) gives {"guid":"g1","position":5000}. The array must
            // have an even length with String keys.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                params.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A failed put aborts the whole command, so no partial message is sent.
            Logger.e(LOG_TAG, "Cannot write " + name, e);
            return;
        }
        send(new SyncMessage(name, params), null);
    }

    /**
     * A video as the TV app gets it: {guid, metadata {title, subtitle, description, imageURL,
     * isLive, deeplink, cuePoints (ms), customMetadata}, stream {videoURL, protocol, drm,
     * drmLicenseURL, drmCustomData, isDVRSupported, customStreamInfo, tracks, currentTracks}}.
     */
    protected static JSONObject videoJSON(VideoInfo videoInfo) throws JSONException {
        // A null metadata or stream omits that key entirely. Null values inside them are dropped
        // by put, so those fields are simply absent.
        JSONObject json = new JSONObject().put("guid", videoInfo.getGUID());
        VideoMetadata metadata = videoInfo.getMetadata();
        if (null != metadata) {
            json.put("metadata", new JSONObject()
                    .put("title", metadata.getTitle())
                    .put("subtitle", metadata.getSubtitle())
                    .put("description", metadata.getDescription())
                    .put("imageURL", metadata.getImageURL())
                    .put("isLive", metadata.isLive())
                    .put("deeplink", metadata.getDeeplink())
                    .put("cuePoints", metadata.getCuePointsJSONArray())
                    .put("customMetadata", metadata.getCustomMetadata()));
        }
        VideoStreamInfo stream = videoInfo.getStreamInfo();
        if (null != stream) {
            // When a stream is present, its screen protocol and DRM must be non-null, since name()
            // is called on both.
            json.put("stream", new JSONObject()
                    .put("videoURL", stream.getVideoURL())
                    .put("protocol", stream.getScreenProtocol().name())
                    .put("drm", stream.getDRM().name())
                    .put("drmLicenseURL", stream.getDrmLicenseURL())
                    .put("drmCustomData", stream.getDrmCustomData())
                    .put("isDVRSupported", stream.isDVRSupported())
                    .put("customStreamInfo", stream.getCustomStreamInfo())
                    .put("tracks", tracksJSON(stream.getTracks()))
                    .put("currentTracks", VideoStreamInfoHelper.tracksInfoToCurrentTracks(stream.getCurrentTracks())));
        }
        return json;
    }

    /**
     * Tracks as [{screenTrackId, type (1 text, 2 audio), languageCode, displayName}].
     */
    private static JSONArray tracksJSON(List<VideoTrackInfo> tracks) {
        // A null list gives an empty array rather than omitting "tracks".
        JSONArray json = new JSONArray();
        if (null == tracks) {
            return json;
        }
        for (VideoTrackInfo track : tracks) {
            try {
                json.put(new JSONObject()
                        .put("screenTrackId", track.getId())
                        .put("type", track.getType())
                        .put("languageCode", track.getLanguage())
                        .put("displayName", track.getName()));
            } catch (JSONException e) {
                // A track that cannot be written is skipped; the rest are still added.
                Logger.e(LOG_TAG, "Cannot write track " + track, e);
            }
        }
        return json;
    }
}
