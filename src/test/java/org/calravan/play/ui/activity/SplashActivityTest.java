/*
 * Tests SplashActivity. After the channel list loads it opens the live screen exactly once, and it
 * also reacts to an exit broadcast, to quick-launch extras and to a refused storage permission.
 * runUntilDispatch advances the main looper in 100 ms steps, with short real sleeps so the loader
 * thread can progress, until the shadow records a started activity that has a component.
 * finishLoaders runs after each test, and DevQuickRelaunchTest reuses it, so that loader threads
 * do not spill into later tests. grantStorage grants read and write external storage on the shadow
 * application.
 */
package org.calravan.play.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.base.Permission;
import androidx.base.PermissionFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Runs the main looper (and lets the loader thread work) until the splash starts a screen. */
    static Intent runUntilDispatch(SplashActivity activity, long maxMs) throws InterruptedException {
        // Returns null when the deadline passes, which lets callers assert that nothing was
        // started.
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The permission request dialog is started too; only the app's own screens count.
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /** Lets the loaders this test started finish their fixed wait and their work before the next test. */
    @After
    public void finishLoaders() throws InterruptedException {
        // Every live thread is checked by name. Interrupting a channel-list-fresh thread cuts its
        // fixed wait short, and the join then waits up to 60 s for it to finish its work.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("channel-list-fresh".equals(t.getName())) {
                t.interrupt();
                t.join(60000);
            }
        }
    }

    static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void launcherStartLoadsTheListAndOpensTheLiveScreen() throws Exception {
        grantStorage();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher intent with storage already granted. The splash must reach
        // TestLivePlayActivity, be marked ready, show a percent text equal to its positive
        // progress, and finish itself.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = runUntilDispatch(activity, 20000);
        assertNotNull("the splash never opened the live screen", next);
        assertEquals(TestLivePlayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.ready);
        assertTrue(activity.progressBar.getProgress() > 0);
        assertEquals(activity.progressBar.getProgress() + "%", activity.percentText.getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enterWhileTheSplashWaitsOpensTheLiveScreenOnce() throws Exception {
        grantStorage();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the splash to become ready before pressing ENTER.
        while (!activity.ready && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // ENTER is released twice. The first dispatch must appear, and a second look over three
        // more seconds must find no further start.
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertNotNull(runUntilDispatch(activity, 20000));
        assertNull("the live screen was started twice", runUntilDispatch(activity, 3000));
    }

    @Test
    public void anExitCommandDuringTheSplashOpensNoLiveScreen() throws Exception {
        grantStorage();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The exit action closes the splash at once. Fifteen seconds of running afterwards must
        // start no live screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.zennovik.tv.action.EXIT_APP"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertNull("a closed splash opened the live screen", runUntilDispatch(activity, 15000));
    }

    @Test
    public void quickLaunchFlagsChooseTheTargetAndForwardExtras() throws Exception {
        // dev_quick_live_activity targets LivePlayActivity. The int channel_num 5 is forwarded as
        // the String "5", along with the name and the hls flag.
        Intent live = new Intent().putExtra("dev_quick_hls", true).putExtra("dev_quick_live_activity", true)
                .putExtra("channel_name", "CCTV-1").putExtra("channel_num", 5);
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class, live).setup().get();
        Intent next = runUntilDispatch(a, 2000);
        assertEquals(LivePlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CCTV-1", next.getStringExtra("channel_name"));
        assertEquals("5", next.getStringExtra("channel_num"));
        assertTrue(next.getBooleanExtra("dev_quick_hls", false));

        // Without dev_quick_live_activity, the target is TestLivePlayActivity and no channel name
        // is forwarded.
        Intent test = new Intent().putExtra("dev_quick_hls", true);
        SplashActivity b = Robolectric.buildActivity(SplashActivity.class, test).setup().get();
        next = runUntilDispatch(b, 2000);
        assertEquals(TestLivePlayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(!next.hasExtra("channel_name"));
    }

    @Test
    public void refusedPermissionStillLoadsTheList() throws Exception {
        // Storage is not granted here, so the splash adds a PermissionFragment, which the loop
        // below finds.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        SplashActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof PermissionFragment) fragment = f;
        }
        assertNotNull("the storage permission was not requested", fragment);
        String[] asked = Permission.Group.STORAGE;
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every storage permission is reported as denied under request code 1025. The splash must
        // still load the list and open TestLivePlayActivity.
        fragment.onRequestPermissionsResult(1025, asked, refused);
        Intent next = runUntilDispatch(activity, 20000);
        assertNotNull("a refused permission left the splash hanging", next);
        assertEquals(TestLivePlayActivity.class.getName(), next.getComponent().getClassName());
    }
}
