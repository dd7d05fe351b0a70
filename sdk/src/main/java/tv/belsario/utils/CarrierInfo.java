// Mobile carrier names of this phone for metrics: the carrier of the SIM and the network currently
// serving it (they differ when roaming). Read from TelephonyManager.
package tv.belsario.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CarrierInfo {

    private final TelephonyManager mTelephonyManager;

    /**
     * A null context, or a device without telephony, gives empty lists.
     */
    public CarrierInfo(Context context) {
        mTelephonyManager = (null != context)
                ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)
                : null;
    }

    /**
     * The carrier the SIM is registered with (its operator name); empty without a ready SIM.
     */
    public List<String> getRegisteredCarriers() {
        List<String> carriers = new ArrayList<>();
        if (null != mTelephonyManager
                && mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            addName(carriers, mTelephonyManager.getSimOperatorName());
        }
        return carriers;
    }

    /**
     * The carrier of the network the phone is on now; empty when not on a mobile network.
     */
    public List<String> getCurrentCarriers() {
        List<String> carriers = new ArrayList<>();
        if (null != mTelephonyManager) {
            addName(carriers, mTelephonyManager.getNetworkOperatorName());
        }
        return carriers;
    }

    private static void addName(List<String> carriers, String name) {
        if (!TextUtils.isEmpty(name)) {
            carriers.add(name);
        }
    }
}
