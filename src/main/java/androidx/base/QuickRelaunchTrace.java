package androidx.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Trace of the quick-relaunch path: each stage goes to the log, and persist keeps the last
 * relaunch intent seen at each place in the "quick_relaunch_trace" preferences, so it can be read
 * after the bridge screen or receiver is gone.
 */
public class QuickRelaunchTrace {
    public static final String TAG = "QUICK-RELAUNCH";
    public static final String PREFS = "quick_relaunch_trace";

    public static void logStage(Context context, String stage, String where, String pathMode, String token, String detail) {
        Log.i(TAG, stage + " where=" + where + " pathMode=" + (pathMode == null ? "" : pathMode)
                + " token=" + (token == null ? "" : token) + " " + (detail == null ? "" : detail));
    }

    /**
     * Stores the time, action, path mode, token and extra keys of the intent under the given
     * place. A null context or intent stores nothing.
     */
    public static void persist(Context context, Intent intent, String where) {
        if (context == null || intent == null) return;
        String extras = intent.getExtras() == null ? "" : intent.getExtras().keySet().toString();
        String pathMode = intent.getStringExtra("dev_quick_second_launch_path_mode");
        String token = intent.getStringExtra("dev_quick_second_launch_token");
        String line = System.currentTimeMillis()
                + " action=" + (intent.getAction() == null ? "" : intent.getAction())
                + " pathMode=" + (pathMode == null ? "" : pathMode)
                + " token=" + (token == null ? "" : token)
                + " extras=" + extras;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(where, line).apply();
        Log.i(TAG, "PERSIST where=" + where + " " + line);
    }
}
