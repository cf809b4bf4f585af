/*
 * Tests QuickPlayActivity, the developer quick-play screen: which intent flag picks the stream,
 * the built-in fallback address, dropping of stale request results, and the panel buttons. setUp
 * resets the shared DebugOverlay detail flag and registers the HLS and FLV URLs as 600-second
 * ShadowMediaPlayer sources. Because a request worker hands its result to the UI thread,
 * awaitPlayUrl polls the main looper until mCurrentPlayUrl stops being empty. Progress lines are
 * checked in ShadowLog under the tag P2P-LIVE.
 */
package org.calravan.play.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.base.DebugOverlay;
import androidx.base.PlaybackRequestTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import xyz.doikki.videoplayer.player.VideoView;

@RunWith(RobolectricTestRunner.class)
public class QuickPlayActivityTest {
    private static final String HLS = "http://127.0.0.1:8082/live/index.m3u8";
    private static final String FLV = "http://127.0.0.1:8082/live/stream.flv";

    @Before
    public void setUp() {
        // DebugOverlay.INSTANCE is shared across tests, so its detail flag is reset. The toggle
        // button texts checked below depend on this starting value.
        DebugOverlay.INSTANCE.detail = false;
        for (String url : new String[]{HLS, FLV}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    private static QuickPlayActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), QuickPlayActivity.class);
        return Robolectric.buildActivity(QuickPlayActivity.class, intent).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs main-thread work until the request worker has handed its result to the UI thread. */
    private static void awaitPlayUrl(QuickPlayActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Stops at the first non-empty URL or after ten seconds of wall time. Nothing is asserted
        // here; callers check the URL themselves.
        while (activity.mCurrentPlayUrl.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("P2P-LIVE")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void hlsFlagPlaysGivenUrlAndStatusTaskLogsProgress() throws Exception {
        QuickPlayActivity activity = start(new Intent()
                .putExtra("dev_quick_hls", true)
                .putExtra("dev_quick_hls_url", HLS));
        // Advances the looper clock 800 ms so that delayed main-thread work posted during start
        // can run before waiting on the worker.
        idle(800);
        awaitPlayUrl(activity);
        assertEquals(HLS, activity.mCurrentPlayUrl);
        assertEquals("HLS_M3U8", activity.mCurrentSourceType);

        // Six more seconds of looper time: by then the player is playing, the first render has
        // been reported, and a PLAYBACK_PROGRESS line labelled with the flag name has been logged.
        idle(6000);
        assertEquals(VideoView.STATE_PLAYING, activity.mPlayerView.getCurrentPlayState());
        assertTrue(activity.mFirstRenderReported);
        assertTrue(logged("PLAYBACK_PROGRESS label=dev_quick_hls"));
    }

    @Test
    public void emptyHlsUrlFallsBackToBuiltInAddress() throws Exception {
        // An empty dev_quick_hls_url makes resolveQuickUrl return the private static
        // BASE_PLAYBACK_SRC_URL. That field is read by reflection, with a null receiver because it
        // is static.
        QuickPlayActivity activity = start(new Intent().putExtra("dev_quick_hls_url", ""));
        Field base = QuickPlayActivity.class.getDeclaredField("BASE_PLAYBACK_SRC_URL");
        base.setAccessible(true);
        assertEquals(base.get(null), QuickPlayActivity.resolveQuickUrl(activity));
    }

    @Test
    public void firstMatchingFlagInInitOrderStarts() throws Exception {
        // All four flags are set, and the label shows that hls is the one that starts.
        QuickPlayActivity hls = start(new Intent()
                .putExtra("dev_quick_mp4", true).putExtra("dev_quick_flv", true)
                .putExtra("dev_quick_dash", true).putExtra("dev_quick_hls", true)
                .putExtra("dev_quick_hls_url", HLS).putExtra("dev_quick_flv_url", FLV));
        idle(800);
        assertEquals("dev_quick_hls", hls.mCurrentChannelName);
        awaitPlayUrl(hls);

        // With flv and its prewarm flag, the label becomes dev_quick_flv_prewarm and the FLV URL
        // plays.
        QuickPlayActivity prewarm = start(new Intent()
                .putExtra("dev_quick_flv", true).putExtra("dev_quick_flv_prewarm", true)
                .putExtra("dev_quick_flv_url", FLV));
        idle(800);
        assertEquals("dev_quick_flv_prewarm", prewarm.mCurrentChannelName);
        awaitPlayUrl(prewarm);
        assertEquals(FLV, prewarm.mCurrentPlayUrl);
    }

    @Test
    public void staleRequestResultIsDropped() {
        QuickPlayActivity activity = start(new Intent());
        // The task runs synchronously on the test thread. Carrying sequence 1 while the activity
        // expects 2, its result is ignored: the URL stays empty and the player stays idle. The
        // same task with sequence 2 is applied.
        activity.mRequestSeq = 2;
        new PlaybackRequestTask(activity, HLS, "old", 1).run();
        assertEquals("", activity.mCurrentPlayUrl);
        assertEquals(VideoView.STATE_IDLE, activity.mPlayerView.getCurrentPlayState());

        new PlaybackRequestTask(activity, HLS, "current", 2).run();
        assertEquals(HLS, activity.mCurrentPlayUrl);
    }

    @Test
    public void panelButtonsTogglePanelsDebugModeAndReplayClipboard() throws Exception {
        QuickPlayActivity activity = start(new Intent());
        // The advanced button shows the advanced panel, and the switch button shows the debug
        // panel. Each press of the debug toggle flips its label.
        activity.mAdvancedBtn.performClick();
        assertEquals(View.VISIBLE, activity.mAdvancedPanel.getVisibility());
        activity.mSwitchDebugBtn.performClick();
        assertEquals(View.VISIBLE, activity.mDebugPanel.getVisibility());
        assertEquals("调试简版", activity.mDebugToggleBtn.getText().toString());
        activity.mDebugToggleBtn.performClick();
        assertEquals("调试详情", activity.mDebugToggleBtn.getText().toString());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has a leading space and a trailing newline. Paste plays it as exactly HLS under
        // the label clipboard, so the text is trimmed before use.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", " " + HLS + "\n"));
        activity.mPasteBtn.performClick();
        assertEquals("clipboard", activity.mCurrentChannelName);
        awaitPlayUrl(activity);
        assertEquals(HLS, activity.mCurrentPlayUrl);
    }
}
