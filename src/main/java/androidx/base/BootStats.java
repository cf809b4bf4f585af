package androidx.base;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters and log lines of the boot receiver, recorded locally in the log.
 */
public class BootStats {
    private static final String TAG = "BootStats";

    public static final AtomicInteger received = new AtomicInteger();
    public static final AtomicInteger letvScreenOn = new AtomicInteger();
    public static final AtomicInteger duokanBoot = new AtomicInteger();
    public static final AtomicInteger ethernetChanged = new AtomicInteger();
    public static final AtomicInteger keepAliveStarted = new AtomicInteger();

    private static volatile boolean initDone;

    /** Logs the process start once; later calls do nothing. */
    public static void init(Context context) {
        if (initDone || context == null) return;
        initDone = true;
        log("init pkg=" + context.getPackageName());
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /** Logs every counter on one line. */
    public static void flushSummary() {
        log("summary received=" + received + " letvScreenOn=" + letvScreenOn + " duokanBoot=" + duokanBoot
                + " ethernetChanged=" + ethernetChanged + " keepAliveStarted=" + keepAliveStarted);
    }
}
