// Stand-in for an LG webOS TV and its second-screen WebSocket API: found by SSDP
// (urn:lge-com:service:webos-second-screen:1, description on port 1780), it answers the SSAP
// messages on ws://<ip>:3000 and wss://<ip>:3001 (self-signed certificate): "hello"; "register",
// which pairs a known client key at once and otherwise shows an 8-digit PIN that
// ssap://pairing/setPin must match (a wrong PIN gets "500 Application error"); and, on a
// registered connection only (others get "401 insufficient permissions"), listApps,
// getForegroundAppInfo, system.launcher/launch (an installed app, or the content store
// com.webos.app.discovery on an app's page, which starts its install), webapp/launchWebApp (runs
// in the redirect app) and getPointerInputSocket, whose socket records the buttons it is sent.
package tv.belsario.stubs.tv;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebOsTv extends StandInTv {

    public static final String SEARCH_TARGET = "urn:lge-com:service:webos-second-screen:1";
    public static final int WS_PORT = 3000;
    public static final int WSS_PORT = 3001;
    public static final int DESCRIPTION_PORT = 1780;
    public static final String STORE_ID = "com.webos.app.discovery";
    public static final String WEB_APP_RUNNER_ID = "com.lgsmartplatform.redirect.clasptvlg";
    /** Foreground app when no app runs. */
    public static final String LIVE_TV_ID = "com.webos.app.livetv";

    private static final String POINTER_SOCKET = "netinput.pointer.sock";

    /** What a connection has done so far. */
    private static class Client {
        boolean mRegistered;
        /** Id of the register message waiting for the PIN. */
        String mRegisterId;
        boolean mPointer;
    }

    public WebOsTv(String ip) {
        super(ip, "Stand-in LG webOS TV " + ip);
    }

    @Override
    protected void startServers() throws IOException {
        // Every instance serves the same fixed description naming one model, webOS TV OLED55C1,
        // whereas a real TV's description names its own model.
        httpServer(DESCRIPTION_PORT, (exchange, body) -> send(exchange, 200, "text/xml; charset=utf-8",
                description("urn:schemas-upnp-org:device:Basic:1", "LG Electronics", "webOS TV OLED55C1",
                        "    <serviceList><service><serviceType>" + SEARCH_TARGET + "</serviceType></service></serviceList>\n")));
        WsHandler handler = new WsHandler() {
            @Override
            public void onOpen(WebSocket conn, String path) {
                Client client = new Client();
                client.mPointer = path.endsWith(POINTER_SOCKET);
                conn.setAttachment(client);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                handle(conn, conn.<Client>getAttachment(), message);
            }
        };
        wsServer(WS_PORT, false, handler);
        wsServer(WSS_PORT, true, handler);
    }

    @Override
    public String getSearchTarget() {
        return SEARCH_TARGET;
    }

    @Override
    public String getLocation() {
        return "http://" + mIp + ":" + DESCRIPTION_PORT + "/";
    }

    private void handle(WebSocket conn, Client client, String message) {
        if (client.mPointer) {
            // "type:button\nname:ENTER\n\n"
            for (String line : message.split("\n")) {
                if (line.startsWith("name:")) {
                    pressKey(line.substring("name:".length()));
                }
            }
            return;
        }
        try {
            JSONObject request = new JSONObject(message);
            String type = request.optString("type");
            String id = request.optString("id");
            JSONObject payload = request.optJSONObject("payload");
            if (null == payload) {
                payload = new JSONObject();
            }
            if ("hello".equals(type)) {
                // The hello reply always reports webOS 4.1.0, whatever model the description
                // names, where a real TV reports its own firmware version.
                reply(conn, "hello", id, new JSONObject().put("protocolVersion", 1).put("deviceType", "tv")
                        .put("deviceOS", "webOS").put("deviceOSVersion", "4.1.0").put("deviceUUID", getUsn()));
            } else if ("register".equals(type)) {
                if (isPairingKey(payload.optString("client-key", null))) {
                    client.mRegistered = true;
                    reply(conn, "registered", id, new JSONObject().put("client-key", getPairingKey()));
                } else {
                    // A register without a known key always gets a PIN here, and the pairingType
                    // the client asks for is ignored; a real webOS TV shows an accept prompt when
                    // asked for PROMPT.
                    showPin(8);
                    client.mRegisterId = id;
                    reply(conn, "response", id, new JSONObject().put("pairingType", "PIN").put("returnValue", true));
                }
            } else if (!"request".equals(type)) {
                error(conn, id, "400 bad request");
            } else if ("ssap://pairing/setPin".equals(request.optString("uri"))) {
                String key = null == client.mRegisterId ? null : pair(payload.optString("pin"));
                if (null == key) {
                    error(conn, id, "500 Application error");
                } else {
                    reply(conn, "response", id, new JSONObject().put("returnValue", true));
                    client.mRegistered = true;
                    reply(conn, "registered", client.mRegisterId, new JSONObject().put("client-key", key));
                    client.mRegisterId = null;
                }
            } else if (!client.mRegistered) {
                error(conn, id, "401 insufficient permissions (not registered)");
            } else {
                request(conn, id, request.optString("uri"), payload);
            }
        } catch (JSONException e) {
            error(conn, "", "400 bad request");
        }
    }

    /** The requests of a registered client. */
    private void request(WebSocket conn, String id, String uri, JSONObject payload) throws JSONException {
        JSONObject result = new JSONObject().put("returnValue", true);
        switch (uri) {
            case "ssap://com.webos.applicationManager/listApps": {
                JSONArray apps = new JSONArray();
                Map<String, String> names = getApps();
                for (String app : getInstalledApps()) {
                    apps.put(new JSONObject().put("id", app).put("title", names.get(app)));
                }
                reply(conn, "response", id, result.put("apps", apps));
                break;
            }
            case "ssap://com.webos.applicationManager/getForegroundAppInfo": {
                String app = getRunningApp();
                reply(conn, "response", id, result.put("appId", null == app ? LIVE_TV_ID : app));
                break;
            }
            case "ssap://system.launcher/launch": {
                String app = payload.optString("id");
                JSONObject params = payload.optJSONObject("params");
                boolean launched;
                if (STORE_ID.equals(app)) {
                    String query = null == params ? "" : params.optString("query");
                    launched = openStore(query.substring(query.lastIndexOf('/') + 1), STORE_ID);
                } else {
                    launched = launch(app, toMap(params));
                }
                if (launched) {
                    reply(conn, "response", id, result.put("id", app));
                } else {
                    error(conn, id, "500 Application error");
                }
                break;
            }
            case "ssap://webapp/launchWebApp": {
                Map<String, String> params = toMap(payload.optJSONObject("urlParams"));
                params.put("webAppId", payload.optString("webAppId"));
                run(WEB_APP_RUNNER_ID, params);
                reply(conn, "response", id, result);
                break;
            }
            case "ssap://com.webos.service.networkinput/getPointerInputSocket":
                reply(conn, "response", id, result.put("socketPath", "ws://" + mIp + ":" + WS_PORT
                        + "/resources/" + Integer.toHexString(conn.hashCode()) + "/" + POINTER_SOCKET));
                break;
            default:
                error(conn, id, "404 no such service or method");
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

    private static void reply(WebSocket conn, String type, String id, JSONObject payload) throws JSONException {
        conn.send(new JSONObject().put("type", type).put("id", id).put("payload", payload).toString());
    }

    private static void error(WebSocket conn, String id, String error) {
        try {
            conn.send(new JSONObject().put("type", "error").put("id", id).put("error", error)
                    .put("payload", new JSONObject()).toString());
        } catch (JSONException e) {
            // Not with these values
        }
    }
}
