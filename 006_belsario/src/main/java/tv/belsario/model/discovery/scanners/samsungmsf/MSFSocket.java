/*
 * Finds MSF services on the local network by sending a JSON discover datagram to sSearchAddress
 * and reading replies on a socket bound to port 8001. Callers call send() and then recv()
 * repeatedly; both create the socket on first use through init(). recv() turns each "alive" reply
 * into an MSFServiceInstance and returns null for anything else. close() releases the socket.
 */
package tv.belsario.model.discovery.scanners.samsungmsf;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.utils.Logger;

/**
 * Multicast socket used to discover MSF services by sending discovery
 * requests and parsing "alive" replies into MSFServiceInstance objects.
 *
 */
public class MSFSocket {

    public static final String LOG_TAG = MSFSocket.class.getSimpleName();

    public static final String MSF_ADDR = "224.0.0.7";
    public static final int MSF_PORT = 8001;
    // Where discover requests go: the MSF group, or a stand-in TV's 127.0.0.1:port in tests (no group join then)
    public static InetSocketAddress sSearchAddress = new InetSocketAddress(MSF_ADDR, MSF_PORT);
    public static final String TYPE = "type";
    public static final String SID = "sid";

    private MulticastSocket mMulticastSocket;
    private InetAddress mMulticastMSFAddress;
    private InetSocketAddress mMulticastGroup;
    /**
     * Set only after the socket is created, timed and joined, so a failed init() is retried on the
     * next send() or recv().
     */
    private boolean mInitialized = false;

   
    public MSFSocket() {

    }

    public void init() throws IOException{
        try {

            mMulticastMSFAddress = sSearchAddress.getAddress();
            mMulticastGroup = sSearchAddress;
            // Binding to the MSF port lets this socket receive replies and multicast traffic
            // addressed to that port.
            mMulticastSocket = new MulticastSocket(MSF_PORT);
            try {
                // With this timeout, receive() throws SocketTimeoutException after 500 ms instead
                // of blocking, so a discovery loop can stop when no devices answer.
                mMulticastSocket.setSoTimeout(500);  // sets a timeout period to 500 ms for this socket
                if (mMulticastMSFAddress.isMulticastAddress()) mMulticastSocket.joinGroup(mMulticastMSFAddress);
            } catch (IOException e) {
                // Closing here keeps a half-set-up socket from leaking; the exception still
                // reaches the caller.
                mMulticastSocket.close();
                mMulticastSocket = null;
                throw e;
            }
            mInitialized = true;
        } catch (SocketException e) {
            Logger.w(LOG_TAG, "Could not create MSF client socket. " + e.toString());
            throw e;
        }

    }

    public void send() throws IOException {

        if(!mInitialized) init();
        
        try {
            String discoverMessage = "{\"type\":\"discover\"}";
            // The length counts characters, which matches the byte count for this ASCII-only
            // message.
            DatagramPacket packet = new DatagramPacket(discoverMessage.getBytes(), discoverMessage.length(), mMulticastGroup);

            mMulticastSocket.send(packet);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not send MSF discovery request " + e.toString());
            throw e;
        }
    }

    public MSFServiceInstance recv() throws IOException{

        if(!mInitialized) init();

        // A datagram longer than 4096 bytes is cut to fit the buffer.
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        mMulticastSocket.receive(packet);
        return processData(new String(packet.getData(),0, packet.getLength()));
    }

    private MSFServiceInstance processData(String msg) {

        String serverURL = "";
        try {
            JSONObject jo = new JSONObject(msg);

            if( null == jo) {
                return null;
            }

            if( !jo.has(TYPE)) {
                return null;
            }

            String type = jo.getString(TYPE);

            // Discover requests, including this client's own request echoed back by the group it
            // joined, are dropped, as is any type other than "alive".
            if( type.equalsIgnoreCase("discover")) {
                return null;
            } else if (!type.equalsIgnoreCase("alive")) {
                return null;
            }
            Logger.v(LOG_TAG, "Received alive message ="+jo.toString());
            if (jo.has("data")) {
                JSONObject data = jo.getJSONObject("data");
                if (data.has("v2")) {
                    JSONObject v2 = data.getJSONObject("v2");
                    if (v2.has("uri")) {
                        // If data.v2.uri is missing, serverURL stays empty and the instance gets a
                        // null host.
                        serverURL = v2.getString("uri");
                    }
                }
            }

            // set the service id to sid value. If its not available, use the url.

            String sid = jo.optString(SID);
            if( null == sid || sid.isEmpty()) {
                Logger.w(LOG_TAG, "SID is invalid, setting service ID to service url");
                sid = serverURL;
            }

            Uri uri = Uri.parse(serverURL);
            String ip = uri.getHost();
            return new MSFServiceInstance(sid, ip, serverURL);

        } catch (JSONException je) {
            Logger.w(LOG_TAG,"JSONException "+ Log.getStackTraceString(je));
        }


        // Reached only after a JSONException, so malformed replies become null rather than errors.
        return null;
    }

    public void close() {

        if( null == mMulticastSocket) return;

        try {
            // If leaving the group fails, the error is only logged, and the socket is still closed
            // below.
            mMulticastSocket.leaveGroup(mMulticastMSFAddress);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "IOException " + e.toString());
        }
        mMulticastSocket.close();
    }

}
