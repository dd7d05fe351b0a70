/*
 * Wraps another BaseSyncClient and forwards every call it overrides, except onReceive, to that
 * client. Because of this, extensions can be stacked over one another with a non-extension client
 * at the bottom. Subclasses add behavior in two ways. They can override extend(), which runs once
 * at the end of construction. They can also override the before* hooks, which return true by
 * default; a false result drops the call, so nothing further down the stack sees it. Incoming
 * messages take a different path: this object registers itself with the wrapped client through
 * addReceiver, and onReceive hands accepted messages to the inherited BaseSyncClient handling of
 * this object, not to the wrapped client.
 */
package tv.belsario.model.controllers.services.sync.extensions;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.base.IRouteChangedCallback;
import tv.belsario.model.controllers.services.sync.base.IUIStateChangedCallback;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Decorator for BaseSyncClient allowing dynamic addition of behavior (i.e. extension)
 */
public class BaseSyncClientExtension extends BaseSyncClient {

    /**
     * Next client down the stack, which may itself be an extension. It is set once in the
     * constructor, and is public only so tests can reach it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public BaseSyncClient mExtendedClient;

    public BaseSyncClientExtension(BaseSyncClient syncClient) {
        mExtendedClient = syncClient;
        // Registration happens before extend(), so the wrapped client already holds this receiver
        // when the subclass hook runs.
        mExtendedClient.addReceiver(this);
        // extend() runs inside this constructor, before a subclass's own field initializers and
        // constructor body, so an override must not rely on subclass fields set there.
        extend();
    }

    /**
     * Returns the first non-extension {@link BaseSyncClient} in the BaseSyncClient stack
     *
     * @return base SyncClient of this SyncClient
     */
    public BaseSyncClient getBaseClient() {
        // Walks the chain recursively. For example, with A wrapping B wrapping a plain client C, A
        // asks B, and B sees that C is not an extension and returns C.
        if (mExtendedClient instanceof BaseSyncClientExtension) {
            return ((BaseSyncClientExtension) mExtendedClient).getBaseClient();
        }

        return mExtendedClient;
    }

    /**
     * Prints the extension stack, one client per line
     */
    public void logExtensionsStack() {
        // Logs this level first and then recurses, so the output runs from the outermost extension
        // down to the base client, which is tagged "Sync Base".
        Logger.v("BaseSyncClient", String.format("[Sync Extension] %s", this.getClass().getSimpleName()));
        if (mExtendedClient instanceof BaseSyncClientExtension) {
            ((BaseSyncClientExtension) mExtendedClient).logExtensionsStack();
        } else {
            Logger.v("BaseSyncClient", String.format("[Sync Base] %s", mExtendedClient.getClass().getSimpleName()));
        }
    }

    /**
     * Empty hook that the constructor calls exactly once; subclasses override it to attach their
     * behavior.
     */
    protected void extend() {

    }


    // BaseSyncClient WRAPPER METHODS

    @Override
    public void connect(SyncChannelConfig channelConfig, String channelPurpose, boolean isInitiator, IChannelProvider.IChannelStatusCallback connectionCallback) {
        // Connection, sending and the getters and setters below have no hook, so an extension must
        // override the method itself to change them.
        mExtendedClient.connect(channelConfig, channelPurpose, isInitiator, connectionCallback);
    }

    @Override
    public void disconnect() {
        mExtendedClient.disconnect();
    }

    @Override
    public SyncConnectionStatus getConnectionStatus() {
        return mExtendedClient.getConnectionStatus();
    }

    @Override
    public void send(SyncMessage message, ICommandCallback callback) {
        mExtendedClient.send(message, callback);
    }

    @Override
    public void launchApplet(String appletId) {
        mExtendedClient.launchApplet(appletId);
    }

    /**
     * Veto hook for start. The default lets every call through; an override that returns false
     * swallows the command at this level.
     */
    protected boolean beforeStart(VideoInfo videoInfo, long timeInMillis) {
        return true;
    }

    @Override
    public void start(VideoInfo videoInfo, long timeInMillis) {
        // When the hook refuses, start ends here and no client below this extension is told.
        if (beforeStart(videoInfo, timeInMillis)) {
            mExtendedClient.start(videoInfo, timeInMillis);
        }
    }

    protected boolean beforePlay(VideoInfo videoInfo) {
        return true;
    }

    @Override
    public void play(VideoInfo videoInfo) {
        if (beforePlay(videoInfo)) {
            mExtendedClient.play(videoInfo);
        }
    }

    protected boolean beforePause(VideoInfo videoInfo) {
        return true;
    }

    @Override
    public void pause(VideoInfo videoInfo) {
        if (beforePause(videoInfo)) {
            mExtendedClient.pause(videoInfo);
        }
    }

    protected boolean beforeSeek(VideoInfo videoInfo, long timeInMillis) {
        return true;
    }

    @Override
    public void seek(VideoInfo videoInfo, long timeInMillis) {
        if (beforeSeek(videoInfo, timeInMillis)) {
            mExtendedClient.seek(videoInfo, timeInMillis);
        }
    }

    protected boolean beforeStop(VideoInfo videoInfo, String reason) {
        return true;
    }

    @Override
    public void stop(VideoInfo videoInfo, String reason) {
        if (beforeStop(videoInfo, reason)) {
            mExtendedClient.stop(videoInfo, reason);
        }
    }

    @Override
    public boolean isVideoPlaying() {
        return mExtendedClient.isVideoPlaying();
    }

    @Override
    public void setCurrentRoute(String routeGuid) {
        mExtendedClient.setCurrentRoute(routeGuid);
    }

    @Override
    public String getCurrentRoute() {
        return mExtendedClient.getCurrentRoute();
    }

    @Override
    public void setOnRouteChangedCallback(IRouteChangedCallback callback) {
        mExtendedClient.setOnRouteChangedCallback(callback);
    }

    @Override
    public void removeOnRouteChangedCallback() {
        mExtendedClient.removeOnRouteChangedCallback();
    }

    @Override
    public IRouteChangedCallback getRouteChangedCallback() {
        return mExtendedClient.getRouteChangedCallback();
    }

    /**
     * Same veto pattern for UI state. Returning false keeps the new state from reaching the
     * wrapped client, so its current UI state stays unchanged.
     */
    protected boolean beforeSetUIState(JSONObject uiState) {
        return true;
    }

    @Override
    public void setCurrentUIState(JSONObject uiState) {
        if (beforeSetUIState(uiState)) {
            mExtendedClient.setCurrentUIState(uiState);
        }
    }

    @Override
    public JSONObject getCurrentUIState() {
        return mExtendedClient.getCurrentUIState();
    }

    @Override
    public void setOnUIStateChangedCallback(IUIStateChangedCallback callback) {
        mExtendedClient.setOnUIStateChangedCallback(callback);
    }

    @Override
    public void removeOnUIStateChangedCallback() {
        mExtendedClient.removeOnUIStateChangedCallback();
    }

    @Override
    public IUIStateChangedCallback getUIStateChangedCallback() {
        return mExtendedClient.getUIStateChangedCallback();
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> tracks, int trackType) {
        mExtendedClient.setActiveTracks(videoInfo, tracks, trackType);
    }

    @Override
    public VideoTrackStatus getTrackStatus(int trackType) {
        return mExtendedClient.getTrackStatus(trackType);
    }

    @Override
    public void exit(String reason) {
        mExtendedClient.exit(reason);
    }

    @Override
    public void hello(String reqOrRsp) {
        mExtendedClient.hello(reqOrRsp);
    }

    @Override
    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject dataJSON) {
        mExtendedClient.sendEventWithName(eventName, dataJSON);
    }

    @Override
    public long getTimeSinceLastMessage() {
        return mExtendedClient.getTimeSinceLastMessage();
    }

    @Override
    public void setTimeSinceLastMessage(Date date) {
        mExtendedClient.setTimeSinceLastMessage(date);
    }

    /**
     * Returning false drops the incoming message before this level processes it.
     */
    protected boolean beforeOnReceive(SyncMessage message) {
        return true;
    }

    @Override
    public void onReceive(SyncMessage message) {
        if (beforeOnReceive(message)) {
            // Goes to the superclass, not mExtendedClient, so the message is handled by this
            // object's inherited receiver logic.
            super.onReceive(message);
        }
    }

    @Override
    public IChannelProvider.IChannelStatusCallback getConnectionCallback() {
        return mExtendedClient.getConnectionCallback();
    }

    @Override
    public SyncChannelConfig getSyncChannelConfig() {
        return mExtendedClient.getSyncChannelConfig();
    }

    @Override
    public BaseChannel getSyncChannel() {
        return mExtendedClient.getSyncChannel();
    }

    @Override
    public String getSyncChannelId() {
        return mExtendedClient.getSyncChannelId();
    }

    @Override
    public String getSyncChannelAlias() {
        return mExtendedClient.getSyncChannelAlias();
    }
}
