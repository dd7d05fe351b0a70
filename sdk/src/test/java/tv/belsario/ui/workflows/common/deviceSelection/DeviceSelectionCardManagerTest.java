// Power-on of a TV that is off, as the device selection card decides it: a TV that switched off
// while listed can still be picked when the phone can power it on (Wake-on-LAN with the MAC its
// discovery learnt, this phone having no IR emitter), and the PowerController the card makes for it
// sends the magic packet of that MAC; a TV the phone cannot power on is refused.
package tv.belsario.ui.workflows.common.deviceSelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.controllers.services.power.wol.WakeOnLanController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.stubs.tv.RokuTv;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class DeviceSelectionCardManagerTest {

    private final RokuTv mRoku = new RokuTv("127.0.141.31");
    private final DialTv mFireTv = new DialTv("127.0.141.32", "Amazon", "AFTMM");
    private final InetSocketAddress mDefaultDestination = WakeOnLanController.sDestination;
    private DatagramSocket mWakeListener;
    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        mWakeListener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        mWakeListener.setSoTimeout((int) SdkRig.TIMEOUT_MS);
        WakeOnLanController.sDestination = (InetSocketAddress) mWakeListener.getLocalSocketAddress();
        mRig = new SdkRig(SdkRig.config("\"roku\": {}", SdkRig.FIRETV_SCREEN_DEVICE), mRoku, mFireTv);
    }

    @After
    public void tearDown() throws Exception {
        WakeOnLanController.sDestination = mDefaultDestination;
        mWakeListener.close();
        mRig.close();
    }

    @Test
    public void offTvIsPoweredOnByWakeOnLanAndOneThatCannotBeIsRefused() throws Exception {
        // The SDK's UI is up from the start, so the scanners search every 2 s
        DiscoveryManager.getInstance().onBelsarioUIShown();
        mRig.initAndAwaitActive();
        mRig.awaitDevices(2);
        DeviceInstance roku = find(DeviceType.ROKU);
        DeviceInstance fireTv = find(DeviceType.FIRETV);
        Activity host = mRig.startActivity(Activity.class, null);
        BelsarioContext.getInstance().onCastIconClicked(host);
        mRig.openRemoteActivity(host);
        SdkRig.idleUntil("device selection card shown", () -> BelsarioUi.getWorkflowManager()
                .getLastCreatedEntryPointManager().getChildStateManager() instanceof DeviceSelectionCardManager);
        DeviceSelectionCardManager card = (DeviceSelectionCardManager) BelsarioUi.getWorkflowManager()
                .getLastCreatedEntryPointManager().getChildStateManager();

        // Both TVs switch off while the user looks at the list
        mRoku.stop();
        mFireTv.stop();
        SdkRig.idleUntil("both TVs off", () -> roku.isOff() && fireTv.isOff());

        // No MAC known for the Fire TV: the pick is ignored (the default card shows no error)
        card.userDidSelectDevice(fireTv);
        SdkRig.idle();
        assertNull(CurrentDeviceModelFactory.getInstance().getSelectedDevice());

        PowerController powerController = new PowerController(mRig.app);
        assertTrue(powerController.canPowerOn(roku));
        card.userDidSelectDevice(roku);
        assertEquals(roku, CurrentDeviceModelFactory.getInstance().getSelectedDevice());

        powerController.cmdPowerOn(roku, 5000, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onFailure(BelsarioError error) {
            }
        });
        byte[] packet = new byte[102 + 1];
        DatagramPacket received = new DatagramPacket(packet, packet.length);
        mWakeListener.receive(received);
        powerController.cmdCancelPowerOn();

        assertEquals(102, received.getLength());
        // The MAC the Roku's device-info gave at discovery
        assertTrue(roku.mMacAddress.startsWith("02:00:00:00:00:"));
        byte[] mac = macOf(roku.mMacAddress);
        for (int i = 0; i < 6; i++) {
            assertEquals((byte) 0xFF, packet[i]);
        }
        for (int i = 6; i < 102; i += 6) {
            assertTrue(Arrays.equals(mac, Arrays.copyOfRange(packet, i, i + 6)));
        }
    }

    private static DeviceInstance find(DeviceType type) {
        for (DeviceInstance device : DeviceCache.getInstance().getAllowedDeviceList()) {
            if (type == device.getDeviceType()) {
                return device;
            }
        }
        throw new AssertionError("No " + type);
    }

    private static byte[] macOf(String mac) {
        String[] parts = mac.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
