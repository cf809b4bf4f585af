package androidx.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.calravan.play.server.LiveService;

/**
 * Keeps the app's core service, LiveService, running. From Android O it is started as a
 * foreground service (LiveService goes foreground in onCreate).
 */
public class KeepAlive {
    private static final String TAG = "KeepAlive";

    public static void start(Context context, String reason) {
        Intent intent = new Intent(context, LiveService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        Log.i(TAG, "start reason=" + reason);
    }
}
