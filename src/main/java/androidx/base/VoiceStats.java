/*
 * Keeps process-wide counters that any thread can bump without locking, plus a verbose flag taken
 * from the app's debuggable flag and log helpers that share one tag. flushSummary only reads the
 * counters and never resets them.
 */
package androidx.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters and log lines of the voice entry points (Xiri, AI speech, play by name). Everything is
 * recorded locally in the log.
 */
public class VoiceStats {
    private static final String TAG = "VoiceStats";

    /**
     * Nothing in this class resets the counters, so each summary reports totals since the class
     * was loaded.
     */
    public static final AtomicInteger aiRegisterCount = new AtomicInteger();
    public static final AtomicInteger aiLiveCount = new AtomicInteger();
    public static final AtomicInteger exactHitCount = new AtomicInteger();
    public static final AtomicInteger aliasHitCount = new AtomicInteger();
    public static final AtomicInteger missCount = new AtomicInteger();
    public static final AtomicInteger overseaCount = new AtomicInteger();
    public static final AtomicInteger dropCount = new AtomicInteger();
    public static final AtomicInteger dispatchCount = new AtomicInteger();
    public static final AtomicInteger notifyCount = new AtomicInteger();
    public static final AtomicInteger initCount = new AtomicInteger();
    public static final AtomicInteger byNameCount = new AtomicInteger();
    public static final AtomicInteger byNumberCount = new AtomicInteger();
    public static final AtomicInteger openCount = new AtomicInteger();
    public static final AtomicInteger nextCount = new AtomicInteger();
    public static final AtomicInteger prevCount = new AtomicInteger();
    public static final AtomicInteger uploadedChannelCount = new AtomicInteger();

    /** Detail lines are logged only in debuggable builds. */
    public static volatile boolean verbose;

    /**
     * A null context leaves verbose as it was, which is false until init succeeds.
     */
    public static void init(Context context) {
        if (context == null) return;
        // The flag is true only when the FLAG_DEBUGGABLE bit is set in the application flags.
        verbose = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String msg) {
        // This logs at info level whatever verbose says, so callers must check verbose themselves
        // before logging detail lines.
        Log.i(TAG, msg);
    }

    /** Null gives "". */
    public static String safe(String s) {
        return s == null ? "" : s;
    }

    /** Logs every counter on one line. */
    public static void flushSummary() {
        // Each counter is read separately through AtomicInteger.toString, so counts bumped by
        // other threads while the line is built can make one line mix earlier and later values.
        log("summary notify=" + notifyCount + " init=" + initCount + " byName=" + byNameCount
                + " byNumber=" + byNumberCount + " open=" + openCount + " next=" + nextCount
                + " prev=" + prevCount + " uploaded=" + uploadedChannelCount
                + " aiRegister=" + aiRegisterCount + " aiLive=" + aiLiveCount
                + " exact=" + exactHitCount + " alias=" + aliasHitCount + " miss=" + missCount
                + " oversea=" + overseaCount + " drop=" + dropCount + " dispatch=" + dispatchCount);
    }
}
