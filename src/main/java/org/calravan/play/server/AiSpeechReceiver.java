/*
 * Keeps this app registered with an external speech service and turns its live commands into
 * channel plays. A registration request with category 4 is answered by registerApp, and a live
 * command with a keyword goes to LiveService.playChannelByName. VoiceStats is initialised on each
 * receive and records counts and log lines along the way.
 */
package org.calravan.play.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.base.VoiceStats;

/**
 * Receives AI-speech events via broadcast:
 *   - com.peasun.aispeech.action.app.register.require → register ourselves
 *   - com.peasun.aispeech.action.live                 → play by keyword
 */
public class AiSpeechReceiver extends BroadcastReceiver {

    /** Register this app as a live-eligible receiver with the speech service. */
    public static void registerApp(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent("com.peasun.aispeech.action.app.register");
            intent.putExtra("package_name", context.getPackageName());
            // The category is sent as a long extra, matching the long that onReceive reads from
            // the request.
            intent.putExtra("category", 4L);
            // setPackage limits delivery to the speech service's package.
            intent.setPackage("com.peasun.aispeech");
            context.sendBroadcast(intent);
            VoiceStats.aiRegisterCount.incrementAndGet();
            VoiceStats.log("eco=aispeech register_sent pkg=" + context.getPackageName() + " category=4");
        } catch (Throwable t) {
            VoiceStats.log("eco=aispeech register_err err=" + t);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        // From here on the application context is used, so later calls do not depend on the
        // receiver's own context.
        Context appContext = context.getApplicationContext();
        try {
            VoiceStats.init(appContext);
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            if ("com.peasun.aispeech.action.app.register.require".equals(action)) {
                long category = intent.getLongExtra("category", -1L);
                VoiceStats.log("eco=aispeech register_require category=" + category);
                // Requests for any other category, or with no category (read as -1), are only
                // logged.
                if (category == 4L) registerApp(appContext);
                return;
            }
            if ("com.peasun.aispeech.action.live".equals(action)) {
                String command = intent.getStringExtra("command");
                String keyword = intent.getStringExtra("keyword");
                VoiceStats.aiLiveCount.incrementAndGet();
                if (VoiceStats.verbose) {
                    VoiceStats.log("eco=aispeech live command=" + VoiceStats.safe(command) + " keyword=" + VoiceStats.safe(keyword));
                }
                // An empty keyword still counts as a live command and flushes the summary, but it
                // plays nothing.
                if (!TextUtils.isEmpty(keyword)) {
                    LiveService.playChannelByName(appContext, keyword);
                }
                VoiceStats.flushSummary();
            }
        } catch (Throwable t) {
            VoiceStats.log("eco=aispeech recv_err err=" + t);
        }
    }
}
