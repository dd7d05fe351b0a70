// Stand-in for a Roku TV or player, over Roku's External Control Protocol on port 8060: found by
// SSDP (roku:ecp, LOCATION http://<ip>:8060/, which is also its ECP base URL), it serves its
// description at /, GET query/device-info and query/apps (the installed channels), POST
// launch/<channel id> (an installed channel, with the posted or query parameters),
// launch/11?contentID=<id> (the channel store on that channel's page, which starts its install)
// and keypress/<key> (recorded; Home goes to the home screen).
package tv.belsario.stubs.tv;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class RokuTv extends StandInTv {

    public static final String SEARCH_TARGET = "roku:ecp";
    public static final int PORT = 8060;
    /** Channel id of the channel store. */
    public static final String STORE_ID = "11";

    public RokuTv(String ip) {
        super(ip, "Stand-in Roku " + ip);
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
        return "http://" + mIp + ":" + PORT + "/";
    }

    @Override
    public String getUsn() {
        return "uuid:roku:ecp:SN" + mIp.replace(".", "");
    }

    private void handle(HttpExchange exchange, String body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(method) && "/".equals(path)) {
            send(exchange, 200, "text/xml; charset=utf-8",
                    description("urn:roku-com:device:player:1-0", "Roku", "Roku Ultra", ""));
        } else if ("GET".equals(method) && "/query/device-info".equals(path)) {
            send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<device-info>\n"
                    + "  <serial-number>SN" + mIp.replace(".", "") + "</serial-number>\n"
                    + "  <model-name>Roku Ultra</model-name>\n"
                    + "  <model-number>4800X</model-number>\n"
                    + "  <user-device-name>" + mName + "</user-device-name>\n"
                    + "  <software-version>12.5.0</software-version>\n"
                    + "  <network-type>wifi</network-type>\n"
                    + "  <wifi-mac>02:00:00:00:00:" + String.format("%02x", mIp.hashCode() & 0xff) + "</wifi-mac>\n"
                    + "</device-info>\n");
        } else if ("GET".equals(method) && "/query/apps".equals(path)) {
            StringBuilder apps = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
            Map<String, String> names = getApps();
            for (String id : getInstalledApps()) {
                apps.append("  <app id=\"").append(id).append("\" type=\"appl\" version=\"1.0.0\">")
                        .append(names.get(id)).append("</app>\n");
            }
            send(exchange, 200, "text/xml; charset=utf-8", apps.append("</apps>\n").toString());
        } else if ("POST".equals(method) && path.startsWith("/launch/")) {
            String id = path.substring("/launch/".length());
            Map<String, String> params = params(exchange, body);
            boolean done = STORE_ID.equals(id) ? openStore(params.get("contentID"), STORE_ID) : launch(id, params);
            send(exchange, done ? 200 : 404, "text/plain", "");
        } else if ("POST".equals(method) && path.startsWith("/keypress/")) {
            String key = path.substring("/keypress/".length());
            pressKey(key);
            if ("home".equalsIgnoreCase(key)) {
                setRunningApp(null);
            }
            send(exchange, 200, "text/plain", "");
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }
}
