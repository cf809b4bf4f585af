/*
 * Robolectric tests that start LiveService with channel-change intents and check what it
 * broadcasts to the live screen or which activity it starts. They also cover the static
 * playChannelByName mapping and its VoiceStats counters. Each test sets
 * TestLivePlayActivity.isActive to choose between the broadcast path (screen running) and the
 * cold-start path. tearDown resets that flag and PublishedChannelList.json so static state does
 * not leak into the next test. Results are read back from the shadow application's recorded
 * broadcasts through last, which VoiceEntryTest also imports.
 */
package org.calravan.play.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import androidx.base.PublishedChannelList;
import androidx.base.VoiceStats;

import org.calravan.play.R;
import org.calravan.play.ui.activity.SplashActivity;
import org.calravan.play.ui.activity.TestLivePlayActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Commands started on LiveService and its by-name rules. */
@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {
    /**
     * Prefix shared by every command action; the command name is appended to it, as in ACTION +
     * "CHANGE_CHANNEL_BY_ID".
     */
    private static final String ACTION = "org.zennovik.tv.action.";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestLivePlayActivity.isActive = false;
        PublishedChannelList.json = null;
    }

    /**
     * Builds the service, creates it and delivers one onStartCommand with flags 0 and start id 1.
     * It returns the service so its foreground notification can be inspected.
     */
    private LiveService start(Intent intent) {
        return Robolectric.buildService(LiveService.class, intent).create().startCommand(0, 1).get();
    }

    /** The last broadcast the app sent with this action, or null; the receiver and voice tests use it too. */
    public static Intent last(String action) {
        // Broadcasts are recorded in send order, so scanning from the end returns the newest one
        // with the action.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void serviceCommandsReachTheLiveScreen() {
        TestLivePlayActivity.isActive = true;
        // With the live screen marked active, the command is forwarded as a play_live_action
        // broadcast carrying the id unchanged.
        LiveService service = start(new Intent(ACTION + "CHANGE_CHANNEL_BY_ID").putExtra("channel_id", "42"));
        assertEquals("42", last("play_live_action").getStringExtra("channel_id"));
        // Starting a command puts the service in the foreground, and its notification's small icon
        // must be R.drawable.luanch.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.luanch, foreground.getSmallIcon().getResId());
        // A zero-padded number string is parsed to an int: "0012" is sent on as 12.
        start(new Intent(ACTION + "CHANGE_CHANNEL_BY_NUM").putExtra("channel_num", "0012"));
        assertEquals(12, last("play_live_action").getIntExtra("channel_num", -1));
        // Names may arrive percent-encoded.
        start(new Intent(ACTION + "CHANGE_CHANNEL_BY_NAME").putExtra("channel_name", "%E6%B9%96%E5%8D%97%E5%8D%AB%E8%A7%86"));
        // The encoded extra must reach the screen decoded to exactly this name.
        assertEquals("湖南卫视", last("play_live_action").getStringExtra("channel_name"));
        // Next and previous each have their own broadcast action with no extras, so only their
        // presence is checked.
        start(new Intent(ACTION + "CHANGE_CHANNEL_NEXT"));
        start(new Intent(ACTION + "CHANGE_CHANNEL_PRE"));
        assertTrue(last("play_live_next_action") != null && last("play_live_pre_action") != null);
    }

    @Test
    public void coldStartOpensSplashOnTheChannel() {
        // With no live screen active, the service starts SplashActivity and passes the name on in
        // the same extra.
        start(new Intent(ACTION + "CHANGE_CHANNEL_BY_NAME").putExtra("channel_name", "湖南卫视"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("湖南卫视", started.getStringExtra("channel_name"));
        // The cold path also converts the number to an int: "5" becomes 5.
        start(new Intent(ACTION + "CHANGE_CHANNEL_BY_NUM").putExtra("channel_num", "5"));
        assertEquals(5, shadowOf(app).getNextStartedActivity().getIntExtra("channel_num", -1));
    }

    @Test
    public void numbersOfMoreThanFourDigitsAreIgnored() {
        TestLivePlayActivity.isActive = true;
        // Five digits are rejected on both paths, so neither a broadcast (screen active) nor an
        // activity start (screen inactive) may follow.
        start(new Intent(ACTION + "CHANGE_CHANNEL_BY_NUM").putExtra("channel_num", "12345"));
        TestLivePlayActivity.isActive = false;
        start(new Intent(ACTION + "CHANGE_CHANNEL_BY_NUM").putExtra("channel_num", "12345"));
        assertNull(last("play_live_action"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void overseaAndEmptyNamesAreDroppedAndCounted() {
        TestLivePlayActivity.isActive = true;
        // The counters are static and shared across tests, so the assertions compare against
        // deltas from the values read here.
        int oversea = VoiceStats.overseaCount.get();
        int drop = VoiceStats.dropCount.get();
        // playChannelByName returns the name it plays, or null when it drops the name; these two
        // names each count as oversea.
        assertNull(LiveService.playChannelByName(app, "TVB翡翠台"));
        assertNull(LiveService.playChannelByName(app, "日本新闻"));
        assertEquals(oversea + 2, VoiceStats.overseaCount.get());
        assertNull(LiveService.playChannelByName(app, "  "));
        assertNull(LiveService.playChannelByName(app, ""));
        // Four names returned null and the drop count rose by four, so every rejected name,
        // oversea or blank, counts one drop.
        assertEquals(drop + 4, VoiceStats.dropCount.get());
        assertNull(last("play_live_action"));
    }

    @Test
    public void namesMapThroughTheAppsChannelNames() {
        TestLivePlayActivity.isActive = true;
        // A published list with one group gives a name beyond the built-in roster; its empty
        // channelId and streams do not stop the name from matching.
        PublishedChannelList.json = "{\"channels\":[{\"name\":\"地方\",\"channels\":[{\"name\":\"广州综合 高清\",\"channelId\":\"\",\"stream_urls\":[]}]}]}";
        int exact = VoiceStats.exactHitCount.get();
        int miss = VoiceStats.missCount.get();
        // A roster name under another spelling.
        assertEquals("CCTV-5 体育", LiveService.playChannelByName(app, "cctv5"));
        assertEquals("CCTV-5 体育", last("play_live_action").getStringExtra("channel_name"));
        // A channel list name said without its quality suffix.
        assertEquals("广州综合 高清", LiveService.playChannelByName(app, " 广州综合 "));
        assertEquals("湖南卫视", LiveService.playChannelByName(app, "湖南卫视"));
        // All three calls above count as exact hits: the respelled cctv5, the trimmed Guangzhou
        // name without its suffix, and the literal 湖南卫视.
        assertEquals(exact + 3, VoiceStats.exactHitCount.get());
        // An unknown name plays as said.
        assertEquals("无名台", LiveService.playChannelByName(app, "无名台"));
        // A name that matches nothing is still played as said and counted once as a miss.
        assertEquals(miss + 1, VoiceStats.missCount.get());
    }
}
