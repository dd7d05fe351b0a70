// Stand-in for a Vizio SmartCast TV and its SmartCast API on https://<ip>:7345 (self-signed
// certificate made at run time): PUT /pairing/start shows a 4-digit PIN and returns a pairing
// request token, PUT /pairing/pair with that token and the right PIN returns an auth token (a wrong
// PIN gets CHALLENGE_INCORRECT), GET /pairing/status answers 200 to that token in the AUTH header
// and 403 to any other, and PUT /app/launch (AUTH required, else 403) starts an app it knows by its
// APP_ID, recording the query parameters and the MESSAGE. SmartCast TVs are found by mDNS
// (_viziocast._tcp), which this stand-in does not advertise.
package tv.belsario.stubs.tv;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

public class VizioTv extends StandInTv {

    public static final int PORT = 7345;

    private final Random mRandom = new Random();
    /** Token of the pairing the PIN on screen belongs to; 0 when none. */
    private int mPairingRequestToken;

    public VizioTv(String ip) {
        super(ip, "Stand-in Vizio SmartCast TV " + ip);
    }

    @Override
    protected void startServers() throws IOException {
        httpsServer(PORT, this::handle);
    }

    private void handle(HttpExchange exchange, String body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("AUTH");
        try {
            JSONObject request = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            if ("PUT".equals(method) && "/pairing/start".equals(path)) {
                int token;
                synchronized (this) {
                    showPin(4);
                    mPairingRequestToken = 1 + mRandom.nextInt(999999);
                    token = mPairingRequestToken;
                }
                reply(exchange, 200, "SUCCESS", new JSONObject().put("PAIRING_REQ_TOKEN", token).put("CHALLENGE_TYPE", 1));
            } else if ("PUT".equals(method) && "/pairing/pair".equals(path)) {
                String authToken;
                synchronized (this) {
                    if (0 == mPairingRequestToken || request.optInt("PAIRING_REQ_TOKEN") != mPairingRequestToken) {
                        reply(exchange, 200, "INVALID_PARAMETER", null);
                        return;
                    }
                    authToken = pair(request.optString("RESPONSE_VALUE"));
                    if (null != authToken) {
                        mPairingRequestToken = 0;
                    }
                }
                if (null == authToken) {
                    reply(exchange, 200, "CHALLENGE_INCORRECT", null);
                } else {
                    reply(exchange, 200, "SUCCESS", new JSONObject().put("AUTH_TOKEN", authToken));
                }
            } else if (!isPairingKey(auth)) {
                reply(exchange, 403, "UNAUTHORIZED", null);
            } else if ("GET".equals(method) && "/pairing/status".equals(path)) {
                reply(exchange, 200, "SUCCESS", null);
            } else if ("PUT".equals(method) && "/app/launch".equals(path)) {
                JSONObject app = request.optJSONObject("VALUE");
                String appId = null == app ? "" : app.optString("APP_ID");
                Map<String, String> params = params(exchange, "");
                if (null != app) {
                    params.put("MESSAGE", app.optString("MESSAGE"));
                    params.put("NAME_SPACE", app.optString("NAME_SPACE"));
                }
                reply(exchange, 200, launch(appId, params) ? "SUCCESS" : "INVALID_PARAMETER", null);
            } else {
                reply(exchange, 404, "URI_NOT_FOUND", null);
            }
        } catch (JSONException e) {
            reply(exchange, 400, "INVALID_PARAMETER", null);
        }
    }

    private static void reply(HttpExchange exchange, int code, String result, JSONObject item) throws IOException {
        try {
            JSONObject reply = new JSONObject().put("STATUS", new JSONObject().put("RESULT", result).put("DETAIL", result));
            if (null != item) {
                reply.put("ITEM", item);
            }
            send(exchange, code, "application/json", reply.toString());
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", "");
        }
    }
}
