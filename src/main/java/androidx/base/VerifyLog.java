package androidx.base;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * The developer verify log of the source code (probes, list building, pool dedup). It is on only
 * when the developer test file zhibo_devtest.txt sits in the external cache directory.
 */
public class VerifyLog {
    public static volatile boolean enabled;

    /** Short host form of a URL for the log. */
    public static String host(String url) {
        try {
            return new java.net.URL(url).getHost();
        } catch (Throwable t) {
            return String.valueOf(url);
        }
    }

    public static void log(String msg) {
        Log.w("SRC-VERIFY", msg);
    }

    /** Turns the log on when the developer test file exists. */
    public static void init(Context context) {
        try {
            File dir = context.getExternalCacheDir();
            enabled = dir != null && new File(dir, "zhibo_devtest.txt").exists();
        } catch (Throwable t) {
            enabled = false;
        }
    }
}
