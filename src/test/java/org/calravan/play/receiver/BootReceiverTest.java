/*
 * Sends broadcasts to BootReceiver and checks what each starts. Every action must log a BootStats
 * "recv action=" line and start LiveService. Only the three boot actions, with live_auto_boot
 * true, also open SplashActivity. The static BootStats counters are read before each test, and the
 * checks are on the change, so earlier counts do not matter.
 */
package org.calravan.play.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.base.BootStats;

import com.orhanobut.hawk.Hawk;

import org.calravan.play.server.LiveService;
import org.calravan.play.ui.activity.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Boot and keep-alive broadcasts to the manifest's BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the action; checks the log line and that LiveService started; returns the started activity. */
    private Intent receive(String action) {
        // Cleared so that only this broadcast's log lines are searched.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(action));
        // The broadcast is delivered on the main looper; idling runs the receiver before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BootStats")) {
            logged |= item.msg.startsWith("recv action=" + action);
        }
        assertTrue(action, logged);
        // getNextStartedService takes the service off the queue, so each call checks only this
        // broadcast's start.
        assertEquals(LiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootWithAutoBootReopensTheApp() {
        Hawk.put("live_auto_boot", true);
        int received = BootStats.received.get();
        int duokan = BootStats.duokanBoot.get();
        int keepAlive = BootStats.keepAliveStarted.get();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                "com.duokan.duokanplayer.BOOT_COMPLETED"}) {
            assertEquals(SplashActivity.class.getName(), receive(action).getComponent().getClassName());
        }
        assertEquals(received + 3, BootStats.received.get());
        // Only the last of the three actions counts here, so the change is 1 while received and
        // keepAliveStarted change by 3.
        assertEquals(duokan + 1, BootStats.duokanBoot.get());
        assertEquals(keepAlive + 3, BootStats.keepAliveStarted.get());
    }

    @Test
    public void ecoAndCoreStartOnlyKeepAlive() {
        Hawk.put("live_auto_boot", true);
        int letv = BootStats.letvScreenOn.get();
        int ethernet = BootStats.ethernetChanged.get();
        // None of these actions opens an activity even with auto-boot on, but each one still
        // starts LiveService through receive.
        assertNull(receive("android.intent.action.LETV_SCREENON"));
        assertNull(receive("mitv.network.ethernet.action.ETHERNET_STATE_CHANGED"));
        assertNull(receive("org.calravan.play.action.START_CORE_SERVICES"));
        assertEquals(letv + 1, BootStats.letvScreenOn.get());
        assertEquals(ethernet + 1, BootStats.ethernetChanged.get());
    }

    @Test
    public void bootWithoutAutoBootOnlyKeepsAlive() {
        // No live_auto_boot value is set here, and then false is set; in both cases the app is not
        // reopened.
        assertNull(receive(Intent.ACTION_BOOT_COMPLETED));
        Hawk.put("live_auto_boot", false);
        assertNull(receive(Intent.ACTION_BOOT_COMPLETED));
    }
}
