/*
 * Sends SSDP M-SEARCH requests and turns received SSDP datagrams into SSDPServiceInstance objects
 * for the discovery scanners. Two sockets are held: an ephemeral-port DatagramSocket and a
 * MulticastSocket on port 1900. The DatagramSocket sends searches and receives the unicast
 * replies, and the MulticastSocket receives group traffic such as NOTIFY announcements. init
 * creates both lazily on the first send or receive call. Both receive paths feed the same parser,
 * which keeps only messages whose ST or NT matches an accepted target, and close releases both
 * sockets.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import android.net.Uri;

import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Scanner;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Logger;

public class SSDPSocket {

    public static final String LOG_TAG = SSDPSocket.class.getSimpleName();

    // Socket Tag
    private static final String SSDP_SOCK_LOG_TAG = "BelsarioSSDPSocket";

    // SSDP paramters
    public static final String SSDP_ADDR = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    // Where M-SEARCH goes: the SSDP group, or a stand-in TV's 127.0.0.1:port in tests (no group join then)
    public static InetSocketAddress sSearchAddress = new InetSocketAddress(SSDP_ADDR, SSDP_PORT);
    public static final int MAX_SEARCH_TARGETS = 20;

    // Search targets
    public static final String SEARCH_TARGET_ALL = "ssdp:all";
    public static final String SEARCH_TARGET_ROOT_DEVICE = "upnp:rootdevice";

    public static final String SEARCH_TARGET_LG_WEB_OS = "urn:lge-com:service:webos-second-screen:1";
    public static final String SEARCH_TARGET_LG_UDAP = "udap:rootservice";
    public static final String SEARCH_TARGET_DIAL = "urn:dial-multiscreen-org:service:dial:1";
    public static final String SEARCH_TARGET_ECP = "roku:ecp";
    public static final String SEARCH_TARGET_SONY_IRCC = "urn:schemas-sony-com:service:IRCC:1";
    public static final String SEARCH_TARGET_SONY_SCALAR_WEB_API = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    public static final String SEARCH_TARGET_AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String SEARCH_TARGET_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String SEARCH_TARGET_CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String SEARCH_TARGET_RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String SEARCH_TARGET_WAN_DEVICE = "urn:schemas-upnp-org:device:WANDevice:1";
    public static final String SEARCH_TARGET_WIFI_DEVICE = "urn:schemas-wifialliance-org:device:WFADevice:1";
    public static final String SEARCH_TARGET_MANAGEABLE_DEVICE_2 = "urn:schemas-upnp-org:device:ManageableDevice:2";
    public static final String SEARCH_TARGET_CONFIGURATION_MANAGEMENT_2 = "urn:schemas-upnp-org:service:ConfigurationManagement:2";

    // SSDP Status lines
    public static final String SL_NOTIFY = "NOTIFY * HTTP/1.1";
    public static final String SL_MSEARCH = "M-SEARCH * HTTP/1.1";
    public static final String SL_OK = "HTTP/1.1 200 OK";

    // Message newline
    public static final String NEWLINE = "\r\n";

    // SSDP NTS headers
    public static final String ALIVE = "ssdp:alive";
    public static final String BYEBYE = "ssdp:byebye";
    public static final String UPDATE = "ssdp:update";

    // SSDP Headers
    public static final String HEADER_ST = "ST";
    public static final String HEADER_NT = "NT";
    public static final String HEADER_NTS = "NTS";
    public static final String HEADER_LOCATION = "LOCATION";
    public static final String HEADER_SERVER = "SERVER";
    public static final String HEADER_USN = "USN";
    public static final String HEADER_APPLICATION_URL = "Application-URL";
    public static final String CACHE_CONTROL = "CACHE-CONTROL";

    /**
     * Set only after both sockets are ready, so a failed init leaves it false and the next send or
     * receive call retries init.
     */
    private boolean mInitialized = false;
    private MulticastSocket mMulticastSocket;
    private DatagramSocket mDatagramSocket;
    private InetAddress mMulticastSSDPAddress;

    /**
     * Any socket already opened is released through close before the IOException is rethrown, so a
     * failed call leaves nothing bound.
     */
    public void init() throws IOException {

        try {
            mDatagramSocket = new DatagramSocket();
            mDatagramSocket.setReuseAddress(true);

            mMulticastSSDPAddress = sSearchAddress.getAddress();
            // Bound to port 1900 so traffic sent to the SSDP group and port arrives on this
            // socket.
            mMulticastSocket = new MulticastSocket(SSDP_PORT);
            mMulticastSocket.setReuseAddress(true);
            // joinGroup needs a multicast address, so with a unicast search address the join is
            // skipped and this socket only gets what reaches port 1900 directly.
            if (mMulticastSSDPAddress.isMulticastAddress()) mMulticastSocket.joinGroup(mMulticastSSDPAddress);
            mMulticastSocket.setBroadcast(true);
            mInitialized = true;
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not create SSDP client socket. " + e.toString());
            close();
            throw e;
        }
    }

    /**
     * Builds an M-SEARCH for searchTarget and sends it from the datagram socket to sSearchAddress,
     * so replies return to that socket's port and are read by unicastRecv. Failures are logged and
     * rethrown to the caller.
     */
    public void send(String searchTarget) throws IOException {

        if (!mInitialized) {
            init();
        }

        try {
            String ssdpSearchMessage = getSearchMessage(searchTarget);
            Logger.v(LOG_TAG, "Sending search message =" + ssdpSearchMessage);

            // Send the broadcast search message
            byte[] sendData = ssdpSearchMessage.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, sSearchAddress);
            mDatagramSocket.send(sendPacket);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not send SSDP request " + e.toString());
            throw e;
        }
    }

    /**
     * Blocks until one datagram reaches the sending socket, where replies to send's M-SEARCH
     * arrive, then parses it. A null result means the message was ignored or its target was not
     * accepted, not that receiving failed.
     */
    public SSDPServiceInstance unicastRecv() throws IOException {

        if (!mInitialized) {
            init();
        }

        // Wait for response
        byte[] receiveData = new byte[4096];
        DatagramPacket receiveSSDPPacket = new DatagramPacket(receiveData, receiveData.length);

        Logger.v(SSDP_SOCK_LOG_TAG, "Waiting for unicast SSDP response");
        mDatagramSocket.receive(receiveSSDPPacket);
        Logger.v(SSDP_SOCK_LOG_TAG, "Received unicast SSDP response");

        // Process the response
        String ssdpResponseMessage = new String(receiveSSDPPacket.getData(), 0, receiveSSDPPacket.getLength());

        return processData(ssdpResponseMessage);
    }

    /**
     * Same steps as unicastRecv, but it reads from the port-1900 multicast socket, which carries
     * NOTIFY announcements and other hosts' M-SEARCH requests.
     */
    public SSDPServiceInstance multicastRecv() throws IOException {

        if (!mInitialized) {
            init();
        }

        // Wait for response
        byte[] receiveData = new byte[4096];
        DatagramPacket receiveSSDPPacket = new DatagramPacket(receiveData, receiveData.length);

        Logger.v(SSDP_SOCK_LOG_TAG, "Waiting for multicast SSDP response");
        mMulticastSocket.receive(receiveSSDPPacket);
        Logger.v(SSDP_SOCK_LOG_TAG, "Received multicast SSDP response");

        // Process the response
        String ssdpResponseMessage = new String(receiveSSDPPacket.getData(), 0, receiveSSDPPacket.getLength());

        return processData(ssdpResponseMessage);

    }

    /**
     * The first line only decides whether to drop the message. M-SEARCH requests are dropped,
     * while NOTIFY and any other first line, such as a 200 OK reply, go on to header parsing.
     * Returns null for empty input, for M-SEARCH and for a target rejected by isValidSearchTarget.
     */
    private SSDPServiceInstance processData(String msg) {
        Scanner s = new Scanner(msg.trim());
        if (!s.hasNextLine()) {
            return null;
        }
        String firstLine = s.nextLine();

        if (firstLine.startsWith("M-SEARCH")) {
            // We are interested only in notify message
            Logger.v(LOG_TAG, "Received M-SEARCH message - ignoring.");
            return null;
        } else if (firstLine.equalsIgnoreCase(SL_NOTIFY)) {
            Logger.v(LOG_TAG, "Received multicast NOTIFY");
        }

        // Headers that never appear keep "NONE", so st is never null when isValidSearchTarget
        // runs, and a message without ST or NT is rejected.
        String location = "NONE";
        String st = "NONE";
        String nts = "NONE";
        String server = "NONE";
        String usn = "NONE";

        while (s.hasNextLine()) {
            String line = s.nextLine();

            int separator = line.indexOf(':');
            if (separator < 0) {
                continue;
            }
            String header = line.substring(0, separator);
            String value = line.substring(separator + 1).trim();

            if (header.equalsIgnoreCase(HEADER_LOCATION)) {
                location = value;
            } else if (header.equalsIgnoreCase(HEADER_ST) || header.equalsIgnoreCase(HEADER_NT)) {
                st = value;
            } else if (header.equalsIgnoreCase(HEADER_NTS)) {
                nts = value;
            } else if (header.equalsIgnoreCase(HEADER_SERVER)) {
                server = value;
            } else if (header.equalsIgnoreCase(HEADER_USN)) {
                usn = value;
            }
        }

        // With no LOCATION header the string "NONE" has no host, so ip is null and is passed on as
        // null.
        Uri uri = Uri.parse(location);
        String ip = null;
        ip = uri.getHost();

        Logger.v(LOG_TAG, "==========SSDP multicast message========");
        Logger.v(LOG_TAG, "firstLine:" + firstLine);
        Logger.v(LOG_TAG, "location:" + location);
        Logger.v(LOG_TAG, "st:" + st);
        Logger.v(LOG_TAG, "nts:" + nts);
        Logger.v(LOG_TAG, "usn:" + usn);
        Logger.v(LOG_TAG, "server:" + server);
        Logger.v(LOG_TAG, "ip:" + (null == ip ? "null" : ip));
        Logger.v(LOG_TAG, "=======================================");

        // nts is only logged here and plays no part in the decision; acceptance depends on st
        // alone.
        if (!isValidSearchTarget(st)) {
            return null;
        }

        return new SSDPServiceInstance(st, ip, server, usn, location);
    }

    /**
     * Returns early when the datagram socket was never created; because init creates it first, the
     * multicast socket then does not exist either. A failure while leaving the group is only
     * logged, so the multicast socket is still closed.
     */
    public void close() {

        if (null == mDatagramSocket) {
            return;
        }

        mDatagramSocket.close();

        if (null == mMulticastSocket) {
            return;
        }

        try {
            mMulticastSocket.leaveGroup(mMulticastSSDPAddress);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "IOException " + e.toString());
        }

        mMulticastSocket.close();
    }

    /**
     * HOST always names the standard group and port, even when sSearchAddress points elsewhere.
     * MX: 3 lets responders spread their replies over up to 3 seconds, and the final empty line
     * ends the header block. For "roku:ecp" the last header line is "ST: roku:ecp".
     */
    public static String getSearchMessage(String searchTarget) {

        return "M-SEARCH * HTTP/1.1" + NEWLINE + "HOST: " + SSDP_ADDR + ":" + SSDP_PORT + NEWLINE + "MAN: \"ssdp:discover\"" + NEWLINE + "MX: 3" + NEWLINE + "ST: " + searchTarget + NEWLINE + NEWLINE;
    }

    /**
     * Always accepts the five fixed targets: DIAL, ECP, LG webOS, MediaRenderer and Sony
     * ScalarWebAPI. The WAN and Wi-Fi device targets are accepted only while their ConfigManager
     * feature flags are on. Matching is exact and case-sensitive, so replies for upnp:rootdevice
     * or ssdp:all are dropped.
     */
    @VisibleForTesting
    public boolean isValidSearchTarget(String searchTarget) {
        if (searchTarget.equals(SEARCH_TARGET_DIAL) ||
                searchTarget.equals(SEARCH_TARGET_ECP) ||
                searchTarget.equals(SEARCH_TARGET_LG_WEB_OS) ||
                searchTarget.equals(SEARCH_TARGET_MEDIA_RENDERER) ||
                searchTarget.equals(SEARCH_TARGET_SONY_SCALAR_WEB_API)) {
            return true;
        }
        // Should Search for WAN
        if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN")
                && searchTarget.equals(SEARCH_TARGET_WAN_DEVICE)) {
            return true;
        }
        // Should search for WIFI
        if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWIFI")
                && searchTarget.equals(SEARCH_TARGET_WIFI_DEVICE)) {
            return true;
        }

        return false;
    }
}
