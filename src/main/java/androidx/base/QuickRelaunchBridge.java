package androidx.base;

import android.content.Intent;
import android.util.Log;

/**
 * Hands quick-relaunch intents from DevQuickRelaunchReceiver to the running live screen. The
 * class monitor is the lock: the receiver and the screen read and write both fields only while
 * holding it.
 */
public class QuickRelaunchBridge {
    /** The running live screen's LivePlayActivity.IntentHandler, or null when none is up. */
    public static Object listener;
    /** The last intent no listener took; the live screen takes and clears it when it comes up. */
    public static Intent pendingIntent;

    /** Logs one value of an intent parked as pending (its path mode or token). */
    public static void track(String value) {
        Log.i("QUICK-RELAUNCH", "PENDING_TRACK value=" + (value == null ? "" : value));
    }
}
