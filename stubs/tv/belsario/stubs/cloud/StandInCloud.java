// Stand-in for the Belsario cloud (the config service and the metrics endpoint), on 127.0.0.1.
// It serves GET /v1/config/<app id> with the config JSON a test or the example gave it for that
// app id (404 for other ids, and the caller's address in the X-Client-IP header), and records
// the body of every POST to /metrics. Point the SDK at it with
// BelsarioOptions.Builder.setConfigServiceProxyHost(cloud.getHost()).
package tv.belsario.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInCloud {

    public static final String CONFIG_PATH = "/v1/config/";
    public static final String METRICS_PATH = "/metrics";

    private final Map<String, String> mConfigs = new ConcurrentHashMap<>();
    private final List<String> mMetricsBodies = new ArrayList<>();
    private HttpServer mServer;

    /**
     * Serves json (any text, so a test can serve broken JSON) as the config of appId.
     */
    public void setConfig(String appId, String json) {
        mConfigs.put(appId, json);
    }

    /** Starts listening on a free port of 127.0.0.1. */
    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext(CONFIG_PATH, this::serveConfig);
        mServer.createContext(METRICS_PATH, this::recordMetrics);
        mServer.start();
    }

    public synchronized void stop() {
        if (null != mServer) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** "127.0.0.1:&lt;port&gt;", the value for setConfigServiceProxyHost. */
    public synchronized String getHost() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The bodies of the metrics posts received so far, oldest first. */
    public List<String> getMetricsBodies() {
        synchronized (mMetricsBodies) {
            return new ArrayList<>(mMetricsBodies);
        }
    }

    /**
     * Waits until at least count metrics posts arrived or timeoutMillis passed; returns the bodies.
     */
    public List<String> awaitMetricsBodies(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mMetricsBodies) {
            while (mMetricsBodies.size() < count && System.currentTimeMillis() < end) {
                mMetricsBodies.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(mMetricsBodies);
        }
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        String appId = exchange.getRequestURI().getPath().substring(CONFIG_PATH.length());
        String json = mConfigs.get(appId);
        if (!"GET".equals(exchange.getRequestMethod()) || null == json) {
            send(exchange, null == json ? 404 : 405, "");
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().add("X-Client-IP", exchange.getRemoteAddress().getAddress().getHostAddress());
        send(exchange, 200, json);
    }

    private void recordMetrics(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        String body = readBody(exchange.getRequestBody());
        synchronized (mMetricsBodies) {
            mMetricsBodies.add(body);
            mMetricsBodies.notifyAll();
        }
        send(exchange, 200, "{}");
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
