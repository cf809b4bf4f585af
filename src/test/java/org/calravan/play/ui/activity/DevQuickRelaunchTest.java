package org.calravan.play.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.base.QuickRelaunchBridge;

import org.calravan.play.receiver.DevQuickRelaunchReceiver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevQuickRelaunchTest {

    private static Intent secondLaunch(String pathMode) {
        Intent intent = new Intent()
                .putExtra("dev_quick_entry_bridge", true)
                .putExtra("dev_quick_hls", true)
                .putExtra("dev_quick_second_launch_token", "t1");
        return pathMode == null ? intent : intent.putExtra("dev_quick_second_launch_path_mode", pathMode);
    }

    private static Intent relaunchThrough(Intent source) {
        source.setClass(RuntimeEnvironment.getApplication(), DevQuickRelaunchActivity.class);
        DevQuickRelaunchActivity bridge = Robolectric.buildActivity(DevQuickRelaunchActivity.class, source).setup().get();
        assertTrue(bridge.isFinishing());
        return shadowOf(bridge).getNextStartedActivity();
    }

    @After
    public void clearBridge() {
        QuickRelaunchBridge.listener = null;
        QuickRelaunchBridge.pendingIntent = null;
    }

    @Test
    public void bridgeForwardsExtrasToLiveScreenWithModeFlagsAndTrace() {
        Intent singleTop = relaunchThrough(secondLaunch("direct_liveplay_singleTop_bridge"));
        assertEquals(LivePlayActivity.class.getName(), singleTop.getComponent().getClassName());
        assertFalse(singleTop.hasExtra("dev_quick_entry_bridge"));
        assertTrue(singleTop.getBooleanExtra("dev_quick_hls", false));
        assertEquals("t1", singleTop.getStringExtra("dev_quick_second_launch_token"));
        int topFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(topFlags, singleTop.getFlags() & topFlags);

        Intent isolated = relaunchThrough(secondLaunch(" "));
        assertEquals("isolated_task_entry", isolated.getStringExtra("dev_quick_second_launch_path_mode"));
        int taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        assertEquals(taskFlags, isolated.getFlags() & taskFlags);
        assertEquals(0, isolated.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String trace = RuntimeEnvironment.getApplication()
                .getSharedPreferences("quick_relaunch_trace", Context.MODE_PRIVATE)
                .getString("activity_onResume", "");
        assertTrue(trace.contains("token=t1"));
    }

    @Test
    public void receiverHandsCopyToListenerOrKeepsItPending() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = secondLaunch("explicit_delivery_second_launch");
        List<Intent> taken = new ArrayList<>();
        QuickRelaunchBridge.listener = (LivePlayActivity.IntentHandler) intent -> taken.add(intent);
        new DevQuickRelaunchReceiver().onReceive(context, launch);
        assertEquals(1, taken.size());
        assertNotSame(launch, taken.get(0));
        assertEquals("t1", taken.get(0).getStringExtra("dev_quick_second_launch_token"));
        assertNull(QuickRelaunchBridge.pendingIntent);

        QuickRelaunchBridge.listener = null;
        new DevQuickRelaunchReceiver().onReceive(context, launch);
        assertEquals("t1", QuickRelaunchBridge.pendingIntent.getStringExtra("dev_quick_second_launch_token"));
    }
}
