package tv.belsario.model.discovery.scanners.ssdp;

import android.net.Uri;

import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Scanner;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.types.services.SsdpService;
import tv.belsario.utils.Logger;

public class SsdpSocket {

    public static final String SOCKET_TAG = "SSDPSocket";
    private static final String BELSARIO_SOCKET_TAG = "BelsarioSSDPSocket";

    /**
     * The standard SSDP multicast group and port. Searches are addressed here and the multicast
     * socket listens here.
     */
    public static final String MULTICAST_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final int SOCKET_TTL = 20;

    /** Targets of search **/
    public static final String SEARCH_ALL = "ssdp:all";
    public static final String ROOT_DEVICE = "upnp:rootdevice";
    public static final String LG_SECOND_SCREEN_TARGET = "urn:lge-com:service:webos-second-screen:1";
    public static final String UDAP_ROOT_TARGET = "udap:rootservice";
    public static final String DIAL_TARGET = "urn:dial-multiscreen-org:service:dial:1";
    public static final String ROKU_TARGET = "roku:ecp";
    public static final String SONY_IRCC_TARGET = "urn:schemas-sony-com:service:IRCC:1";
    public static final String SONY_SCALAR_TARGET = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    public static final String AV_TRANSPORT_TARGET = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String MEDIA_RENDERER_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String CONNECTION_MANAGER_TARGET = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String RENDERING_CONTROL_TARGET = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String WAN_DEVICE_TARGET = "urn:schemas-upnp-org:device:WANDevice:1";
    public static final String WIFI_DEVICE_TARGET = "urn:schemas-wifialliance-org:device:WFADevice:1";
    public static final String MANAGEABLE_DEVICE_TARGET = "urn:schemas-upnp-org:device:ManageableDevice:2";
    public static final String CONFIG_MANAGEMENT_TARGET = "urn:schemas-upnp-org:service:ConfigurationManagement:2";

    /** Lines in messages **/
    public static final String NOTIFY_LINE = "NOTIFY * HTTP/1.1";
    public static final String M_SEARCH_LINE = "M-SEARCH * HTTP/1.1";
    public static final String HTTP_OK_LINE = "HTTP/1.1 200 OK";
    public static final String CRLF = "\r\n";

    /** Notification subtypes in notify messages **/
    public static final String ALIVE_NTS = "ssdp:alive";
    public static final String BYEBYE_NTS = "ssdp:byebye";
    public static final String UPDATE_NTS = "ssdp:update";

    /** Header names for SSDP UDP response **/
    public static final String ST_HEADER = "ST";
    public static final String NT_HEADER = "NT";
    public static final String NTS_HEADER = "NTS";
    public static final String LOCATION_HEADER = "LOCATION";
    public static final String SERVER_HEADER = "SERVER";
    public static final String USN_HEADER = "USN";
    public static final String APP_URL_HEADER = "Application-URL";
    public static final String CACHE_CONTROL_HEADER = "CACHE-CONTROL";

    private DatagramSocket unicastSocket;
    private MulticastSocket multicastSocket;
    private InetAddress multicastGroup;
    /**
     * Set only at the very end of a successful open. While it is false, sendSearch and both
     * receive methods call open first.
     */
    private boolean initialized = false;

    /**
     * The first line decides the message kind. Each following line is split at its first colon,
     * the header name is compared case-insensitively, and the value is trimmed. A LOCATION URL
     * therefore keeps its own colons, because only the first one splits. ST and NT both fill st,
     * so search replies and NOTIFY messages are read alike. Any header that is absent stays
     * "NONE".
     */
    private SsdpService parseResponse(String message) {
        Scanner scanner = new Scanner(message.trim());
        if (!scanner.hasNextLine()) {
            return null;
        }
        String firstLine = scanner.nextLine();

        // Search requests sent to the group by any client arrive on the multicast socket too. They
        // describe no service, so they are dropped.
        if (firstLine.startsWith("M-SEARCH")) {
            Logger.v(SOCKET_TAG, "Received M-SEARCH message - ignoring.");
            return null;
        } else if (firstLine.equalsIgnoreCase(NOTIFY_LINE)) {
            Logger.v(SOCKET_TAG, "Received multicast NOTIFY");
        }

        String location = "NONE";
        String st = "NONE";
        String nts = "NONE";
        String server = "NONE"; // contains platform info
        String usn = "NONE"; // contains uuid

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine(); // HEADER: Value
            // Lines without a colon, including the blank line that ends the headers, are skipped.
            int colonIndex = line.indexOf(':');
            if (colonIndex < 0) {
                continue;
            }
            String header = line.substring(0, colonIndex);
            String value = line.substring(colonIndex + 1).trim();

            if (header.equalsIgnoreCase(LOCATION_HEADER)) {
                location = value;
            } else if (header.equalsIgnoreCase(ST_HEADER) || header.equalsIgnoreCase(NT_HEADER)) {
                st = value;
            } else if (header.equalsIgnoreCase(NTS_HEADER)) {
                nts = value;
            } else if (header.equalsIgnoreCase(SERVER_HEADER)) {
                server = value;
            } else if (header.equalsIgnoreCase(USN_HEADER)) {
                usn = value;
            }
        }

        // When location is still "NONE", Uri gives no host, so ip is null and is passed to
        // SsdpService that way.
        String ip = Uri.parse(location).getHost();
        Logger.v(SOCKET_TAG, "==========SSDP multicast message========\n" +
                "firstLine:" + firstLine + "\n" +
                "location:" + location + "\n" +
                "st:" + st + "\n" +
                "nts:" + nts + "\n" +
                "usn:" + usn + "\n" +
                "server:" + server + "\n" +
                "ip:" + (ip == null ? "null" : ip) +
                "\n=======================================");

        // Replies for targets this code does not handle are dropped here, so callers receive null.
        if (!isAcceptedTarget(st)) {
            return null;
        }

        return new SsdpService(st, ip, server, usn, location);
    }

    /**
     * MX 3 lets devices wait up to 3 seconds before replying, which spreads the replies out. The
     * two CRLFs at the end close the header block.
     */
    public static String buildSearchRequest(String st) {
        String searchRequest = M_SEARCH_LINE + CRLF +
                "HOST: 239.255.255.250:1900" + CRLF +
                "MAN: \"ssdp:discover\"" + CRLF +
                "MX: 3" + CRLF +
                "ST: " + st +
                CRLF + CRLF;
        return searchRequest;
    }

    /**
     * Creates a new Client Socket and binds it to a random port
     * @throws IOException
     */
    public void open() throws IOException {

        // initialized becomes true only after every step succeeds. A failure partway closes the
        // sockets already created. Only SocketException is logged here, and every
        // IOException still reaches the caller.
        try {
            /* Create unicast socket at an available port */
            unicastSocket = new DatagramSocket();
            unicastSocket.setReuseAddress(true);

            /* Listen to multicast messages*/
            multicastGroup = InetAddress.getByName(MULTICAST_ADDRESS);
            // Binding port 1900 and joining the group lets this socket receive announcements that
            // devices send to the group.
            multicastSocket = new MulticastSocket(SSDP_PORT);
            multicastSocket.setReuseAddress(true);
            multicastSocket.joinGroup(multicastGroup);
            multicastSocket.setBroadcast(true);

            initialized = true;
        } catch (SocketException e) {
            Logger.w(SOCKET_TAG, "Could not create SSDP client socket. " + e.toString());
            close();
            throw e;
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * The request is sent from unicastSocket, so devices reply to that socket's own port, which is
     * where receiveUnicast reads. An IOException is logged and then rethrown, which ends
     * SearchSenderTask.
     */
    public void sendSearch(String st) throws IOException {
        if (!initialized) {
            open();
        }

        String message = buildSearchRequest(st);

        try {
            Logger.v(SOCKET_TAG, "Sending search message =" + message);
            byte data[] = message.getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length, multicastGroup, SSDP_PORT);

            unicastSocket.send(packet);

        } catch (IOException e) {
            Logger.w(SOCKET_TAG, "Could not send SSDP request " + e.toString());
            throw e;
        }
    }

    /**
     * Blocks until receiving a unicast SSDP response. Parses
     * the response into an SsdpService object and returns it.
     *
     * @return the SsdpService on the network
     */
    public SsdpService receiveUnicast() throws IOException {
        if (!initialized) {
            open();
        }

        // One datagram per call. Bytes beyond 4096 are discarded by the socket, so a longer
        // message is parsed only in part.
        int bufferSize = 4096;

        byte buffer[] = new byte[bufferSize];
        DatagramPacket packet = new DatagramPacket(buffer, bufferSize);
        Logger.v(BELSARIO_SOCKET_TAG, "Waiting for unicast SSDP response");
        unicastSocket.receive(packet);
        Logger.v(BELSARIO_SOCKET_TAG, "Received unicast SSDP response");

        String message = new String(packet.getData(), 0, packet.getLength());
        return parseResponse(message);
    }

    /**
     * Blocks until receiving a Multicast SSDP message. Parses
     * the message into an SsdpService object and returns it.
     *
     * @return the SsdpService on the network
     */
    public SsdpService receiveMulticast() throws IOException {
        if (!initialized) {
            open();
        }

        int bufferSize = 4096;

        byte buffer[] = new byte[bufferSize];
        DatagramPacket packet = new DatagramPacket(buffer, bufferSize);

        Logger.v(BELSARIO_SOCKET_TAG, "Waiting for multicast SSDP response");
        multicastSocket.receive(packet);
        Logger.v(BELSARIO_SOCKET_TAG, "Received multicast SSDP response");
        String message = new String(packet.getData(), 0, packet.getLength());
        return parseResponse(message);
    }

    /**
     * Closes the socket and frees its resources.
     */
    public void close() {
        if (unicastSocket == null) {
            return;
        }

        unicastSocket.close();

        if (multicastSocket == null) {
            return;
        }

        try {
            multicastSocket.leaveGroup(multicastGroup);
        } catch (IOException e) {
            Logger.w(SOCKET_TAG, "IOException " + e.toString());
        }
        multicastSocket.close();
    }

    @VisibleForTesting
    public boolean isAcceptedTarget(String st) {
        if (st.equals(DIAL_TARGET)) {
            return true;
        } else if (st.equals(ROKU_TARGET)) {
            return true;
        } else if (st.equals(LG_SECOND_SCREEN_TARGET)) {
            return true;
        } else if (st.equals(MEDIA_RENDERER_TARGET)) {
            return true;
        } else if (st.equals(SONY_SCALAR_TARGET)) {
            return true;
        } else if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN") && st.equals(WAN_DEVICE_TARGET)) {
            return true;
        } else if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWIFI") && st.equals(WIFI_DEVICE_TARGET)) {
            return true;
        } else {
            return false;
        }
    }
}
