/*
 * Tests the second-launch path for the developer quick-play extras. DevQuickRelaunchActivity
 * rewrites an incoming intent and forwards it, and DevQuickRelaunchReceiver either parks the
 * intent in QuickRelaunchBridge.pendingIntent or hands it to a live screen that is already
 * running. Before each test a two-channel list (One, Two) is published and both streams are
 * registered with ShadowMediaPlayer. awaitCurrentUrl polls the main looper until the live
 * activity's currentUrl matches. tearDown destroys the live screen, clears the static list and the
 * pending intent, and waits out the splash's channel-list loader threads.
 */
package org.calravan.play.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.base.PublishedChannelList;
import androidx.base.QuickRelaunchBridge;

import org.calravan.play.receiver.DevQuickRelaunchReceiver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DevQuickRelaunchTest {
    private static final String ONE = "http://127.0.0.1:9/one.m3u8";
    private static final String TWO = "http://127.0.0.1:9/two.m3u8";

    /**
     * A wildcard type, because tests open either LivePlayActivity or TestLivePlayActivity.
     */
    private ActivityController<? extends LivePlayActivity> live;

    @Before
    public void publishChannels() throws Exception {
        JSONArray channels = new JSONArray();
        for (String[] channel : new String[][]{{"One", ONE}, {"Two", TWO}}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(channel[1]), new ShadowMediaPlayer.MediaInfo(600000, 0));
            channels.put(new JSONObject().put("name", channel[0]).put("channelId", "")
                    .put("stream_urls", new JSONArray().put(channel[1])));
        }
        PublishedChannelList.json = new JSONObject().put("channels", new JSONArray()
                .put(new JSONObject().put("name", "group").put("channels", channels))).toString();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (live != null) {
            live.pause().stop().destroy();
        }
        PublishedChannelList.json = null;
        QuickRelaunchBridge.pendingIntent = null;
        // finishLoaders is an instance method of the splash test, so a throwaway instance is used
        // to interrupt and join the loader threads.
        new SplashActivityTest().finishLoaders();
    }

    /**
     * Marks the intent for the bridge and gives it launch token t1. When pathMode is null the
     * extra is omitted, so the default path is taken.
     */
    private static Intent secondLaunch(String channel, String pathMode) {
        Intent intent = new Intent()
                .putExtra("dev_quick_entry_bridge", true)
                .putExtra("dev_quick_hls", true)
                .putExtra("channel_name", channel)
                .putExtra("dev_quick_second_launch_token", "t1");
        return pathMode == null ? intent : intent.putExtra("dev_quick_second_launch_path_mode", pathMode);
    }

    private static Intent relaunchThrough(Intent source) {
        // The intent is aimed at the bridge activity. The bridge must finish itself, and the
        // intent it forwarded is read from its shadow's queue of started activities.
        source.setClass(RuntimeEnvironment.getApplication(), DevQuickRelaunchActivity.class);
        DevQuickRelaunchActivity bridge = Robolectric.buildActivity(DevQuickRelaunchActivity.class, source).setup().get();
        assertTrue(bridge.isFinishing());
        return shadowOf(bridge).getNextStartedActivity();
    }

    /** Runs the main looper until the live screen's switch worker has made it play url. */
    private static void awaitCurrentUrl(LivePlayActivity activity, String url) throws Exception {
        // Up to 500 rounds of 10 ms sleep plus a looper idle, about five seconds. Only currentUrl
        // is compared here, not the play state.
        for (int i = 0; i < 500 && !url.equals(activity.currentUrl); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(url, activity.currentUrl);
    }

    private LivePlayActivity openLive() throws Exception {
        // An empty intent, so the screen starts on the first channel (ONE).
        live = Robolectric.buildActivity(LivePlayActivity.class, new Intent()).setup();
        return live.get();
    }

    @Test
    public void bridgeSendsSecondLaunchIntoRunningLiveScreen() throws Exception {
        LivePlayActivity activity = openLive();
        awaitCurrentUrl(activity, ONE);

        // This path mode produces an intent for LivePlayActivity that drops the bridge marker,
        // keeps the hls flag, and carries SINGLE_TOP and CLEAR_TOP. The flags are checked through
        // a mask so that any other flags do not matter.
        Intent singleTop = relaunchThrough(secondLaunch("Two", "direct_liveplay_singleTop_bridge"));
        assertEquals(LivePlayActivity.class.getName(), singleTop.getComponent().getClassName());
        assertFalse(singleTop.hasExtra("dev_quick_entry_bridge"));
        assertTrue(singleTop.getBooleanExtra("dev_quick_hls", false));
        int topFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(topFlags, singleTop.getFlags() & topFlags);
        // newIntent delivers the intent to the running activity the way a single-top launch would,
        // and the screen switches to Two.
        live.newIntent(singleTop);
        awaitCurrentUrl(activity, TWO);

        // A blank path mode is rewritten to isolated_task_entry. It launches with NEW_TASK and
        // MULTIPLE_TASK and without SINGLE_TOP.
        Intent isolated = relaunchThrough(secondLaunch("One", " "));
        assertEquals("isolated_task_entry", isolated.getStringExtra("dev_quick_second_launch_path_mode"));
        int taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        assertEquals(taskFlags, isolated.getFlags() & taskFlags);
        assertEquals(0, isolated.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The quick_relaunch_trace preferences hold a trace under activity_onResume, and that
        // trace must carry the token t1.
        String trace = RuntimeEnvironment.getApplication()
                .getSharedPreferences("quick_relaunch_trace", Context.MODE_PRIVATE)
                .getString("activity_onResume", "");
        assertTrue(trace.contains("token=t1"));
    }

    @Test
    public void quickLaunchUrlsPlayInTheLiveScreenUntilAChannelKey() throws Exception {
        String ts = "http://127.0.0.1:9/quick.ts";
        String client = "http://127.0.0.1:9/client.m3u8";
        for (String url : new String[]{ts, client}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        Intent launch = new Intent().putExtra("dev_quick_ts", true).putExtra("dev_quick_ts_url", ts);
        // A splash started with dev_quick_ts dispatches within two seconds. The intent it starts
        // is used to open the live screen, which then plays the .ts URL.
        Intent next = SplashActivityTest.runUntilDispatch(Robolectric.buildActivity(SplashActivity.class, launch).setup().get(), 2000);
        live = Robolectric.buildActivity(TestLivePlayActivity.class, next).setup();
        LivePlayActivity activity = live.get();
        awaitCurrentUrl(activity, ts);

        // The receiver, given the hls flag and client_test_url, switches the running screen to
        // that URL.
        new DevQuickRelaunchReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("dev_quick_hls", true).putExtra("client_test_url", client));
        awaitCurrentUrl(activity, client);
        // The watchdog keeps watching a stream that is not a list channel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(client, activity.currentUrl);
        // A channel key leaves the quick-launch URL and moves onto the list, starting at its first
        // channel.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        awaitCurrentUrl(activity, ONE);
    }

    @Test
    public void receiverKeepsLaunchUntilLiveScreenComesUpThenHandsItOver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No live screen is open yet, so the receiver parks the intent in the bridge.
        new DevQuickRelaunchReceiver().onReceive(context, secondLaunch("Two", null));
        assertEquals("Two", QuickRelaunchBridge.pendingIntent.getStringExtra("channel_name"));

        // Opening the screen consumes the parked intent: it plays Two and the slot is cleared.
        LivePlayActivity activity = openLive();
        awaitCurrentUrl(activity, TWO);
        assertNull(QuickRelaunchBridge.pendingIntent);

        // With the screen running, the receiver's intent is applied directly and nothing is left
        // in the bridge.
        new DevQuickRelaunchReceiver().onReceive(context, secondLaunch("One", null));
        awaitCurrentUrl(activity, ONE);
        assertNull(QuickRelaunchBridge.pendingIntent);
    }
}
