// Stand-in for a DIAL TV or streaming stick (a generic DIAL device, or a Fire TV when the
// manufacturer is "Amazon"): found by SSDP (urn:dial-multiscreen-org:service:dial:1), it serves
// its description with the Application-URL header and the DIAL app resources on port 8008:
// GET /apps/<name> (running, stopped, installable=<store URL>, or 404 for an app it does not know),
// POST /apps/<name> launches an installed app with the posted parameters, DELETE
// /apps/<name>/run stops it, and GET of the store URL starts the install.
package tv.belsario.stubs.tv;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class DialTv extends StandInTv {

    public static final String SEARCH_TARGET = "urn:dial-multiscreen-org:service:dial:1";
    public static final int PORT = 8008;

    private static final String APPS = "/apps/";
    private static final String STORE = "/store/";

    private final String mManufacturer;
    private final String mModelName;

    public DialTv(String ip, String manufacturer, String modelName) {
        super(ip, "Stand-in " + manufacturer + " " + ip);
        mManufacturer = manufacturer;
        mModelName = modelName;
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
        return "http://" + mIp + ":" + PORT + "/dd.xml";
    }

    private void handle(HttpExchange exchange, String body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if ("/dd.xml".equals(path)) {
            exchange.getResponseHeaders().set("Application-URL", "http://" + mIp + ":" + PORT + APPS);
            send(exchange, 200, "text/xml; charset=utf-8",
                    description("urn:dial-multiscreen-org:device:dial:1", mManufacturer, mModelName, ""));
        } else if (path.startsWith(STORE) && "GET".equals(method)) {
            boolean offered = openStore(path.substring(STORE.length()), null);
            send(exchange, offered ? 200 : 404, "text/plain", "");
        } else if (path.startsWith(APPS)) {
            String[] parts = path.substring(APPS.length()).split("/");
            String app = parts[0];
            if (!isKnown(app)) {
                send(exchange, 404, "text/plain", "");
            } else if ("GET".equals(method) && 1 == parts.length) {
                send(exchange, 200, "text/xml; charset=utf-8", appResource(app));
            } else if ("POST".equals(method) && 1 == parts.length) {
                boolean wasRunning = app.equals(getRunningApp());
                if (launch(app, params(exchange, body))) {
                    exchange.getResponseHeaders().set("Location", "http://" + mIp + ":" + PORT + APPS + app + "/run");
                    send(exchange, wasRunning ? 200 : 201, "text/plain", "");
                } else {
                    send(exchange, 404, "text/plain", "");
                }
            } else if ("DELETE".equals(method) && 2 == parts.length && "run".equals(parts[1])) {
                send(exchange, close(app) ? 200 : 404, "text/plain", "");
            } else {
                send(exchange, 405, "text/plain", "");
            }
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }

    /** The DIAL app resource: name first, then state. */
    private String appResource(String app) {
        String state;
        if (!isInstalled(app)) {
            state = "installable=http://" + mIp + ":" + PORT + STORE + app;
        } else {
            state = app.equals(getRunningApp()) ? "running" : "stopped";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"2.1\">\n"
                + "  <name>" + app + "</name>\n"
                + "  <options allowStop=\"true\"/>\n"
                + "  <state>" + state + "</state>\n"
                + ("running".equals(state) ? "  <link rel=\"run\" href=\"run\"/>\n" : "")
                + "</service>\n";
    }
}
