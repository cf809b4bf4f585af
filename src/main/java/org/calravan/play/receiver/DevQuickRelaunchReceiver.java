/*
 * Hands a relaunch intent to a registered listener, or parks it in QuickRelaunchBridge as pending
 * when no listener takes it. Trace stages are logged on entry, after persisting and after
 * dispatch. All reads and writes of the bridge's listener and pending intent happen while holding
 * the QuickRelaunchBridge class lock.
 */
package org.calravan.play.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.base.QuickRelaunchBridge;
import androidx.base.QuickRelaunchTrace;

import org.calravan.play.ui.activity.LivePlayActivity;

public class DevQuickRelaunchReceiver extends BroadcastReceiver {

    /**
     * Turns null into an empty string and spaces into underscores, so values stay single tokens in
     * the space-separated trace lines.
     */
    public final String sanitizeParam(String value) {
        return value == null ? "" : value.replace(' ', '_');
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean hasListener;
        synchronized (QuickRelaunchBridge.class) {
            // This snapshot only feeds the log; the listener can change before the dispatch block
            // below takes the lock again.
            hasListener = QuickRelaunchBridge.listener != null;
        }

        // A null intent gives an empty mode, while a missing or empty extra gets the default label
        // explicit_delivery_second_launch.
        String pathMode = intent == null ? ""
                : TextUtils.isEmpty(intent.getStringExtra("dev_quick_second_launch_path_mode"))
                ? "explicit_delivery_second_launch"
                : sanitizeParam(intent.getStringExtra("dev_quick_second_launch_path_mode"));
        String token = sanitizeParam(intent == null ? null : intent.getStringExtra("dev_quick_second_launch_token"));
        QuickRelaunchTrace.logStage(context, "RECEIVER_ENTER", "receiver_onReceive", pathMode, token,
                "hasListener=" + hasListener + " hasIntent=" + (intent != null));

        QuickRelaunchTrace.persist(context, intent, "receiver_onReceive");
        QuickRelaunchTrace.logStage(context, "RECEIVER_AFTER_PERSIST", "receiver_onReceive", pathMode, token, "");

        boolean delivered;
        synchronized (QuickRelaunchBridge.class) {
            if (intent != null) {
                // The listener gets a copy; if it does not take it, the copy is stored as pending.
                Intent delivery = new Intent(intent);
                boolean handledDirect = QuickRelaunchBridge.listener != null
                        && ((LivePlayActivity.IntentHandler) QuickRelaunchBridge.listener).handleIntent(delivery);
                if (!handledDirect) {
                    // A new pending intent overwrites any earlier one. The raw extras are tracked,
                    // not the sanitized values used in the log.
                    QuickRelaunchBridge.pendingIntent = delivery;
                    QuickRelaunchBridge.track(delivery.getStringExtra("dev_quick_second_launch_path_mode"));
                    QuickRelaunchBridge.track(delivery.getStringExtra("dev_quick_second_launch_token"));
                }
                delivered = handledDirect;
            } else {
                delivered = false;
            }
        }
        QuickRelaunchTrace.logStage(context, "RECEIVER_AFTER_DISPATCH", "receiver_onReceive", pathMode, token,
                "delivered=" + (delivered));
    }
}
