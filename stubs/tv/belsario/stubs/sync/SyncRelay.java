// Stand-in for the cloud sync relay (the PubNub-style publish/subscribe service that the SDK's
// DefaultSyncClient reaches through RelayChannel): a WebSocket server on 127.0.0.1 that passes each
// text message a socket sends to the other sockets on the same channel, the path of the socket's
// URL (ws://127.0.0.1:<port>/<channel id>). Point the SDK at it with
// RelayChannel.setRelayURL(relay.getURL()).
package tv.belsario.stubs.sync;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncRelay extends WebSocketServer {

    private final Map<String, Set<WebSocket>> mChannels = new ConcurrentHashMap<>();
    private final CountDownLatch mStarted = new CountDownLatch(1);

    public SyncRelay() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /**
     * Starts listening on a free port of 127.0.0.1 and returns once it listens.
     */
    public void startAndWait() throws InterruptedException {
        start();
        if (!mStarted.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Sync relay did not start");
        }
    }

    /**
     * The relay's base URL, e.g. "ws://127.0.0.1:40123".
     */
    public String getURL() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String channel = channelOf(socket);
        mChannels.computeIfAbsent(channel, key -> ConcurrentHashMap.newKeySet()).add(socket);
        socket.setAttachment(channel);
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        String channel = socket.getAttachment();
        if (null != channel) {
            mChannels.getOrDefault(channel, ConcurrentHashMap.newKeySet()).remove(socket);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        String channel = socket.getAttachment();
        for (WebSocket other : mChannels.getOrDefault(channel, ConcurrentHashMap.newKeySet())) {
            if (other != socket && other.isOpen()) {
                other.send(message);
            }
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.err.println("SyncRelay: " + e);
    }

    private static String channelOf(WebSocket socket) {
        try {
            return URLDecoder.decode(socket.getResourceDescriptor().substring(1), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
