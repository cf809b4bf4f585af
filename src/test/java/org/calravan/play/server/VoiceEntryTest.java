/*
 * Robolectric tests for the two voice entry points. The first is the AI speech app's broadcasts,
 * which reach registered receivers and are processed by idling the main looper. The second is
 * XiriVoiceService, started with NOTIFY intents. Both paths end in the same play_live_* broadcasts
 * or SplashActivity start that LiveServiceTest checks, read back with its last helper. tearDown
 * clears the static live-screen flag and the published list.
 */
package org.calravan.play.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.calravan.play.server.LiveServiceTest.last;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.base.PublishedChannelList;

import com.iflytek.xiri.video.channel.ChannelItem;

import org.calravan.play.source.ChannelListCache;
import org.calravan.play.ui.activity.SplashActivity;
import org.calravan.play.ui.activity.TestLivePlayActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The AI speech broadcasts and the Xiri voice service. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestLivePlayActivity.isActive = false;
        PublishedChannelList.json = null;
    }

    private void send(Intent intent) {
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // test reads any result.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the NOTIFY intent: _action names the operation, _command (when not null) names the
     * target, and the extras carry the operation's own fields.
     */
    private void xiri(String action, String command, Intent extras) {
        Intent intent = extras.setAction("com.iflytek.xiri2.app.NOTIFY").putExtra("_action", action);
        if (command != null) intent.putExtra("_command", command);
        Robolectric.buildService(XiriVoiceService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void aiSpeechRegistersOnlyForCategoryFour() {
        // The category is a long extra: 3 gets no reply, while 4 gets a register broadcast.
        send(new Intent("com.peasun.aispeech.action.app.register.require").putExtra("category", 3L));
        assertNull(last("com.peasun.aispeech.action.app.register"));
        send(new Intent("com.peasun.aispeech.action.app.register.require").putExtra("category", 4L));
        Intent register = last("com.peasun.aispeech.action.app.register");
        // The reply is addressed to the speech app's package, names this app by its own package
        // name and echoes category 4.
        assertEquals("com.peasun.aispeech", register.getPackage());
        assertEquals(app.getPackageName(), register.getStringExtra("package_name"));
        assertEquals(4L, register.getLongExtra("category", -1L));
    }

    @Test
    public void aiSpeechLivePlaysTheKeyword() {
        TestLivePlayActivity.isActive = true;
        // A play command's keyword is passed on as the channel name.
        send(new Intent("com.peasun.aispeech.action.live").putExtra("command", "play").putExtra("keyword", "湖南卫视"));
        assertEquals("湖南卫视", last("play_live_action").getStringExtra("channel_name"));
    }

    @Test
    public void xiriCommandsReachTheLiveScreen() {
        TestLivePlayActivity.isActive = true;
        xiri("CHANGECHANNELBYNAME", "_tv_live", new Intent().putExtra("channelname", "湖南卫视"));
        assertEquals("湖南卫视", last("play_live_action").getStringExtra("channel_name"));
        // Xiri sends the number as an int extra, whereas LiveService receives it as a string.
        xiri("CHANGECHANNELBYNUMBER", "_tv_live", new Intent().putExtra("channelnumber", 8));
        assertEquals(8, last("play_live_action").getIntExtra("channel_num", -1));
        xiri("NEXTCHANNEL", "_tv_live", new Intent());
        assertNotNull(last("play_live_next_action"));
        xiri("PREVCHANNEL", "_tv_live", new Intent());
        assertNotNull(last("play_live_pre_action"));
    }

    @Test
    public void xiriOpenStartsTheApp() {
        // OPEN with the _tv_live command starts SplashActivity.
        xiri("OPEN", "_tv_live", new Intent());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A channel action without the live command is ignored.
        xiri("OPEN", null, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void xiriInitUploadsTheChannelList() {
        // Only a cached list, as in a fresh process; CCTV-2 has no stream, so the live screen does not number it.
        ChannelListCache.writeCache("{\"channels\":[{\"name\":\"央视频道\",\"channels\":[{\"name\":\"CCTV-1 综合\",\"stream_urls\":[\"http://127.0.0.1/1\"]},"
                + "{\"name\":\"CCTV-2 财经\",\"stream_urls\":[]}]},"
                + "{\"name\":\"卫视频道\",\"channels\":[{\"name\":\"湖南卫视\",\"stream_urls\":[\"http://127.0.0.1/2\"]}]}]}");
        // INIT must answer by starting Xiri's CALL service with an UPLOAD of the channel list,
        // built here from the cache alone.
        xiri("INIT", null, new Intent());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals("com.iflytek.xiri2.app.CALL", upload.getAction());
        assertEquals("com.iflytek.xiri", upload.getPackage());
        assertEquals("UPLOAD", upload.getStringExtra("_action"));
        ArrayList<ChannelItem> list = (ArrayList<ChannelItem>) upload.getSerializableExtra("channellist");
        // CCTV-2 has no stream and is left out, so only two items remain, and 湖南卫视 is second with
        // number "2".
        assertEquals(2, list.size());
        assertEquals("湖南卫视", list.get(1).name);
        assertEquals("2", list.get(1).number);
    }
}
