package androidx.base;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * The stage log of the channel list (cache reads and writes, progressive delivery). It is on only
 * when the developer test file zhibo_devtest.txt sits in the external cache directory.
 */
public class StageLog {
    private static volatile boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void log(String msg) {
        Log.w("CHLIST-STAGE", msg);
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
