package androidx.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

/**
 * SDK level checks, the network gate of the source decoders and the diagnostic report sink.
 */
public class SystemChecks {
    /** Android 10 (API 29) or later. */
    public static boolean isAndroid10() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /** Android 11 (API 30) or later. */
    public static boolean isAndroid11() {
        return Build.VERSION.SDK_INT >= 30;
    }

    /** Android 12 (API 31) or later. */
    public static boolean isAndroid12() {
        return Build.VERSION.SDK_INT >= 31;
    }

    /** Android 8 (API 26) or later. */
    public static boolean isAndroid8() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /** False when the device has no network; the source decoders then do nothing. */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Logs a diagnostic report under its tag. */
    public static void report(Context context, String tag, JSONObject report) {
        Log.i("report", tag + " " + report);
    }
}
