package androidx.base;

import android.util.Log;

/**
 * The source pool's block log (audio-only streams kept out of the pool); off unless a is set.
 */
public class sx {
    public static volatile boolean a;

    public static void a(String msg) {
        Log.w("SRC-BLOCK", msg);
    }
}
