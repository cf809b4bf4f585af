/*
 * Reacts to boot broadcasts and to screen-on or network-change broadcasts by counting them,
 * reporting a dynload event and starting the keep-alive component. For real boot actions only, it
 * then relaunches the splash screen when the user has enabled auto boot. Every step is wrapped so
 * that a failure never escapes onReceive.
 */
package org.calravan.play.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.base.BootStats;
import androidx.base.EventReporter;
import androidx.base.KeepAlive;

import com.orhanobut.hawk.Hawk;

import org.calravan.play.ui.activity.SplashActivity;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            String action = intent.getAction();
            // Boot actions may lead to a relaunch, while the two eco actions only refresh the
            // keep-alive. Any other action returns before the stats are touched.
            boolean isBoot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                    || "org.calravan.play.action.START_CORE_SERVICES".equals(action)
                    || "com.duokan.duokanplayer.BOOT_COMPLETED".equals(action);
            boolean isEco = "android.intent.action.LETV_SCREENON".equals(action)
                    || "mitv.network.ethernet.action.ETHERNET_STATE_CHANGED".equals(action);
            if (!isBoot && !isEco) return;

            BootStats.init(context);
            BootStats.received.incrementAndGet();
            // Only three actions have their own counter; the plain boot and quick power-on actions
            // are counted only in received.
            if ("android.intent.action.LETV_SCREENON".equals(action)) {
                BootStats.letvScreenOn.incrementAndGet();
            } else if ("com.duokan.duokanplayer.BOOT_COMPLETED".equals(action)) {
                BootStats.duokanBoot.incrementAndGet();
            } else if ("mitv.network.ethernet.action.ETHERNET_STATE_CHANGED".equals(action)) {
                BootStats.ethernetChanged.incrementAndGet();
            }
            BootStats.log("recv action=" + action + " kind=" + (isEco ? "eco_keepalive" : "boot"));
            try {
                JSONObject params = new JSONObject();
                params.put("stage", "boot");
                params.put("action", action);
                EventReporter.report(context, "dynload", params);
            } catch (Throwable ignored) {}
            try {
                // The kind string follows the action class. For example, an Ethernet state change
                // starts keep-alive as eco_keepalive and then returns at the check below without
                // relaunching.
                KeepAlive.start(context, isEco ? "eco_keepalive" : "boot");
                BootStats.keepAliveStarted.incrementAndGet();
            } catch (Throwable ignored) {}
            BootStats.flushSummary();

            // The core-services action is treated as a boot for counting and keep-alive, but it
            // never opens the UI.
            if (isEco || "org.calravan.play.action.START_CORE_SERVICES".equals(action)) return;

            try {
                // A missing preference and a storage error both count as auto boot being off.
                boolean autoBoot = Hawk.get("live_auto_boot", Boolean.FALSE).booleanValue();
                if (!autoBoot) return;
            } catch (Throwable ignored) {
                return;
            }

            Intent relaunch = new Intent(context, SplashActivity.class);
            // A receiver context has no task of its own, so the activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(relaunch);
        } catch (Throwable ignored) {
        }
    }
}
