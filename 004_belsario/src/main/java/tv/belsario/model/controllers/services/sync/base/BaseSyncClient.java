/*
 * Base for sync clients that receive sync messages and re-emit them through the inherited
 * SyncMessageEmitter. It holds the channel config, alias, connection status and connection
 * callback. connect() checks and stores the config and alias, and getSyncChannel() supplies the
 * live channel. The playback, routing, UI-state, track, event and lifecycle methods here only log
 * or return fixed values. It also tracks the time since the last received message and stores route
 * and UI-state callbacks for other code to fetch.
 */
package tv.belsario.model.controllers.services.sync.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

public abstract class BaseSyncClient extends SyncMessageEmitter
        implements SyncMessageEmitter.SyncMessageReceiver {

    /**
     * Instance field used as the tag for every log call in this class.
     */
    protected final String LOG_TAG = "BaseSyncClient";

    public static final String STOP_VIDEO_REASON_BY_USER = "stop_by_user";
    public static final String STOP_VIDEO_REASON_IMPLICIT = "stop_implicit";

    /**
     * Source-retention StringDef: lint checks the stop reason against the two constants, and
     * nothing is enforced at runtime.
     */
    @StringDef(value = { STOP_VIDEO_REASON_BY_USER, STOP_VIDEO_REASON_IMPLICIT} )
    @Retention(RetentionPolicy.SOURCE)
    public @interface StopVideoReason {}

    public enum SyncConnectionStatus {
        CONNECTING,
        CONNECTED,
        NOT_CONNECTED
    }

    /**
     * Stays empty until connect() receives a non-null channel.
     */
    protected String mSyncChannelAlias = "";
    private SyncChannelConfig mSyncChannelConfig = null;
    /**
     * Starts NOT_CONNECTED, and no method in this class changes it.
     */
    protected SyncConnectionStatus mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;

    /**
     * Not assigned in this class; getConnectionCallback returns whatever has been stored.
     */
    protected IChannelProvider.IChannelStatusCallback mConnectionCallback = null;
    /**
     * Null until setTimeSinceLastMessage is called, and getTimeSinceLastMessage returns -1 while
     * it stays null.
     */
    private Date mLastMessageReceiveTime = null;

    private IRouteChangedCallback routeChangedCallback;
    private IUIStateChangedCallback uiStateChangedCallback;

    public void connect(SyncChannelConfig channel, String alias, boolean forceReconnect, IChannelProvider.IChannelStatusCallback cb) {
        Logger.d(LOG_TAG, String.format("Connect to channel = %s alias = %s", channel, alias));

        // A null channel fails through cb, if one is given, and leaves the previous alias and
        // config in place.
        if (channel == null) {
            if (null != cb) {
                cb.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Got null channel"));
            }
            return;
        }

        // On success only the alias and config are stored; cb is not called and forceReconnect is
        // not read here.
        mSyncChannelAlias = alias;
        mSyncChannelConfig = channel;
    }

    public void disconnect() {
        Logger.d(LOG_TAG, "DISCONNECT called");
    }

    public SyncConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public void send(SyncMessage msg, ICommandCallback cb) {
        Logger.d(LOG_TAG, String.format("SEND called %s", msg));
    }

    public void launchApplet(String appletID) {
        Logger.d(LOG_TAG, String.format("LAUNCH_APPLET called %s", appletID));
    }

    public void start(VideoInfo videoInfo, long position) {
        Logger.d(LOG_TAG, String.format("START called %s at position %d", videoInfo, position));
    }

    public void stop(VideoInfo videoInfo, @StopVideoReason String reason) {
        Logger.d(LOG_TAG, String.format("STOP called %s with reason %s",videoInfo, reason));
    }

    public void play(VideoInfo videoInfo) {
        Logger.d(LOG_TAG, String.format("START called %s", videoInfo));
    }

    public void pause(VideoInfo videoInfo) {
        Logger.d(LOG_TAG, String.format("PAUSE called %s", videoInfo));
    }

    public void seek(VideoInfo videoInfo, long position) {
        Logger.d(LOG_TAG, String.format("SEEK called %s to position %d", videoInfo, position));
    }

    public boolean isVideoPlaying() {
        // Default answer when no playback state is tracked.
        return false;
    }

    public void setCurrentRoute(String route) {
        Logger.d(LOG_TAG, "SET CURRENT ROUTE called with route: " + route);
    }

    public String getCurrentRoute() {
        // Always this fixed route, because setCurrentRoute only logs.
        return "content-browsing";
    }

    public void setOnRouteChangedCallback(IRouteChangedCallback callback) {
        Logger.d(LOG_TAG, "SET ON ROUTE CHANGED CALLBACK called");
        // Only stored. This class never invokes it, and other code reads it through
        // getRouteChangedCallback.
        routeChangedCallback = callback;
    }

    public void removeOnRouteChangedCallback() {
        Logger.d(LOG_TAG, "REMOVE ON ROUTE CHANGED CALLBACK called");
        routeChangedCallback = null;
    }

    public IRouteChangedCallback getRouteChangedCallback() {
        return routeChangedCallback;
    }

    public void setCurrentUIState(JSONObject state) {
        Logger.d(LOG_TAG, "SET CURRENT UI STATE called with state: " + state);
    }

    public JSONObject getCurrentUIState() {
        // Returns a new empty object on each call; setCurrentUIState stores nothing.
        return new JSONObject();
    }

    public void setOnUIStateChangedCallback(IUIStateChangedCallback callback) {
        Logger.d(LOG_TAG, "SET ON UI STATE CHANGED CALLBACK called");
        uiStateChangedCallback = callback;
    }

    public void removeOnUIStateChangedCallback() {
        Logger.d(LOG_TAG, "REMOVE ON UI STATE CHANGED CALLBACK called");
        uiStateChangedCallback = null;
    }

    public IUIStateChangedCallback getUIStateChangedCallback() {
        return uiStateChangedCallback;
    }

    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> videoTrackInfo, int trackType) {
        Logger.d(LOG_TAG, "SET ACTIVE TRACKS called");
    }

    public VideoTrackStatus getTrackStatus(int trackType) {
        Logger.v(LOG_TAG, "GET TRACK STATUS called");
        // A new default status on each call; trackType is ignored.
        return new VideoTrackStatus();
    }

    // Business Actions
    public void exit(String reason) {
        Logger.d(LOG_TAG, "EXIT called - reason: " + reason);
    }

    public void hello(String reason) {
        Logger.d(LOG_TAG, "HELLO called");
    }

    /**
     * Method to allow sending generic events (with name and JSONObject) to the other end
     * @param name - Name of the event
     * @param data - JSON for the event
     */
    public void sendEventWithName(@NonNull String name, @NonNull JSONObject data) {
        Logger.d(LOG_TAG, "SEND EVENT called with name=" + name + " and data=" + data);
    }

    public void setTimeSinceLastMessage(Date lastMessageReceiveTime) {
        this.mLastMessageReceiveTime = lastMessageReceiveTime;
    }

    public long getTimeSinceLastMessage() {
        if (null != mLastMessageReceiveTime) {
            // Elapsed milliseconds between now and the stored time: a last message at 10,000 ms
            // and a clock of 12,500 ms gives 2,500.
            return (new Date()).getTime() - mLastMessageReceiveTime.getTime();
        }
        return -1;
    }

    /**
     * Logs first, then passes the message on through the inherited emit().
     */
    public void onReceive(SyncMessage msg) {
        logOnReceive(msg);
        emit(msg);
    }

    private void logOnReceive(SyncMessage msg) {
        // The class name is cut to 32 characters by subString and then padded to a 32-wide column,
        // so the message text lines up.
        String logInfo = String.format("%-32s %s",
                StringUtils.subString(this.getClass().getSimpleName(), 32),
                msg.toString()
        );
        Logger.v(LOG_TAG, String.format("[EMIT] %s", logInfo));
    }

    public IChannelProvider.IChannelStatusCallback getConnectionCallback() {
        return mConnectionCallback;
    }

    public SyncChannelConfig getSyncChannelConfig() {
        return mSyncChannelConfig;
    }

    public String getSyncChannelAlias() {
        return mSyncChannelAlias;
    }

    @Nullable
    public abstract BaseChannel getSyncChannel();

    public String getSyncChannelId() {
        // When there is no channel, returns an empty string instead of null.
        BaseChannel ch = getSyncChannel();
        if (ch != null) {
            return ch.getChannelID();
        } else {
            return "";
        }
    }

    protected void log() {
        // Fixed-width columns of 32, 20, 32 and 16 characters; the channel id column is empty when
        // no config has been stored.
        String logInfo = String.format("%-32s %-20s %-32s %-16s",
                StringUtils.subString(this.getClass().getSimpleName(), 32),
                StringUtils.subString(this.mSyncChannelAlias, 20),
                StringUtils.subString(this.mSyncChannelConfig != null ? this.mSyncChannelConfig.getChannelId() : "", 32),
                StringUtils.subString(this.getConnectionStatus().toString(), 16)
            );
        Logger.d(LOG_TAG, logInfo);
    }


    /**
     * Reason parameter constants
     */
    @StringDef(value = {SCREEN_APP_CONNECTION_FAILURE, SCREEN_APP_UNLAUNCHED, SCREEN_APP_DISCONNECTED, USER_INVOKED_DISCONNECT, WIFI_CHANGED, UNKNOWN_REASON} )
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceDisconnectionReason {}

    /**
     * Each constant's value is the same as its name, and all six are the values allowed by
     * DeviceDisconnectionReason.
     */
    public static final String SCREEN_APP_CONNECTION_FAILURE = "SCREEN_APP_CONNECTION_FAILURE";
    public static final String SCREEN_APP_UNLAUNCHED = "SCREEN_APP_UNLAUNCHED";
    public static final String SCREEN_APP_DISCONNECTED = "SCREEN_APP_DISCONNECTED";
    public static final String USER_INVOKED_DISCONNECT = "USER_INVOKED_DISCONNECT";
    public static final String WIFI_CHANGED = "WIFI_CHANGED";
    public static final String UNKNOWN_REASON = "UNKNOWN_REASON";
}
