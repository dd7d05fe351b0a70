// Stand-in for the host's TV app (the receiver the SDK launches on a TV) on its sync channel: it
// joins a channel of the sync relay, greets with a hello, answers the phone's hello("req") with a
// hello("rsp"), and plays a pretend video whose state the phone's commands change (startVideo,
// play, pause, seek, setActiveTracks, stopVideo, exit), sending a videoStatus after each and, while
// the video plays, again once a second (the pretend video's position moves only when sought). Route
// and UI state events are kept (and reported in its hellos); other events are sent back as they
// came. A test can move the app's UI to another route, and read the UI state the phone sent. The
// TV can give the app a command too, as the phone would (command()).
// Messages follow the SDK's sync JSON format (see tv.belsario.sync.message.SyncMessage).
package tv.belsario.stubs.sync;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandInTvApp {

    /**
     * Length of every pretend video.
     */
    public static final long DURATION_MS = 30 * 60 * 1000;

    private static final List<String> STOPPED = Arrays.asList("UNKNOWN", "INTERRUPTED", "FINISHED", "FAILED");

    private final WebSocketClient mClient;
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-tv-app-status");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> mNextReport;

    private String mGuid = "";
    private String mStatus = "UNKNOWN";
    private long mPosition;
    private JSONObject mMetadata = new JSONObject();
    private boolean mIsDVRSupported;
    private JSONArray mTextTracks = new JSONArray();
    private JSONArray mAudioTracks = new JSONArray();
    private JSONObject mCurrentTextTrack;
    private JSONObject mCurrentAudioTrack;
    private String mRoute = "content-browsing";
    private JSONObject mUIState = new JSONObject();

    /**
     * An app for the channel channelId of the relay at relayURL (e.g. "ws://127.0.0.1:40123").
     */
    public StandInTvApp(String relayURL, String channelId) throws UnsupportedEncodingException {
        URI uri = URI.create(relayURL + "/" + URLEncoder.encode(channelId, StandardCharsets.UTF_8.name()));
        mClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                try {
                    handle(new JSONObject(message));
                } catch (JSONException e) {
                    System.err.println("StandInTvApp: bad message " + message + ": " + e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                System.err.println("StandInTvApp: " + e);
            }
        };
    }

    /**
     * Joins the channel and says hello.
     */
    public void start() throws InterruptedException, JSONException {
        if (!mClient.connectBlocking()) {
            throw new IllegalStateException("Cannot reach the sync relay at " + mClient.getURI());
        }
        sendHello("req");
    }

    public void stop() throws InterruptedException {
        mTimer.shutdownNow();
        // A client that never connected would wait for its close for ever
        if (mClient.isOpen()) {
            mClient.closeBlocking();
        }
    }

    /**
     * The app's own UI moves to route (e.g. "search"), which it tells the phone with a route event.
     */
    public synchronized void showRoute(String route) throws JSONException {
        mRoute = route;
        send("event", new JSONObject().put("name", "tv.belsario.route").put("data", new JSONObject().put("route_name", route)));
    }

    /**
     * Takes a command (e.g. "pause", with its params) as if the phone had sent it on the channel,
     * as the TV's own player does when something else drives it (a Cast media session).
     */
    public void command(String type, JSONObject params) throws JSONException {
        handle(new JSONObject().put("type", type).put("params", params));
    }

    /**
     * The UI state the phone last sent (event tv.belsario.uistate), e.g. {"query": "cats"}.
     */
    public synchronized JSONObject getUIState() {
        return mUIState;
    }

    private synchronized void handle(JSONObject message) throws JSONException {
        JSONObject params = message.optJSONObject("params");
        if (null == params) {
            params = new JSONObject();
        }
        String type = message.optString("type");
        boolean hasVideo = !mGuid.isEmpty();
        switch (type) {
            case "hello":
                if ("req".equals(params.optString("reqOrRsp"))) {
                    sendHello("rsp");
                }
                return;
            case "startVideo":
                startVideo(params);
                break;
            case "play":
                if (!hasVideo) {
                    return;
                }
                mStatus = "PLAYING";
                break;
            case "pause":
                if (!hasVideo) {
                    return;
                }
                mStatus = "PAUSED_BY_USER";
                break;
            case "seek":
                if (!hasVideo) {
                    return;
                }
                mPosition = Math.max(0, Math.min(params.optLong("position"), DURATION_MS));
                break;
            case "setActiveTracks":
                if (!hasVideo) {
                    return;
                }
                setActiveTracks(params.optInt("trackType"), params.optJSONArray("tracks"));
                break;
            case "stopVideo":
            case "exit":
                if (!hasVideo) {
                    return;
                }
                mStatus = "INTERRUPTED";
                sendVideoStatus();
                mGuid = "";
                return;
            case "event":
                onEvent(message, params);
                return;
            default:
                return;
        }
        sendVideoStatus();
    }

    private void startVideo(JSONObject params) {
        mGuid = params.optString("guid");
        mStatus = "PLAYING";
        mPosition = params.optLong("position");
        JSONObject metadata = params.optJSONObject("metadata");
        mMetadata = (null != metadata) ? metadata : new JSONObject();
        JSONObject stream = params.optJSONObject("stream");
        if (null == stream) {
            stream = new JSONObject();
        }
        mIsDVRSupported = stream.optBoolean("isDVRSupported");

        mTextTracks = new JSONArray();
        mAudioTracks = new JSONArray();
        JSONArray tracks = stream.optJSONArray("tracks");
        for (int i = 0; null != tracks && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            (1 == track.optInt("type") ? mTextTracks : mAudioTracks).put(track);
        }
        JSONObject currentTracks = stream.optJSONObject("currentTracks");
        mCurrentTextTrack = (null != currentTracks) ? find(mTextTracks, currentTracks.optJSONObject("currentTextTrack")) : null;
        mCurrentAudioTrack = (null != currentTracks) ? find(mAudioTracks, currentTracks.optJSONObject("currentAudioTrack")) : null;
        if (null == mCurrentAudioTrack && mAudioTracks.length() > 0) {
            mCurrentAudioTrack = mAudioTracks.optJSONObject(0);
        }
    }

    private void setActiveTracks(int trackType, JSONArray tracks) {
        JSONObject track = (null != tracks && tracks.length() > 0) ? tracks.optJSONObject(0) : null;
        if (1 == trackType) {
            mCurrentTextTrack = find(mTextTracks, track);
        } else if (2 == trackType && null != track) {
            mCurrentAudioTrack = find(mAudioTracks, track);
        }
    }

    /**
     * The track of the list with the given track's id, null when there is none.
     */
    private static JSONObject find(JSONArray tracks, JSONObject track) {
        for (int i = 0; null != track && i < tracks.length(); i++) {
            if (tracks.optJSONObject(i).optLong("screenTrackId") == track.optLong("screenTrackId")) {
                return tracks.optJSONObject(i);
            }
        }
        return null;
    }

    private void onEvent(JSONObject message, JSONObject params) {
        String name = params.optString("name");
        JSONObject data = params.optJSONObject("data");
        if ("tv.belsario.route".equals(name) && null != data) {
            mRoute = data.optString("route_name", mRoute);
        } else if ("tv.belsario.uistate".equals(name) && null != data) {
            mUIState = data;
        } else {
            send("event", params);
        }
    }

    private void sendHello(String reqOrRsp) throws JSONException {
        send("hello", statusParams()
                .put("reqOrRsp", reqOrRsp)
                .put("videoInProgress", !mGuid.isEmpty() && !STOPPED.contains(mStatus))
                .put("currentRoute", mRoute)
                .put("uiState", mUIState));
    }

    private void sendVideoStatus() throws JSONException {
        send("videoStatus", statusParams());
        if (null != mNextReport) {
            mNextReport.cancel(false);
        }
        if ("PLAYING".equals(mStatus)) {
            mNextReport = mTimer.schedule(this::reportPlaying, 1, TimeUnit.SECONDS);
        }
    }

    private synchronized void reportPlaying() {
        if (!"PLAYING".equals(mStatus) || mGuid.isEmpty()) {
            return;
        }
        try {
            sendVideoStatus();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject statusParams() throws JSONException {
        return new JSONObject()
                .put("guid", mGuid)
                .put("status", mStatus)
                .put("position", mPosition)
                .put("duration", mGuid.isEmpty() ? 0 : DURATION_MS)
                .put("volume", 50)
                .put("title", mMetadata.optString("title"))
                .put("subtitle", mMetadata.optString("subtitle"))
                .put("description", mMetadata.optString("description"))
                .put("imageURL", mMetadata.optString("imageURL"))
                .put("isLive", mMetadata.optBoolean("isLive"))
                .put("isDVRSupported", mIsDVRSupported)
                .put("caps", 0x1f)
                .put("closedCaptions", new JSONObject().put("availableTracks", mTextTracks).putOpt("currentTextTrack", mCurrentTextTrack))
                .put("audioTracks", new JSONObject().put("availableTracks", mAudioTracks).putOpt("currentAudioTrack", mCurrentAudioTrack));
    }

    private synchronized void send(String type, JSONObject params) {
        try {
            JSONObject message = new JSONObject()
                    .put("type", type)
                    .put("header", new JSONObject().put("ss", "receiver").put("senderID", "stand-in-tv-app"))
                    .put("params", params);
            mClient.send(message.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
