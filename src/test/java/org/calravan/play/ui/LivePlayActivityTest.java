/*
 * Robolectric tests for the live-play screen (TestLivePlayActivity), fed a channel list through
 * the static PublishedChannelList.json or through ChannelListCache. Before each test, every stream
 * URL is registered as a ShadowMediaPlayer source so that it can be played. Each test opens the
 * activity through the shared controller. Because channel switches are worked out by a worker and
 * handed back to the UI thread, tests then call awaitPlaying, which polls the main looper until
 * the VideoView's MediaPlayer is playing the expected data source. Switches are driven by keys,
 * broadcasts and QuickRelaunchBridge, and tests also inspect SourceHealthLedger and
 * SourceResolutionMemory. tearDown destroys any open activity and clears the published list.
 */
package org.calravan.play.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.base.PublishedChannelList;
import androidx.base.QuickRelaunchBridge;

import com.orhanobut.hawk.Hawk;

import org.calravan.play.base.App;
import org.calravan.play.source.ChannelListCache;
import org.calravan.play.source.SourceHealthLedger;
import org.calravan.play.source.SourceResolutionMemory;
import org.calravan.play.ui.activity.LivePlayActivity;
import org.calravan.play.ui.activity.TestLivePlayActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import xyz.doikki.videoplayer.player.VideoView;

@RunWith(RobolectricTestRunner.class)
public class LivePlayActivityTest {
    /**
     * A1 and A2 are two streams of one channel, so A2 is where that channel goes when A1 stalls. B
     * and C each back a single channel.
     */
    static final String A1 = "http://127.0.0.1:9/a1.m3u8";
    static final String A2 = "http://127.0.0.1:9/a2.m3u8";
    static final String B = "http://127.0.0.1:9/b.m3u8";
    static final String C = "http://127.0.0.1:9/c.m3u8";

    /**
     * Kept in a field so tearDown can close whatever activity a test left open. Tests that destroy
     * the activity themselves set this to null so it is not destroyed a second time.
     */
    ActivityController<TestLivePlayActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The published list is static, so it must be cleared here or one test's list would feed
        // the next.
        PublishedChannelList.json = null;
    }

    /** The loader's list format: {"channels":[{name, channels:[{name, channelId, stream_urls}]}]}. */
    static String channelList() throws Exception {
        // The order gives three playable channels (A1/A2, B, C) with a streamless channel between
        // the first two. The streamless channel is skipped when counting, so number 2 selects B
        // and number 3 selects C.
        JSONArray channels = new JSONArray()
                .put(channel("CCTV-1", A1, A2))
                .put(channel("无源频道"))
                .put(channel("CCTV-2", B))
                .put(channel("湖南卫视", C));
        return new JSONObject().put("channels", new JSONArray()
                .put(new JSONObject().put("name", "央视频道").put("channels", channels))).toString();
    }

    /**
     * Stream URLs keep their argument order, so the first URL is the one a channel starts on.
     * channelId is left empty.
     */
    static JSONObject channel(String name, String... urls) throws Exception {
        JSONArray streams = new JSONArray();
        for (String url : urls) {
            streams.put(url);
        }
        return new JSONObject().put("name", name).put("channelId", "").put("stream_urls", streams);
    }

    @Before
    public void registerStreams() {
        for (String url : new String[]{A1, A2, B, C}) {
            // 600000 ms of duration and no preparation delay, so a prepared player can reach the
            // playing state straight away.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    TestLivePlayActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is stored so
        // tearDown can finish it.
        controller = Robolectric.buildActivity(TestLivePlayActivity.class, intent).setup();
        return controller.get();
    }

    /** True when the MediaPlayer the VideoView plays through has url as its source and plays. */
    static boolean plays(LivePlayActivity activity, String url) {
        // The VideoView's private mMediaPlayer holds a player wrapper, and that wrapper's own
        // mMediaPlayer is the Android MediaPlayer whose shadow records the data source. Both
        // fields are read by reflection. Before any player exists the first field is null and the
        // method reports false.
        Object player = ReflectionHelpers.getField(activity.videoView, "mMediaPlayer");
        if (player == null || activity.videoView.getCurrentPlayState() != VideoView.STATE_PLAYING) {
            return false;
        }
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        return DataSource.toDataSource(url).equals(shadowOf(mediaPlayer).getDataSource());
    }

    /** Runs the main looper until the worker's switch result has made the player play url. */
    static void awaitPlaying(LivePlayActivity activity, String url) throws Exception {
        // At most 500 rounds of a 10 ms sleep plus a looper idle, roughly five seconds, for the
        // worker's result to be posted and applied. The assert message names the URL that never
        // played.
        for (int i = 0; i < 500 && !plays(activity, url); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("plays " + url, plays(activity, url));
    }

    static void key(LivePlayActivity activity, int code) {
        // Only a down event is sent; the tests show that channel switching reacts to it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    static void broadcast(Intent intent) {
        // Idling the main looper lets the receivers registered for these actions run before the
        // test checks any state.
        App.instance.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheFirstPublishedChannel() throws Exception {
        PublishedChannelList.json = channelList();
        TestLivePlayActivity activity = open(new Intent());
        awaitPlaying(activity, A1);
        // isActive is a static flag: it is true while the screen is open and turns false once the
        // activity is destroyed, as the end of this test checks.
        assertTrue(TestLivePlayActivity.isActive);
        assertEquals("CCTV-1", activity.channelNameView.getText().toString());
        assertEquals("CCTV-1", Hawk.get("last_live_channel_name"));
        assertEquals(A1, activity.currentUrl);
        assertEquals("HLS_M3U8", activity.currentSourceType);
        // Destroyed here so that isActive can be checked afterwards. The null keeps tearDown from
        // destroying it again.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(TestLivePlayActivity.isActive);
    }

    @Test
    public void playsTheCachedListWhenNoneIsPublished() throws Exception {
        // tearDown has cleared the published list, so this test can only play if the list is read
        // from the cache.
        ChannelListCache.writeCache(channelList());
        awaitPlaying(open(new Intent()), A1);
    }

    @Test
    public void startsOnTheChannelTheExtrasOrTheLastPlayName() throws Exception {
        PublishedChannelList.json = channelList();
        // With no channel extras, the name stored under last_live_channel_name picks the start
        // channel, which is C here.
        Hawk.put("last_live_channel_name", "湖南卫视");
        TestLivePlayActivity activity = open(new Intent());
        awaitPlaying(activity, C);
        // The first activity is closed before the second opens. open() replaces the controller, so
        // tearDown only has the second one to destroy.
        controller.pause().stop().destroy();
        // SplashActivity forwards the number as a String; channels without streams are not counted.
        activity = open(new Intent().putExtra("channel_num", "2"));
        awaitPlaying(activity, B);
    }

    @Test
    public void keysAndBroadcastsSwitchChannels() throws Exception {
        PublishedChannelList.json = channelList();
        TestLivePlayActivity activity = open(new Intent());
        awaitPlaying(activity, A1);
        // Down moves from A1 past the streamless channel to B.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        awaitPlaying(activity, B);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        awaitPlaying(activity, A1);
        // Up from the first channel wraps to the last.
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        awaitPlaying(activity, C);
        // By name this selects B; by number (sent as an int here) 3 selects C. The previous action
        // then goes from C to B, and the next action goes back to C.
        broadcast(new Intent("play_live_action").putExtra("channel_name", "CCTV-2").putExtra("from_voice", true));
        awaitPlaying(activity, B);
        broadcast(new Intent("play_live_action").putExtra("channel_num", 3).putExtra("from_voice", true));
        awaitPlaying(activity, C);
        broadcast(new Intent("play_live_pre_action"));
        awaitPlaying(activity, B);
        broadcast(new Intent("play_live_next_action"));
        awaitPlaying(activity, C);
    }

    @Test
    public void anUnknownChannelKeepsTheCurrentOne() throws Exception {
        PublishedChannelList.json = channelList();
        TestLivePlayActivity activity = open(new Intent());
        awaitPlaying(activity, A1);
        // switchGeneration advances with each planned switch. An unknown name, and the number 9
        // against only three playable channels, must both leave it unchanged while A1 keeps
        // playing.
        int generation = activity.switchGeneration;
        broadcast(new Intent("play_live_action").putExtra("channel_name", "不存在"));
        broadcast(new Intent("play_live_action").putExtra("channel_num", 9));
        assertEquals(generation, activity.switchGeneration);
        assertTrue(plays(activity, A1));
    }

    @Test
    public void aSupersededSwitchIsDropped() throws Exception {
        PublishedChannelList.json = channelList();
        TestLivePlayActivity activity = open(new Intent());
        awaitPlaying(activity, A1);
        // Both switches are planned before either result reaches the UI thread: only the last plays.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Two downs from A1 go to B and then to C. The result for B must be discarded so that C is
        // what ends up playing.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        awaitPlaying(activity, C);
        assertEquals(C, activity.currentUrl);
    }

    @Test
    public void anEmptyListPlaysNothingUntilAListIsPublished() throws Exception {
        // With nothing published, a key press and three seconds of looper time start nothing:
        // currentUrl stays null and the player stays idle.
        TestLivePlayActivity activity = open(new Intent());
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(activity.currentUrl);
        assertEquals(VideoView.STATE_IDLE, activity.videoView.getCurrentPlayState());
        // The list is published after the activity is already open. One more second of looper time
        // is enough for it to be noticed and for the first channel to start, without reopening the
        // screen.
        PublishedChannelList.json = channelList();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitPlaying(activity, A1);
    }

    @Test
    public void aStalledStreamGivesWayToTheNextAndIsRecorded() throws Exception {
        PublishedChannelList.json = channelList();
        // From 3000 ms onward A1 under-runs for 600000 ms, so it stops delivering for the rest of
        // the test. Registering A1 again replaces the entry made in registerStreams.
        ShadowMediaPlayer.MediaInfo stalls = new ShadowMediaPlayer.MediaInfo(600000, 0);
        stalls.scheduleBufferUnderrunAtOffset(3000, 600000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A1), stalls);
        TestLivePlayActivity activity = open(new Intent());
        awaitPlaying(activity, A1);
        // Reporting a 1920x1080 frame and idling two seconds lets that width be stored against A1.
        activity.videoView.onVideoSizeChanged(1920, 1080);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1920, SourceResolutionMemory.getStoredWidth(A1));
        // A further eight seconds lets the stall be detected. The channel then moves to its second
        // stream, A2, and A1 is left cooling down with one jitter counted under its normalized
        // key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        awaitPlaying(activity, A2);
        assertTrue(SourceHealthLedger.getInstance().isCoolingDown(A1));
        assertEquals(1, SourceHealthLedger.getInstance().jitterCount(SourceHealthLedger.normalizeKey(A1)));
    }

    @Test
    public void aStreamThatPlaysIsRecordedAsAGoodPlay() throws Exception {
        // A URL used by no other channel, in a one-channel list, so the breakdown below counts
        // only this play.
        String good = "http://127.0.0.1:9/good.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(good), new ShadowMediaPlayer.MediaInfo(600000, 0));
        PublishedChannelList.json = new JSONObject().put("channels", new JSONArray().put(new JSONObject().put("name", "g")
                .put("channels", new JSONArray().put(channel("CCTV-5", good))))).toString();
        awaitPlaying(open(new Intent()), good);
        // After five seconds of playing, the ledger holds one play sample for the URL with a reach
        // rate of 1.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SourceHealthLedger.OriginBreakdown breakdown = SourceHealthLedger.getInstance().originBreakdown(good);
        assertEquals(1, breakdown.playSamples);
        assertEquals(1.0, breakdown.playReachRate, 0.0);
    }

    @Test
    public void theRelaunchBridgeDeliversIntents() throws Exception {
        PublishedChannelList.json = channelList();
        // The intent is parked in QuickRelaunchBridge before the screen opens. On startup the
        // screen plays it (C) and clears the slot.
        QuickRelaunchBridge.pendingIntent = new Intent().putExtra("channel_name", "湖南卫视");
        TestLivePlayActivity activity = open(new Intent());
        awaitPlaying(activity, C);
        assertNull(QuickRelaunchBridge.pendingIntent);
        // While open, the activity is the bridge's listener. handleIntent returns true for an
        // intent it acts on, and destroying the activity clears the listener.
        assertSame(activity.intentHandler, QuickRelaunchBridge.listener);
        assertTrue(((LivePlayActivity.IntentHandler) QuickRelaunchBridge.listener)
                .handleIntent(new Intent().putExtra("channel_name", "CCTV-2")));
        awaitPlaying(activity, B);
        controller.pause().stop().destroy();
        controller = null;
        assertNull(QuickRelaunchBridge.listener);
    }
}
