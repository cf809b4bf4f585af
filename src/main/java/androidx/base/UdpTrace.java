package androidx.base;

import android.content.Context;
import android.util.Log;

/**
 * The UDP trace log: a session is started by the splash when a UDP quick launch is asked for, and
 * route decisions for UDP sources are logged under it.
 */
public class UdpTrace {
    public static volatile long sessionStart;

    public static void beginSession(Context context) {
        sessionStart = System.currentTimeMillis();
        log("UDP_TRACE_SESSION_BEGIN pkg=" + (context == null ? "" : context.getPackageName()));
    }

    public static void log(Context context, String line) {
        log(line);
    }

    public static void log(String line) {
        long since = sessionStart == 0 ? -1 : System.currentTimeMillis() - sessionStart;
        Log.i("UDP-TRACE", "+" + since + "ms " + line);
    }
}
