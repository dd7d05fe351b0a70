// Powers a device on with Wake-on-LAN: a UDP magic packet (6 x 0xFF, then the device's MAC 16
// times) sent to the broadcast address, or to wherever sDestination is pointed.
package tv.belsario.model.controllers.services.power.wol;

import androidx.annotation.VisibleForTesting;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Logger;

public class WakeOnLanController {

    private static final String LOG_TAG = WakeOnLanController.class.getSimpleName();

    private static final int MAC_LENGTH = 6;
    private static final int MAC_REPETITIONS = 16;

    /**
     * Where magic packets go: the limited broadcast address on the discard port by default.
     * Tests point it at a loopback receiver.
     */
    @VisibleForTesting
    public static InetSocketAddress sDestination = new InetSocketAddress("255.255.255.255", 9);

    public WakeOnLanController() {
    }

    /**
     * A device can be woken when a valid MAC address is known for it.
     */
    public boolean canPowerOn(DeviceInstance device) {
        return null != parseMAC(getMACAddress(device));
    }

    /**
     * Sends one magic packet; true when it was sent. Blocking, so call it off the UI thread.
     */
    public boolean cmdPowerOn(DeviceInstance device) {
        String macAddress = getMACAddress(device);
        byte[] mac = parseMAC(macAddress);
        if (null == mac) {
            Logger.w(LOG_TAG, "No valid MAC address to wake " + device.mFriendlyName);
            return false;
        }

        byte[] packet = new byte[MAC_LENGTH + MAC_LENGTH * MAC_REPETITIONS];
        for (int i = 0; i < MAC_LENGTH; i++) {
            packet[i] = (byte) 0xFF;
        }
        for (int i = MAC_LENGTH; i < packet.length; i += MAC_LENGTH) {
            System.arraycopy(mac, 0, packet, i, MAC_LENGTH);
        }

        InetSocketAddress destination = sDestination;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet, packet.length, destination));
            Logger.v(LOG_TAG, "Sent magic packet for " + macAddress + " to " + destination);
            return true;
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Failed to send magic packet: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * The device's own MAC, else one a service of it reported (e.g. Sony's WOL MAC).
     */
    private String getMACAddress(DeviceInstance device) {
        if (null == device) {
            return null;
        }
        if (null != parseMAC(device.mMacAddress)) {
            return device.mMacAddress;
        }
        if (null != device.mServices) {
            for (ServiceInstance service : device.mServices.values()) {
                if ((service instanceof SSDPServiceInstance)
                        && (null != parseMAC(((SSDPServiceInstance) service).mMACAddress))) {
                    return ((SSDPServiceInstance) service).mMACAddress;
                }
            }
        }
        return null;
    }

    /**
     * "aa:bb:cc:dd:ee:ff", "AA-BB-CC-DD-EE-FF" or "aabbccddeeff" to 6 bytes; null if invalid.
     */
    private static byte[] parseMAC(String macAddress) {
        if (null == macAddress) {
            return null;
        }
        String hex = macAddress.replaceAll("[:\\-.]", "");
        if (!hex.matches("[0-9a-fA-F]{12}")) {
            return null;
        }
        byte[] mac = new byte[MAC_LENGTH];
        for (int i = 0; i < MAC_LENGTH; i++) {
            mac[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return mac;
    }
}
