/*
 * Sends remote commands to LiveReceiver under the ACTION prefix. The result depends on the static
 * TestLivePlayActivity.isActive flag. When it is true, each command is re-sent as a broadcast,
 * read back through LiveServiceTest.last, and no activity starts. When it is false, the ID, number
 * and name commands start SplashActivity in a new task with the same extras, and next and previous
 * do nothing. EXIT_APP finishes every activity in ActivityStack.activities and empties it.
 */
package org.calravan.play.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.calravan.play.server.LiveServiceTest.last;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.base.ActivityStack;

import org.calravan.play.ui.activity.SplashActivity;
import org.calravan.play.ui.activity.TestLivePlayActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remote commands broadcast to the manifest's LiveReceiver. */
@RunWith(RobolectricTestRunner.class)
public class LiveReceiverTest {
    private static final String ACTION = "org.zennovik.tv.action.";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The flag is static and would leak into the next test, where a stale true would turn
        // splash starts into broadcasts.
        TestLivePlayActivity.isActive = false;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Runs the receiver and any broadcasts it sends before the assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveScreenUpGetsEachCommandAsBroadcast() {
        TestLivePlayActivity.isActive = true;
        send(new Intent(ACTION + "CHANGE_CHANNEL_BY_ID").putExtra("channel_id", "42"));
        assertEquals("42", last("play_live_action").getStringExtra("channel_id"));
        // from_voice is not in the sent intent; the forwarded broadcast adds it as true.
        assertTrue(last("play_live_action").getBooleanExtra("from_voice", false));
        send(new Intent(ACTION + "CHANGE_CHANNEL_BY_NUM").putExtra("channel_num", "12"));
        // The number arrives as the string "12" and is forwarded as the int 12.
        assertEquals(12, last("play_live_action").getIntExtra("channel_num", -1));
        send(new Intent(ACTION + "CHANGE_CHANNEL_BY_NAME").putExtra("channel_name", "湖南卫视"));
        assertEquals("湖南卫视", last("play_live_action").getStringExtra("channel_name"));
        send(new Intent(ACTION + "CHANGE_CHANNEL_NEXT"));
        assertNotNull(last("play_live_next_action"));
        send(new Intent(ACTION + "CHANGE_CHANNEL_PRE"));
        assertNotNull(last("play_live_pre_action"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void liveScreenDownStartsSplashWithSameExtras() {
        send(new Intent(ACTION + "CHANGE_CHANNEL_BY_ID").putExtra("channel_id", "42"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("channel_id"));
        assertTrue(started.getBooleanExtra("from_voice", false));
        // Starting an activity from a non-activity context such as a receiver needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        send(new Intent(ACTION + "CHANGE_CHANNEL_BY_NUM").putExtra("channel_num", "7"));
        // Again the string "7" comes out as an int extra on the splash intent.
        assertEquals(7, shadowOf(app).getNextStartedActivity().getIntExtra("channel_num", -1));
        send(new Intent(ACTION + "CHANGE_CHANNEL_BY_NAME").putExtra("channel_name", "湖南卫视"));
        assertEquals("湖南卫视", shadowOf(app).getNextStartedActivity().getStringExtra("channel_name"));
        // Next and previous need the live screen: nothing starts and nothing is sent.
        send(new Intent(ACTION + "CHANGE_CHANNEL_NEXT"));
        send(new Intent(ACTION + "CHANGE_CHANNEL_PRE"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(last("play_live_next_action"));
        assertNull(last("play_live_pre_action"));
        assertNull(last("play_live_action"));
    }

    @Test
    public void exitAppFinishesEveryOpenActivity() {
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        // Added by hand; EXIT_APP acts on this list and has no way to reach activities missing
        // from it.
        ActivityStack.activities.add(first);
        ActivityStack.activities.add(second);
        send(new Intent(ACTION + "EXIT_APP"));
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        assertTrue(ActivityStack.activities.isEmpty());
    }
}
