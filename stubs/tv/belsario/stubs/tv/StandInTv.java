// Base of the stand-in TVs (a TV on the home network, as its controllers see it): the TV's own
// loopback address, the servers it runs there, and the state requests change (apps offered by its
// store and installed, the running app, the last launch parameters, the keys pressed, the PIN on
// screen and the paired client). start() makes it answer, stop() makes it a switched-off TV.
package tv.belsario.stubs.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class StandInTv {

    private static final Random RANDOM = new Random();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-tv-timer");
        thread.setDaemon(true);
        return thread;
    });
    private static SSLContext sSslContext;

    protected final String mIp;
    protected final String mName;

    /** Apps the TV knows (its store's catalogue), id to name, and those installed. */
    private final Map<String, String> mApps = new LinkedHashMap<>();
    private final Set<String> mInstalledApps = new TreeSet<>();
    private String mRunningApp;
    private Map<String, String> mLastLaunchParams;
    private final List<String> mKeys = new CopyOnWriteArrayList<>();
    private String mPin;
    private String mPairingKey;
    private String mPendingInstall;
    private ScheduledFuture<?> mInstallTimer;
    private long mInstallDelayMs = 1000;

    private final List<Closeable> mServers = new ArrayList<>();
    private volatile boolean mRunning;

    protected StandInTv(String ip, String name) {
        try {
            if (!InetAddress.getByName(ip).isLoopbackAddress()) {
                throw new IllegalArgumentException("A stand-in TV listens on loopback only: " + ip);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        mIp = ip;
        mName = name;
    }

    //-------------------------------------------
    // Running
    //-------------------------------------------

    /** Starts the TV's servers on its address; its state is kept from before. */
    public void start() throws IOException {
        // Not under the state's lock, which the servers' threads take
        synchronized (mServers) {
            if (mRunning) {
                return;
            }
            try {
                startServers();
            } catch (IOException | RuntimeException e) {
                closeServers();
                throw e;
            }
            mRunning = true;
        }
    }

    /** Switches the TV off: nothing answers any more, and the running app stops. */
    public void stop() {
        synchronized (mServers) {
            mRunning = false;
            closeServers();
        }
        synchronized (this) {
            mRunningApp = null;
            mPin = null;
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public String getIp() {
        return mIp;
    }

    public String getName() {
        return mName;
    }

    /** Opens the servers of the TV kind with httpServer/wsServer; they are closed by stop(). */
    protected abstract void startServers() throws IOException;

    //-------------------------------------------
    // Discovery (see SsdpResponder)
    //-------------------------------------------

    /** SSDP search target the TV answers, or null when SSDP does not find it. */
    public String getSearchTarget() {
        return null;
    }

    /** LOCATION of its SSDP reply: the URL of its device description. */
    public String getLocation() {
        return null;
    }

    /** USN of its SSDP reply (sid of its MSF reply); its "uuid:..." part is the device's UDN. */
    public String getUsn() {
        return "uuid:stand-in-" + mIp + (null == getSearchTarget() ? "" : "::" + getSearchTarget());
    }

    /** Service URI of its MSF "alive" reply, or null when MSF discovery does not find it. */
    public String getMsfUri() {
        return null;
    }

    //-------------------------------------------
    // State, for tests
    //-------------------------------------------

    /** The TV's store offers appId; installed tells whether it is on the TV already. */
    public synchronized void addApp(String appId, String name, boolean installed) {
        mApps.put(appId, name);
        if (installed) {
            mInstalledApps.add(appId);
        }
    }

    public synchronized boolean isInstalled(String appId) {
        return mInstalledApps.contains(appId);
    }

    public synchronized List<String> getInstalledApps() {
        return new ArrayList<>(mInstalledApps);
    }

    /** Id of the app in the foreground (a store's id while the store shows), null on the home screen. */
    public synchronized String getRunningApp() {
        return mRunningApp;
    }

    /** Sets the foreground app, as if the user had started it with the TV's remote. */
    public synchronized void setRunningApp(String appId) {
        mRunningApp = appId;
    }

    /** Parameters (deep link) of the last launch of an app, or null when none was launched. */
    public synchronized Map<String, String> getLastLaunchParams() {
        return null == mLastLaunchParams ? null : new HashMap<>(mLastLaunchParams);
    }

    /** Keys the phone pressed, oldest first. */
    public List<String> getKeys() {
        return new ArrayList<>(mKeys);
    }

    /** The PIN the TV shows for pairing, or null when it shows none. */
    public synchronized String getPin() {
        return mPin;
    }

    public synchronized boolean isPaired() {
        return null != mPairingKey;
    }

    /** App whose install the store started and that is not installed yet, or null. */
    public synchronized String getPendingInstall() {
        return mPendingInstall;
    }

    /**
     * Time from the store's install start to the app being installed (default 1000 ms); a negative
     * delay waits for finishInstall().
     */
    public synchronized void setInstallDelay(long delayMs) {
        mInstallDelayMs = delayMs;
    }

    /** Completes the pending install at once. */
    public synchronized void finishInstall() {
        if (null != mInstallTimer) {
            mInstallTimer.cancel(false);
            mInstallTimer = null;
        }
        if (null != mPendingInstall) {
            mInstalledApps.add(mPendingInstall);
            mPendingInstall = null;
        }
    }

    //-------------------------------------------
    // State changes of the requests
    //-------------------------------------------

    protected synchronized boolean isKnown(String appId) {
        return mApps.containsKey(appId);
    }

    protected synchronized Map<String, String> getApps() {
        return new LinkedHashMap<>(mApps);
    }

    /** Starts an installed app with params; false (nothing changes) for any other app. */
    protected synchronized boolean launch(String appId, Map<String, String> params) {
        if (!mInstalledApps.contains(appId)) {
            return false;
        }
        run(appId, params);
        return true;
    }

    /** Brings appId, an app that needs no install (a web app), to the foreground with params. */
    protected synchronized void run(String appId, Map<String, String> params) {
        mRunningApp = appId;
        mLastLaunchParams = new HashMap<>(params);
    }

    /** Stops appId when it runs; false when it does not. */
    protected synchronized boolean close(String appId) {
        if (null == mRunningApp || !mRunningApp.equals(appId)) {
            return false;
        }
        mRunningApp = null;
        return true;
    }

    /**
     * Shows the store's page of appId (storeId becomes the foreground app unless null) and starts
     * installing it when it is missing; false for an app the store does not offer.
     */
    protected synchronized boolean openStore(String appId, String storeId) {
        if (!mApps.containsKey(appId)) {
            return false;
        }
        if (null != storeId) {
            mRunningApp = storeId;
        }
        if (!mInstalledApps.contains(appId) && !appId.equals(mPendingInstall)) {
            finishInstall();
            mPendingInstall = appId;
            if (mInstallDelayMs >= 0) {
                mInstallTimer = TIMER.schedule(this::finishInstall, mInstallDelayMs, TimeUnit.MILLISECONDS);
            }
        }
        return true;
    }

    protected void pressKey(String key) {
        mKeys.add(key);
    }

    /** Shows a new PIN of the given number of digits. */
    protected synchronized String showPin(int digits) {
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            pin.append(RANDOM.nextInt(10));
        }
        mPin = pin.toString();
        return mPin;
    }

    /**
     * The user typed pin: when it is the one shown, the TV pairs and returns the new key of the
     * paired client (replacing any earlier one); null, with the PIN still shown, when it is wrong.
     */
    protected synchronized String pair(String pin) {
        if (null == mPin || !mPin.equals(pin)) {
            return null;
        }
        mPin = null;
        mPairingKey = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Integer.toHexString(RANDOM.nextInt());
        return mPairingKey;
    }

    protected synchronized boolean isPairingKey(String key) {
        return null != key && key.equals(mPairingKey);
    }

    protected synchronized String getPairingKey() {
        return mPairingKey;
    }

    //-------------------------------------------
    // Servers
    //-------------------------------------------

    /** An HTTP server on the TV's address (port 0: a free one), every path to handler. */
    protected HttpServer httpServer(int port, Handler handler) throws IOException {
        return startHttpServer(HttpServer.create(new InetSocketAddress(mIp, port), 0), handler);
    }

    /** An HTTPS server with the stand-ins' self-signed certificate. */
    protected HttpsServer httpsServer(int port, Handler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(mIp, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        startHttpServer(server, handler);
        return server;
    }

    private HttpServer startHttpServer(HttpServer server, Handler handler) {
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange, readBody(exchange));
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-tv-" + mIp);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        mServers.add(() -> {
            server.stop(0);
            executor.shutdownNow();
        });
        return server;
    }

    /** A WebSocket server (wss with the self-signed certificate when secure) on the TV's address. */
    protected WebSocketServer wsServer(int port, boolean secure, final WsHandler handler) throws IOException {
        final CountDownLatch started = new CountDownLatch(1);
        final IOException[] failure = new IOException[1];
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(mIp, port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                handler.onOpen(conn, handshake.getResourceDescriptor());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                handler.onMessage(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                // A failed TLS handshake or a dropped client; only a failure to listen matters
                if (null == conn && started.getCount() > 0) {
                    failure[0] = new IOException("WebSocket server on " + mIp + ":" + port + " failed", ex);
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
        if (secure) {
            server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()));
        }
        server.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                failure[0] = new IOException("WebSocket server on " + mIp + ":" + port + " did not start");
            }
        } catch (InterruptedException e) {
            failure[0] = new IOException(e);
        }
        mServers.add(() -> {
            try {
                server.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        if (null != failure[0]) {
            throw failure[0];
        }
        return server;
    }

    /** Runs when stop() closes the servers (for servers not made with httpServer/wsServer). */
    protected void onStop(Closeable closeable) {
        mServers.add(closeable);
    }

    private void closeServers() {
        for (Closeable server : mServers) {
            try {
                server.close();
            } catch (IOException e) {
                // Closed already
            }
        }
        mServers.clear();
    }

    /**
     * Key and certificate of the HTTPS and wss servers: a self-signed certificate made once per run
     * with the JDK's keytool.
     */
    protected static synchronized SSLContext sslContext() throws IOException {
        if (null == sSslContext) {
            char[] password = "stand-in".toCharArray();
            File store = File.createTempFile("stand-in-tv", ".p12");
            try {
                store.delete();
                Process keytool = new ProcessBuilder(
                        new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "tv", "-keyalg", "RSA", "-keysize", "2048",
                        "-dname", "CN=Stand-in TV", "-validity", "30", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", new String(password))
                        .redirectErrorStream(true)
                        .start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (0 != keytool.waitFor()) {
                    throw new IOException("keytool failed: " + output);
                }
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keyStore, password);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), null, null);
                sSslContext = context;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("No TLS key for the stand-in TVs", e);
            } finally {
                store.delete();
            }
        }
        return sSslContext;
    }

    public interface Handler {
        void handle(HttpExchange exchange, String body) throws IOException;
    }

    public interface WsHandler {
        void onOpen(WebSocket conn, String path);

        void onMessage(WebSocket conn, String message);
    }

    //-------------------------------------------
    // HTTP helpers
    //-------------------------------------------

    protected static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (null != contentType) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, 0 == bytes.length ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    /** The key=value pairs of the query string and of a form (or DIAL text) body. */
    protected static Map<String, String> params(HttpExchange exchange, String body) {
        Map<String, String> params = new HashMap<>();
        parsePairs(exchange.getRequestURI().getRawQuery(), params);
        if (!body.trim().startsWith("{") && !body.trim().startsWith("<")) {
            parsePairs(body.trim(), params);
        }
        return params;
    }

    protected static void parsePairs(String text, Map<String, String> into) {
        if (null == text || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int separator = pair.indexOf('=');
            String key = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            if (!key.isEmpty()) {
                into.put(decode(key), decode(value));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /** A UPnP device description. */
    protected String description(String deviceType, String manufacturer, String modelName, String extra) {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>" + deviceType + "</deviceType>\n"
                + "    <friendlyName>" + mName + "</friendlyName>\n"
                + "    <manufacturer>" + manufacturer + "</manufacturer>\n"
                + "    <modelName>" + modelName + "</modelName>\n"
                + "    <serialNumber>SN" + mIp.replace(".", "") + "</serialNumber>\n"
                + "    <UDN>" + getUsn().split("::")[0] + "</UDN>\n"
                + extra
                + "  </device>\n"
                + "</root>\n";
    }
}
