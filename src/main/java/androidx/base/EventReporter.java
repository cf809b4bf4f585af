package androidx.base;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Records app events. No endpoint is configured, so an event is recorded locally in the log.
 */
public class EventReporter {
    private static final String TAG = "EventReporter";

    public static void report(Context context, String event, JSONObject params) {
        Log.i(TAG, "event=" + event + " params=" + params);
    }
}
