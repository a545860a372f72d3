// Stand-in for the vendor framework's miui.telephony.TelephonyManager: per-slot SIM state from Android's TelephonyManager.
package miui.telephony;

import android.app.ActivityThread;
import android.content.Context;

public class TelephonyManager {

    private static final TelephonyManager sDefault = new TelephonyManager();

    public static TelephonyManager getDefault() {
        return sDefault;
    }

    /** Android's TelephonyManager.SIM_STATE_* of the given slot (5 = ready). */
    public int getSimStateForSlot(int slotId) {
        Context context = ActivityThread.currentApplication();
        return context.getSystemService(android.telephony.TelephonyManager.class).getSimState(slotId);
    }
}
