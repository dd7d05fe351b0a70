// Stand-in for the assist helper service of an Android TV (the DNS-SD service "_vzb-assist._tcp."
// that GoogleCastAssistController resolves), on the TV's loopback address, port PORT: GET
// /appInstallationStatus?packageName=<package> answers {"state": "App Installed"} or {"state": "App
// Not Installed"}; POST /launchPlayStore {"packageName"} opens the Play Store on that app's page,
// which starts its install (404 for an app the store does not offer). Under Robolectric the test
// hands the SDK the service's DNS-SD answer through ShadowNsdManager.
package tv.belsario.stubs.tv;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class AssistHelper extends StandInTv {

    public static final String SERVICE_TYPE = "_vzb-assist._tcp.";
    public static final int PORT = 8095;
    /** The Play Store, the foreground app while it shows. */
    public static final String STORE_ID = "com.android.vending";

    public AssistHelper(String ip) {
        super(ip, "Stand-in assist helper " + ip);
    }

    @Override
    protected void startServers() throws IOException {
        httpServer(PORT, this::handle);
    }

    private void handle(HttpExchange exchange, String body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(method) && "/appInstallationStatus".equals(path)) {
            String packageName = params(exchange, "").get("packageName");
            send(exchange, 200, "application/json", "{\"state\": \"" + (isInstalled(packageName) ? "App Installed" : "App Not Installed") + "\"}");
        } else if ("POST".equals(method) && "/launchPlayStore".equals(path)) {
            String packageName;
            try {
                packageName = new JSONObject(body).getString("packageName");
            } catch (JSONException e) {
                send(exchange, 400, null, "");
                return;
            }
            send(exchange, openStore(packageName, STORE_ID) ? 200 : 404, null, "");
        } else {
            send(exchange, 404, null, "");
        }
    }
}
