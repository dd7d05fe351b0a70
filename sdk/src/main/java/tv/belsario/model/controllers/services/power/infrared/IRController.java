// Powers a TV on through the phone's IR blaster (ConsumerIrManager), sending the discrete
// "power on" code of the TV's brand.
package tv.belsario.model.controllers.services.power.infrared;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class IRController {

    private static final String LOG_TAG = IRController.class.getSimpleName();

    /**
     * Carrier frequency (Hz) and on/off durations (microseconds) of one power-on transmission.
     */
    private static class IRCode {
        final int mFrequency;
        final int[] mPattern;

        IRCode(int frequency, int[] pattern) {
            mFrequency = frequency;
            mPattern = pattern;
        }
    }

    private static final HashMap<DeviceType, IRCode> POWER_ON_CODES = new HashMap<>();

    static {
        // Samsung protocol (4.5 ms + 4.5 ms leader), discrete power on
        IRCode samsung = new IRCode(38000, pulseDistance(4500, 4500, 0xE0E09966L, 32));
        POWER_ON_CODES.put(DeviceType.SAMSUNGTV_SMART, samsung);
        POWER_ON_CODES.put(DeviceType.SAMSUNGTV_TIZEN, samsung);
        // NEC protocol (9 ms + 4.5 ms leader), LG discrete power on
        IRCode lg = new IRCode(38000, pulseDistance(9000, 4500, 0x20DF23DCL, 32));
        POWER_ON_CODES.put(DeviceType.LG_WEBOS, lg);
        POWER_ON_CODES.put(DeviceType.LG_NETCAST, lg);
        // Sony SIRC 12 bit, discrete power on, sent three times as Sony remotes do
        POWER_ON_CODES.put(DeviceType.SONYTV_2014, new IRCode(40000, sony(0x750, 12, 3)));
    }

    private ConsumerIrManager mIrManager;

    public IRController(Context context) {
        mIrManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    /**
     * True when the phone has an IR emitter and a power-on code is known for this kind of TV.
     */
    public boolean canBePoweredOn(DeviceType deviceType) {
        return (null != mIrManager) && mIrManager.hasIrEmitter() && POWER_ON_CODES.containsKey(deviceType);
    }

    /**
     * Sends the power-on code; true when it was transmitted.
     */
    public boolean powerOn(DeviceType deviceType) {
        if (!canBePoweredOn(deviceType)) {
            return false;
        }
        IRCode code = POWER_ON_CODES.get(deviceType);
        try {
            mIrManager.transmit(code.mFrequency, code.mPattern);
            Logger.v(LOG_TAG, "Sent IR power on for " + deviceType);
            return true;
        } catch (Exception e) {
            // e.g. SecurityException without the TRANSMIT_IR permission
            Logger.w(LOG_TAG, "IR transmit failed: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Pulse-distance frame (NEC / Samsung): leader, then per bit, most significant first, a 560 us
     * mark and a 560 us (0) or 1690 us (1) space, then a closing mark.
     */
    private static int[] pulseDistance(int leaderMark, int leaderSpace, long code, int bits) {
        List<Integer> pattern = new ArrayList<>();
        pattern.add(leaderMark);
        pattern.add(leaderSpace);
        for (int i = bits - 1; i >= 0; i--) {
            pattern.add(560);
            pattern.add(((code >> i) & 1) == 1 ? 1690 : 560);
        }
        pattern.add(560);
        return toArray(pattern);
    }

    /**
     * Sony SIRC frames: 2400 us header, per bit a 1200 us (1) or 600 us (0) mark and a 600 us
     * space, each frame padded to 45 ms.
     */
    private static int[] sony(int code, int bits, int repeats) {
        List<Integer> pattern = new ArrayList<>();
        for (int r = 0; r < repeats; r++) {
            int frameLength = 2400 + 600;
            pattern.add(2400);
            pattern.add(600);
            for (int i = bits - 1; i >= 0; i--) {
                int mark = ((code >> i) & 1) == 1 ? 1200 : 600;
                pattern.add(mark);
                pattern.add(600);
                frameLength += mark + 600;
            }
            // Stretch the last space so the frame lasts 45 ms.
            pattern.set(pattern.size() - 1, 600 + 45000 - frameLength);
        }
        // A pattern ends with a mark.
        pattern.remove(pattern.size() - 1);
        return toArray(pattern);
    }

    private static int[] toArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }
}
