// Stand-in for the discovery part of the TVs on a network: a UDP socket on 127.0.0.1 that answers
// each SSDP M-SEARCH with one reply per running stand-in TV whose search target it asks for (ST,
// USN, LOCATION: the description URL the TV serves from its own loopback address), and each Samsung
// MSF {"type":"discover"} with one "alive" reply per running MSF TV. A stopped TV does not answer.
// Point the SDK's searches at it with SSDPSocket.sSearchAddress and MSFSocket.sSearchAddress =
// responder.getSearchAddress().
package tv.belsario.stubs.tv;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SsdpResponder {

    private final List<StandInTv> mTvs = new CopyOnWriteArrayList<>();
    private DatagramSocket mSocket;

    /** Starts answering searches on a free port of 127.0.0.1. */
    public synchronized void start() throws IOException {
        mSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        final DatagramSocket socket = mSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                answerSearches(socket);
            }
        }, "ssdp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Where the SDK must send its M-SEARCH and MSF discover. */
    public synchronized InetSocketAddress getSearchAddress() {
        return (InetSocketAddress) mSocket.getLocalSocketAddress();
    }

    /** Answers searches for tv while it runs. */
    public void add(StandInTv tv) {
        mTvs.add(tv);
    }

    public void remove(StandInTv tv) {
        mTvs.remove(tv);
    }

    public synchronized void stop() {
        if (null != mSocket) {
            mSocket.close();
            mSocket = null;
        }
    }

    private void answerSearches(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String searchTarget = message.startsWith("M-SEARCH") ? getHeader(message, "ST") : null;
                boolean msfDiscover = message.trim().startsWith("{") && message.contains("\"discover\"");
                for (StandInTv tv : mTvs) {
                    String reply = null;
                    if (!tv.isRunning()) {
                        continue;
                    } else if (null != searchTarget && null != tv.getSearchTarget()
                            && (tv.getSearchTarget().equals(searchTarget) || "ssdp:all".equals(searchTarget))) {
                        reply = "HTTP/1.1 200 OK\r\n"
                                + "CACHE-CONTROL: max-age=1800\r\n"
                                + "ST: " + tv.getSearchTarget() + "\r\n"
                                + "USN: " + tv.getUsn() + "\r\n"
                                + "LOCATION: " + tv.getLocation() + "\r\n"
                                + "SERVER: StandIn/1.0 UPnP/1.0\r\n"
                                + "\r\n";
                    } else if (msfDiscover && null != tv.getMsfUri()) {
                        reply = "{\"type\":\"alive\",\"sid\":\"" + tv.getUsn() + "\",\"ttl\":8000,"
                                + "\"data\":{\"v2\":{\"uri\":\"" + tv.getMsfUri() + "\"}}}";
                    }
                    if (null != reply) {
                        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                        // Back to the sender, which is on this machine
                        socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // Closed by stop, or a reply that could not be sent
            }
        }
    }

    private static String getHeader(String message, String name) {
        for (String line : message.split("\r\n")) {
            int separator = line.indexOf(':');
            if (separator > 0 && line.substring(0, separator).trim().equalsIgnoreCase(name)) {
                return line.substring(separator + 1).trim();
            }
        }
        return null;
    }
}
