// Stand-in for a Google Cast receiver device (a Chromecast, or an Android TV with Cast) on its own
// loopback address, speaking the Play services Cast stand-in's transport (see
// com.google.android.gms.cast.Cast): one JSON object a line on TCP port PORT. It knows the receiver
// apps added to it; LAUNCH starts one (a new session; an unknown app id gets LAUNCH_ERROR
// NOT_FOUND), GET_STATUS tells which one runs. The running app is a StandInTvApp on a channel of
// the sync relay of its own, to which the app's custom-namespace messages are relayed, both ways.
// The app's media namespace drives a media session whose state LOAD, PLAY, PAUSE, SEEK, STOP and
// EDIT_TRACKS_INFO change, each answered with a MEDIA_STATUS to every connected sender (GET_STATUS
// to the asking one; a request for another media session gets INVALID_REQUEST). It plays the
// loaded media as a receiver does: the media is StandInTvApp.DURATION_MS long, and while it plays
// its position advances and its MEDIA_STATUS goes to every connected sender once a second.
// As a receiver app built for hybrid sync, the app also joins the relay on the device's own
// channel ("device_id:<device id>"), where it answers hello and reports its media session's state
// as its video status. A device without a relay runs its apps on no sync channel.
package tv.belsario.stubs.tv;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tv.belsario.stubs.sync.StandInTvApp;

public class CastTv {

    public static final int PORT = 8009;

    private static final String RECEIVER_NAMESPACE = "urn:x-cast:com.google.cast.receiver";
    private static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";
    /** The namespace of the host's receiver app (its sync messages). */
    private static final String APP_NAMESPACE = "urn:x-cast:tv.belsario.sync";

    private final String mIp;
    private final String mName;
    private final String mModelName;
    private final String mRelayURL;
    private final Map<String, String> mApps = new ConcurrentHashMap<>();
    private final List<Writer> mSenders = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CastTv media session");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> mNextReport;
    private ServerSocket mServerSocket;

    private String mRunningApp;
    private String mSessionId;
    private StandInTvApp mTvApp;
    private WebSocketClient mAppChannel;
    /** The app on the device's channel, which plays what the media session plays. */
    private StandInTvApp mDeviceChannelApp;

    private long mMediaSessionId;
    private JSONObject mMedia;
    private String mPlayerState = "IDLE";
    private String mIdleReason;
    private double mCurrentTime;
    private JSONArray mActiveTrackIds = new JSONArray();

    /**
     * A device at ip whose apps join the sync relay at relayURL (none when null).
     */
    public CastTv(String ip, String name, String modelName, String relayURL) {
        mIp = ip;
        mName = name;
        mModelName = modelName;
        mRelayURL = relayURL;
    }

    public void addApp(String appId, String name) {
        mApps.put(appId, name);
    }

    public String getIp() {
        return mIp;
    }

    public String getName() {
        return mName;
    }

    public String getModelName() {
        return mModelName;
    }

    /** The device id Cast gives this device, on which its sync channel is keyed. */
    public String getDeviceId() {
        return "cast-" + mIp;
    }

    public synchronized String getRunningApp() {
        return mRunningApp;
    }

    /**
     * The media session's player state ("IDLE", "PLAYING", "PAUSED"), its media's contentId and the
     * position in seconds, e.g. "PLAYING http://.../v.m3u8 90.0".
     */
    public synchronized String getMediaState() {
        return mPlayerState + " " + (null != mMedia ? mMedia.optString("contentId") : "-") + " " + mCurrentTime;
    }

    public void start() throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getByName(mIp), PORT));
        Thread thread = new Thread(() -> {
            while (!mServerSocket.isClosed()) {
                try {
                    Socket socket = mServerSocket.accept();
                    new Thread(() -> serve(socket), "CastTv sender").start();
                } catch (IOException e) {
                    // Stopped
                }
            }
        }, "CastTv " + mName);
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the device off: its app stops and every sender's connection closes. */
    public void stop() throws IOException, InterruptedException {
        mServerSocket.close();
        mTimer.shutdownNow();
        stopApp();
        for (Writer sender : mSenders) {
            sender.close();
        }
    }

    private void serve(Socket socket) {
        Writer writer = null;
        try (Socket s = socket) {
            writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            mSenders.add(writer);
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line = reader.readLine(); null != line; line = reader.readLine()) {
                JSONObject envelope = new JSONObject(line);
                receive(writer, envelope.getString("namespace"), envelope.getString("data"));
            }
        } catch (IOException | JSONException | InterruptedException e) {
            // The sender left
        } finally {
            mSenders.remove(writer);
        }
    }

    private synchronized void receive(Writer sender, String namespace, String data) throws IOException, JSONException, InterruptedException {
        if (RECEIVER_NAMESPACE.equals(namespace)) {
            JSONObject request = new JSONObject(data);
            JSONObject answer;
            if (!"LAUNCH".equals(request.optString("type"))) {
                answer = receiverStatus();
            } else if (!mApps.containsKey(request.optString("appId"))) {
                answer = new JSONObject().put("type", "LAUNCH_ERROR").put("reason", "NOT_FOUND");
            } else {
                launch(request.getString("appId"));
                answer = receiverStatus();
            }
            send(sender, RECEIVER_NAMESPACE, answer.put("requestId", request.optLong("requestId")));
        } else if (null == mRunningApp) {
            return;
        } else if (MEDIA_NAMESPACE.equals(namespace)) {
            media(sender, new JSONObject(data));
        } else if (null != mAppChannel) {
            mAppChannel.send(data);
        }
    }

    private JSONObject receiverStatus() throws JSONException {
        JSONArray applications = new JSONArray();
        if (null != mRunningApp) {
            applications.put(new JSONObject().put("appId", mRunningApp).put("sessionId", mSessionId)
                    .put("displayName", mApps.get(mRunningApp)).put("statusText", "Ready to cast"));
        }
        return new JSONObject().put("type", "RECEIVER_STATUS").put("status", new JSONObject().put("applications", applications));
    }

    /**
     * Starts the app in a new session: a StandInTvApp on relay channel "cast:<session id>", which
     * this device joins to pass the app's messages on, and one on the device's channel.
     */
    private void launch(String appId) throws InterruptedException, JSONException, IOException {
        stopApp();
        mRunningApp = appId;
        mSessionId = UUID.randomUUID().toString();
        if (null == mRelayURL) {
            return;
        }
        String channel = mRelayURL + "/cast:" + mSessionId;
        mAppChannel = new WebSocketClient(URI.create(channel)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                for (Writer sender : mSenders) {
                    try {
                        CastTv.send(sender, APP_NAMESPACE, message);
                    } catch (IOException | JSONException e) {
                        // That sender left
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        if (!mAppChannel.connectBlocking()) {
            throw new IOException("Cannot reach the sync relay at " + mRelayURL);
        }
        mTvApp = new StandInTvApp(mRelayURL, "cast:" + mSessionId);
        mTvApp.start();
        mDeviceChannelApp = new StandInTvApp(mRelayURL, "device_id:" + getDeviceId());
        mDeviceChannelApp.start();
    }

    private synchronized void stopApp() throws InterruptedException {
        if (null != mTvApp) {
            mTvApp.stop();
            mAppChannel.closeBlocking();
            mDeviceChannelApp.stop();
        }
        mTvApp = null;
        mAppChannel = null;
        mDeviceChannelApp = null;
        mRunningApp = null;
        mMedia = null;
        mPlayerState = "IDLE";
    }

    private void media(Writer sender, JSONObject request) throws IOException, JSONException {
        String type = request.optString("type");
        long requestId = request.optLong("requestId");
        if ("GET_STATUS".equals(type)) {
            send(sender, MEDIA_NAMESPACE, mediaStatus(requestId));
            return;
        }
        if ("LOAD".equals(type)) {
            mMediaSessionId++;
            mMedia = request.getJSONObject("media").put("duration", StandInTvApp.DURATION_MS / 1000.0);
            mPlayerState = request.optBoolean("autoplay", true) ? "PLAYING" : "PAUSED";
            mIdleReason = null;
            mCurrentTime = request.optDouble("currentTime", 0);
            mActiveTrackIds = new JSONArray();
        } else if (null == mMedia || request.optLong("mediaSessionId") != mMediaSessionId) {
            send(sender, MEDIA_NAMESPACE, new JSONObject().put("type", "INVALID_REQUEST").put("requestId", requestId)
                    .put("reason", "INVALID_MEDIA_SESSION_ID").toString());
            return;
        } else if ("PLAY".equals(type)) {
            mPlayerState = "PLAYING";
        } else if ("PAUSE".equals(type)) {
            mPlayerState = "PAUSED";
        } else if ("SEEK".equals(type)) {
            mCurrentTime = request.optDouble("currentTime", mCurrentTime);
        } else if ("EDIT_TRACKS_INFO".equals(type)) {
            mActiveTrackIds = request.optJSONArray("activeTrackIds");
        } else if ("STOP".equals(type)) {
            mPlayerState = "IDLE";
            mIdleReason = "CANCELLED";
        }
        reportMediaStatus(requestId);
        if (null != mDeviceChannelApp) {
            playOnDeviceChannel(type);
        }
        if ("STOP".equals(type)) {
            mMedia = null;
        }
    }

    /**
     * Sends the media session's status to every connected sender; while the media plays, a second
     * later it has played one second more and sends it again.
     */
    private void reportMediaStatus(long requestId) throws JSONException {
        for (Writer each : mSenders) {
            try {
                send(each, MEDIA_NAMESPACE, mediaStatus(requestId));
            } catch (IOException e) {
                // That sender left
            }
        }
        if (null != mNextReport) {
            mNextReport.cancel(false);
        }
        if ("PLAYING".equals(mPlayerState)) {
            mNextReport = mTimer.schedule(this::playASecond, 1, TimeUnit.SECONDS);
        }
    }

    private synchronized void playASecond() {
        if (null == mMedia || !"PLAYING".equals(mPlayerState)) {
            return;
        }
        mCurrentTime = Math.min(mCurrentTime + 1, StandInTvApp.DURATION_MS / 1000.0);
        try {
            reportMediaStatus(0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the app on the device's channel the sync command that does what the media command did,
     * so that it reports the media session's state.
     */
    private void playOnDeviceChannel(String type) throws JSONException {
        JSONObject params = new JSONObject().put("position", Math.round(mCurrentTime * 1000));
        if ("LOAD".equals(type)) {
            JSONObject customData = mMedia.optJSONObject("customData");
            mDeviceChannelApp.command("startVideo", params.put("guid", null != customData ? customData.optString("guid") : "")
                    .putOpt("metadata", mMedia.optJSONObject("metadata"))
                    .put("stream", new JSONObject().put("tracks", syncTracks(0))));
        } else if ("EDIT_TRACKS_INFO".equals(type)) {
            mDeviceChannelApp.command("setActiveTracks", new JSONObject().put("trackType", 1).put("tracks", syncTracks(1)));
            mDeviceChannelApp.command("setActiveTracks", new JSONObject().put("trackType", 2).put("tracks", syncTracks(2)));
        } else {
            mDeviceChannelApp.command("STOP".equals(type) ? "stopVideo" : type.toLowerCase(Locale.ROOT), params);
        }
    }

    /**
     * The media's tracks as sync messages give them; with trackType (1 text, 2 audio), only the
     * active ones of that type.
     */
    private JSONArray syncTracks(int trackType) throws JSONException {
        JSONArray tracks = new JSONArray();
        JSONArray mediaTracks = mMedia.optJSONArray("tracks");
        for (int i = 0; null != mediaTracks && i < mediaTracks.length(); i++) {
            JSONObject track = mediaTracks.getJSONObject(i);
            int type = "TEXT".equals(track.optString("type")) ? 1 : 2;
            boolean active = false;
            for (int j = 0; null != mActiveTrackIds && j < mActiveTrackIds.length(); j++) {
                active |= mActiveTrackIds.optLong(j) == track.optLong("trackId");
            }
            if (0 == trackType || (type == trackType && active)) {
                tracks.put(new JSONObject().put("screenTrackId", track.optLong("trackId")).put("type", type)
                        .putOpt("languageCode", track.opt("language")).putOpt("displayName", track.opt("name")));
            }
        }
        return tracks;
    }

    private String mediaStatus(long requestId) throws JSONException {
        JSONArray status = new JSONArray();
        if (null != mMedia) {
            status.put(new JSONObject()
                    .put("mediaSessionId", mMediaSessionId)
                    .put("playerState", mPlayerState)
                    .putOpt("idleReason", mIdleReason)
                    .put("currentTime", mCurrentTime)
                    .put("volume", new JSONObject().put("level", 1.0))
                    .put("media", mMedia)
                    .put("activeTrackIds", mActiveTrackIds));
        }
        return new JSONObject().put("type", "MEDIA_STATUS").put("requestId", requestId).put("status", status).toString();
    }

    private static void send(Writer sender, String namespace, Object message) throws IOException, JSONException {
        synchronized (sender) {
            sender.write(new JSONObject().put("namespace", namespace).put("data", message.toString()) + "\n");
            sender.flush();
        }
    }
}
