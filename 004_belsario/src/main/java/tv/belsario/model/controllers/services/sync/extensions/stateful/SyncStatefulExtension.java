package tv.belsario.model.controllers.services.sync.extensions.stateful;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.base.IRouteChangedCallback;
import tv.belsario.model.controllers.services.sync.base.IUIStateChangedCallback;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * SyncStatefulExtension - extension that maintains the sync message state
 */
public class SyncStatefulExtension extends BaseSyncClientExtension
        implements IRouteChangedCallback, IUIStateChangedCallback {

    ///////////////////////////////////////////////////////////////
    // Member variables
    ///////////////////////////////////////////////////////////////

    // Lets maintain our state so nothing else has to do anything
    private SyncMessageState mState;
    /**
     * Ensures success is reported at most once. It is cleared by connect, start and disconnect.
     */
    private boolean mDidConnectCallback;

    ///////////////////////////////////////////////////////////////
    // Constructor and lifecycle methods
    ///////////////////////////////////////////////////////////////

    public SyncStatefulExtension(BaseSyncClient client) {
        super(client);
    }

    /**
     * Extend the client with capability to maintain its state, and provide access to it.
     */
    @Override
    protected void extend() {
        // Let's start maintaining our state
        mState = new SyncMessageState();
        // The state reports changes here, and this class forwards them to the application's
        // callbacks.
        mState.setRouteChangedCallback(this);
        mState.setUIStateChangedCallback(this);
        mDidConnectCallback = false;

        // Add our own receiver to keep the internal state updated
        addReceiver(mState);
    }

    @Override
    public void connect(final SyncChannelConfig channel,
                        final String alias,
                        final boolean reconnect,
                        final IChannelProvider.IChannelStatusCallback callback) {
        // Default logic
        mState.reset();
        mDidConnectCallback = false;

        // The caller's callback is wrapped. Success is reported here only if a message already
        // arrived; otherwise onReceive reports it when the first message comes.
        mExtendedClient.connect(channel, alias, reconnect,
                new IChannelProvider.IChannelStatusCallback() {
                    @Override
                    public void onConnectionSuccess() {
                        // Get the first update to know player state before reporting connection success
                        if (mState.mReceivedFirstUpdate) {

                            // We got the first status update, let's tell the caller that we are connected
                            callback.onConnectionSuccess();

                            // we have called back, track this to prevent calling back multiple times
                            mDidConnectCallback = true;
                        }
                    }

                    @Override
                    public void onConnectionFailure(BelsarioError error) {
                        // Failure and disconnection are passed through immediately, without
                        // waiting for a message.
                        callback.onConnectionFailure(error);
                    }

                    @Override
                    public void onDisconnection(BelsarioError error) {
                        callback.onDisconnection(error);
                    }
                });
    }

    @Override
    public void start(VideoInfo video, long position) {
        // Because the state and flag are reset after start, the next message reports connection
        // success again.
        super.start(video, position);
        mState.reset();
        mDidConnectCallback = false;
    }

    @Override
    public void disconnect() {
        // Same reset as start, so a later connect waits for a new first message.
        super.disconnect();
        mState.reset();
        mDidConnectCallback = false;
    }

    ///////////////////////////////////////////////////////////////
    // Sync message related
    ///////////////////////////////////////////////////////////////

    /**
     * Get a chance to look at the message before it gets dispatched to consumers of the channel.
     *
     * @param message sync message
     */
    @Override
    public void onReceive(SyncMessage message) {

        // Let the default logic of state maintenance happen
        super.onReceive(message);

        // Reports success once through getConnectionCallback(), but only after some message has
        // been received.
        if (!mDidConnectCallback &&
                mState.mReceivedFirstUpdate &&
                null != getConnectionCallback()) {

            // first update received, report connection success once
            getConnectionCallback().onConnectionSuccess();
            mDidConnectCallback = true;

        }
    }

    ///////////////////////////////////////////////////////////////
    // Specialization of the client API
    ///////////////////////////////////////////////////////////////

    @Override
    public boolean isVideoPlaying() {
        // True for any status outside the stopped list, not only while playing.
        return mState.mVideoInProgress;
    }

    @Override
    public void setCurrentRoute(String route) {
        // don't unnecessarily set the route
        if (mState.currentRoute.equals(route)) {
            Logger.d(
                    "BaseSyncClient",
                    "setCurrentRoute: route is same as current, ignoring");
            return;
        }

        // set the route in the state and send it over the remote channel
        mState.currentRoute = route;
        SyncMessageEvent msg = new SyncMessageEvent();
        msg.setEventName("tv.belsario.route");
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("route_name", route);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked.
            throw new RuntimeException(e);
        }
        msg.setEventData(eventData);
        this.send(msg, null);
    }

    @Override
    public String getCurrentRoute() {
        return mState.currentRoute;
    }

    @Override
    public void setCurrentUIState(JSONObject state) {

        // Let the base class do it's stuff
        super.setCurrentUIState(state);

        // Store the UI state in mState and send it over the remote channel.
        mState.currentUIState = state;
        SyncMessageEvent msg = new SyncMessageEvent();
        msg.setEventName("tv.belsario.uistate");
        msg.setEventData(state);
        this.send(msg, null);

    }

    @Override
    public JSONObject getCurrentUIState() {
        return mState.currentUIState;
    }


    @Override
    public VideoTrackStatus getTrackStatus(int trackType) {
        // track type 2 is audio, 1 is text
        if (trackType == 2) {
            // 2 means audio and 1 means text, matching SyncFilterExtension. Any other value gets a
            // new empty status on each call.
            return getState().mAudioTracks;
        } else if (trackType == 1) {
            return getState().mClosedCaptions;
        } else {
            return new VideoTrackStatus();
        }
    }

    /**
     * Get middleware state to allow the consumers to access the player state directly
     *
     * @return state of the receiver
     */
    public SyncMessageState getState() {
        // Returns the live object, so callers see later updates and can change its public fields.
        return mState;
    }

    /**
     * Bubble up route changes
     */
    @Override
    public void onRouteChanged(@NonNull String routeName) {
        // When the state in the middleware changes and we get the callback, we need to
        // bubble it up to the application
        IRouteChangedCallback routeChangedCallback = getRouteChangedCallback();
        if (routeChangedCallback != null) {
            routeChangedCallback.onRouteChanged(routeName);
        }
    }

    /**
     * Bubble up state changes
     */
    @Override
    public void onUIStateChanged(@NonNull JSONObject state) {
        // When the state in the middleware changes and we get the callback, we need to
        // bubble it up to the application
        IUIStateChangedCallback uiStateChangedCallback = getUIStateChangedCallback();
        // A null state is not passed on.
        if (uiStateChangedCallback != null && state != null) {
            uiStateChangedCallback.onUIStateChanged(state);
        }
    }

}
