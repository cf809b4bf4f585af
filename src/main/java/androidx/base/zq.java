package androidx.base;

import android.content.Context;
import android.util.Log;

/**
 * The UDP trace log: a session is started by the splash when a UDP quick launch is asked for, and
 * route decisions for UDP sources are logged under it.
 */
public class zq {
    public static volatile long sessionStart;

    public static void e(Context context) {
        sessionStart = System.currentTimeMillis();
        h("UDP_TRACE_SESSION_BEGIN pkg=" + (context == null ? "" : context.getPackageName()));
    }

    public static void g(Context context, String line) {
        h(line);
    }

    public static void h(String line) {
        long since = sessionStart == 0 ? -1 : System.currentTimeMillis() - sessionStart;
        Log.i("UDP-TRACE", "+" + since + "ms " + line);
    }
}
