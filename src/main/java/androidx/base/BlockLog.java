package androidx.base;

import android.util.Log;

/**
 * The source pool's block log (audio-only streams kept out of the pool); off unless enabled is set.
 */
public class BlockLog {
    public static volatile boolean enabled;

    public static void log(String msg) {
        Log.w("SRC-BLOCK", msg);
    }
}
