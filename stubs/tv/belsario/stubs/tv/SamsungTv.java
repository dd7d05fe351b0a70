// Stand-in for a Samsung Tizen TV and its MSF API on port 8001: found by MSF discovery (the
// "alive" reply of SsdpResponder, service URI http://<ip>:8001/api/v2/), it answers GET of that URI
// with its device info (name, model), GET applications/<id>/ (running/visible of an installed app, 404 for one that is not installed),
// PUT applications/<id>/ (the store's page of an app it offers, which starts its install), GET
// webapplication/ (whether a web app runs), and on the WebSocket channels/tv.belsario.control it
// sends ms.channel.connect, then answers ms.application.start (an installed app, else an ms.error
// event) and ms.webapplication.start. HTTP and WebSocket share the port as on the TV: a small
// splitter hands each connection to the HTTP or the WebSocket server behind it.
package tv.belsario.stubs.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SamsungTv extends StandInTv {

    public static final int PORT = 8001;

    private static final String API = "/api/v2/";
    private static final String APPLICATIONS = API + "applications/";
    private static final String CHANNEL = API + "channels/tv.belsario.control";

    /** URL of the web app that runs, or null. */
    private volatile String mWebApp;

    public SamsungTv(String ip) {
        super(ip, "Stand-in Samsung Tizen TV " + ip);
    }

    @Override
    public String getMsfUri() {
        return "http://" + mIp + ":" + PORT + API;
    }

    /** URL (with its parameters) of the web app that runs, or null. */
    public String getWebApp() {
        String webApp = mWebApp;
        return null != webApp && webApp.equals(getRunningApp()) ? webApp : null;
    }

    @Override
    protected void startServers() throws IOException {
        HttpServer http = httpServer(0, this::handle);
        WebSocketServer ws = wsServer(0, false, new WsHandler() {
            @Override
            public void onOpen(WebSocket conn, String path) {
                if (!path.startsWith(CHANNEL)) {
                    conn.close(1008, "Unknown channel");
                    return;
                }
                conn.send("{\"event\":\"ms.channel.connect\",\"data\":{\"id\":\"" + conn.hashCode() + "\",\"clients\":[]}}");
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                handle(conn, message);
            }
        });
        final ServerSocket front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(InetAddress.getByName(mIp), PORT));
        onStop(front);
        final InetSocketAddress httpAddress = http.getAddress();
        final InetSocketAddress wsAddress = new InetSocketAddress(mIp, ws.getPort());
        Thread splitter = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    daemon(() -> split(client, httpAddress, wsAddress));
                } catch (IOException e) {
                    // Closed by stop
                }
            }
        }, "stand-in-msf-" + mIp);
        splitter.setDaemon(true);
        splitter.start();
    }

    /** Reads the request head, then joins the client to the WebSocket or the HTTP server. */
    private void split(Socket client, InetSocketAddress http, InetSocketAddress ws) {
        try (Socket front = client) {
            InputStream in = front.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase().contains("upgrade: websocket");
            try (Socket back = new Socket(upgrade ? ws.getAddress() : http.getAddress(), upgrade ? ws.getPort() : http.getPort())) {
                back.getOutputStream().write(head.toByteArray());
                daemon(() -> pump(back, front));
                pump(front, back);
            }
        } catch (IOException e) {
            // The phone or the stand-in closed the connection
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // Closed
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException e) {
                // Closed already
            }
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in-msf-connection");
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange, String body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(APPLICATIONS)) {
            String app = path.substring(APPLICATIONS.length()).replace("/", "");
            if ("GET".equals(method) && isInstalled(app)) {
                boolean running = app.equals(getRunningApp());
                send(exchange, 200, "application/json", "{\"id\":\"" + app + "\",\"name\":\"" + getApps().get(app)
                        + "\",\"running\":" + running + ",\"visible\":" + running + ",\"version\":\"1.0.0\"}");
            } else if ("PUT".equals(method) && openStore(app, null)) {
                send(exchange, 200, "application/json", "true");
            } else {
                send(exchange, 404, "application/json", "{\"code\":404,\"message\":\"Not Found\"}");
            }
        } else if ("GET".equals(method) && API.equals(path)) {
            send(exchange, 200, "application/json", "{\"id\":\"" + getUsn() + "\",\"name\":\"" + mName + "\",\"type\":\"Samsung SmartTV\","
                    + "\"uri\":\"" + getMsfUri() + "\",\"device\":{\"type\":\"Samsung SmartTV\",\"name\":\"" + mName
                    + "\",\"model\":\"20_STANDIN_UHD\",\"modelName\":\"ST55TIZEN\",\"OS\":\"Tizen\",\"ip\":\"" + mIp + "\"}}");
        } else if ("GET".equals(method) && (API + "webapplication/").equals(path)) {
            boolean running = null != getWebApp();
            send(exchange, 200, "application/json", "{\"running\":" + running + ",\"visible\":" + running + "}");
        } else {
            send(exchange, 404, "application/json", "{\"code\":404,\"message\":\"Not Found\"}");
        }
    }

    private void handle(WebSocket conn, String message) {
        try {
            JSONObject request = new JSONObject(message);
            String method = request.optString("method");
            String id = request.optString("id");
            JSONObject params = request.optJSONObject("params");
            if (null == params) {
                params = new JSONObject();
            }
            boolean started = false;
            if ("ms.application.start".equals(method)) {
                // The launch parameters come as a JSON string in data.id
                JSONObject data = params.optJSONObject("data");
                started = launch(params.optString("id"),
                        toMap(null == data ? null : new JSONObject(data.optString("id", "{}"))));
            } else if ("ms.webapplication.start".equals(method)) {
                String url = params.optString("videoURL");
                mWebApp = url;
                run(url, toMap(params.optJSONObject("args")));
                started = true;
            }
            if (started) {
                conn.send(new JSONObject().put("id", id).put("result", "true").toString());
            } else {
                conn.send(new JSONObject().put("id", id).put("event", "ms.error")
                        .put("data", new JSONObject().put("message", "Unable to start " + method)).toString());
            }
        } catch (JSONException e) {
            conn.send("{\"event\":\"ms.error\",\"data\":{\"message\":\"Bad request\"}}");
        }
    }

    private static Map<String, String> toMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (null != object) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        }
        return map;
    }
}
