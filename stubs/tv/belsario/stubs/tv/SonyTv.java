// Stand-in for a Sony TV with the Scalar web API on port 80 (its control URL is http://<ip>/sony,
// as the SDK derives it): found by SSDP (urn:schemas-sony-com:service:ScalarWebAPI:1), it serves
// its description, POST /sony/accessControl actRegister (a registered client gets the auth cookie;
// otherwise the TV shows a 4-digit PIN, the Basic authorization ":<PIN>" registers and gets the
// cookie, a wrong one gets 401), and with that cookie only (else 403) /sony/system setWolMode and
// getSystemInformation, /sony/appControl setActiveApp (an app it knows, with the key=value pairs of
// data as its launch params, else error 41401), /sony/avContent getPlayingContentInfo (error 7
// "Illegal State" while an app runs) and the SOAP /sony/IRCC (the key code is recorded; Home leaves
// the app).
package tv.belsario.stubs.tv;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

public class SonyTv extends StandInTv {

    public static final String SEARCH_TARGET = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    public static final int PORT = 80;
    /** IRCC code of the remote's Home key. */
    public static final String IRCC_HOME = "AAAAAQAAAAEAAABgAw==";
    public static final String MAC_ADDRESS = "02:00:00:00:00:80";

    public SonyTv(String ip) {
        super(ip, "Stand-in Sony BRAVIA " + ip);
    }

    @Override
    protected void startServers() throws IOException {
        httpServer(PORT, this::handle);
    }

    @Override
    public String getSearchTarget() {
        return SEARCH_TARGET;
    }

    @Override
    public String getLocation() {
        return "http://" + mIp + ":" + PORT + "/desc.xml";
    }

    private void handle(HttpExchange exchange, String body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/desc.xml".equals(path)) {
            send(exchange, 200, "text/xml; charset=utf-8", description("urn:schemas-upnp-org:device:MediaRenderer:1",
                    "Sony Corporation", "KD-55X85J", "    <serviceList><service><serviceType>" + SEARCH_TARGET
                            + "</serviceType></service></serviceList>\n"));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/sony/")) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        String service = path.substring("/sony/".length());
        if ("accessControl".equals(service)) {
            register(exchange, body);
        } else if (!hasCookie(exchange)) {
            send(exchange, 403, "application/json", "{\"error\":[403,\"Forbidden\"],\"id\":" + idOf(body) + "}");
        } else if ("IRCC".equals(service)) {
            String code = body.replaceAll("(?s).*<IRCCCode>(.*)</IRCCCode>.*", "$1");
            pressKey(code);
            if (IRCC_HOME.equals(code)) {
                setRunningApp(null);
            }
            send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\"?><s:Envelope"
                    + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                    + "<s:Body><u:X_SendIRCCResponse xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"/></s:Body></s:Envelope>");
        } else {
            try {
                call(exchange, service, new JSONObject(body));
            } catch (JSONException e) {
                send(exchange, 400, "application/json", "{\"error\":[400,\"Bad Request\"],\"id\":0}");
            }
        }
    }

    /** actRegister: the cookie for a registered client or the right PIN, else 401 and a PIN shown. */
    private void register(HttpExchange exchange, String body) throws IOException {
        int id = idOf(body);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String cookie = null;
        if (null != authorization && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            cookie = pair(credentials.substring(credentials.indexOf(':') + 1));
        } else if (isPaired()) {
            cookie = getPairingKey();
        } else {
            showPin(4);
        }
        if (null == cookie) {
            send(exchange, 401, "application/json", "{\"error\":[401,\"Unauthorized\"],\"id\":" + id + "}");
        } else {
            exchange.getResponseHeaders().add("Set-Cookie", "auth=" + cookie + "; Path=/sony/; Max-Age=1209600");
            send(exchange, 200, "application/json", "{\"result\":[],\"id\":" + id + "}");
        }
    }

    private void call(HttpExchange exchange, String service, JSONObject request) throws IOException, JSONException {
        int id = request.optInt("id");
        String method = request.optString("method");
        JSONArray params = request.optJSONArray("params");
        JSONObject first = null == params ? null : params.optJSONObject(0);
        JSONObject reply = new JSONObject().put("id", id);
        if ("system".equals(service) && "setWolMode".equals(method)) {
            reply.put("result", new JSONArray());
        } else if ("system".equals(service) && "getSystemInformation".equals(method)) {
            reply.put("result", new JSONArray().put(new JSONObject().put("product", "TV").put("model", "KD-55X85J")
                    .put("name", "BRAVIA").put("macAddr", MAC_ADDRESS)));
        } else if ("appControl".equals(service) && "setActiveApp".equals(method)) {
            String app = null == first ? "" : first.optString("uri");
            HashMap<String, String> launchParams = new HashMap<>();
            parsePairs(null == first ? "" : first.optString("data"), launchParams);
            if (launch(app, launchParams)) {
                reply.put("result", new JSONArray());
            } else {
                reply.put("error", new JSONArray().put(41401).put("Failed to launch."));
            }
        } else if ("avContent".equals(service) && "getPlayingContentInfo".equals(method)) {
            if (null != getRunningApp()) {
                reply.put("error", new JSONArray().put(7).put("Illegal State"));
            } else {
                reply.put("result", new JSONArray().put(new JSONObject().put("uri", "extInput:hdmi?port=1")
                        .put("source", "extInput:hdmi").put("title", "HDMI 1")));
            }
        } else {
            reply.put("error", new JSONArray().put(12).put("No Such Method"));
        }
        send(exchange, 200, "application/json", reply.toString());
    }

    private boolean hasCookie(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        return null != cookie && cookie.trim().startsWith("auth=") && isPairingKey(cookie.trim().substring(5).split(";")[0]);
    }

    private static int idOf(String body) {
        try {
            return new JSONObject(body).optInt("id");
        } catch (JSONException e) {
            return 0;
        }
    }
}
