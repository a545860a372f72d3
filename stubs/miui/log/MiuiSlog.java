// Stand-in for the vendor framework's miui.log.MiuiSlog: hands the log line on to android.util.Log.
package miui.log;

import android.util.Log;

public final class MiuiSlog {

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }
}
