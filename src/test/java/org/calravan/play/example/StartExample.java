/*
 * Runs the app from a launcher intent with a local HTTP stream and a cached one-channel list. It
 * advances the main looper in 100 ms steps and prints the splash's visible text and progress about
 * once per second, taking two screenshots. It stops when the splash starts an explicit activity,
 * or after 30 s of wall time. It then builds that activity from the same intent, lets it run, and
 * prints and screenshots it. For a LivePlayActivity it also prints the URL and player state.
 */
package org.calravan.play.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.calravan.play.source.ChannelListCache;
import org.calravan.play.ui.activity.LivePlayActivity;
import org.calravan.play.ui.activity.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app as a launcher would and shows what it does: the splash with its progress, then the
 * screen it opens. Robolectric is the host; this class does the host's part only. Run it with
 * {@code mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartExample {

    @Test
    public void start() throws Exception {
        // The run's input: a stream served on this machine, registered with the host's media player,
        // and a channel list from an earlier session that names it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 64 KiB of one repeated byte; the body is only filler for the served stream.
        final byte[] media = new byte[64 * 1024];
        Arrays.fill(media, (byte) 0x47);
        server.createContext("/live.ts", ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, media.length);
            ex.getResponseBody().write(media);
            ex.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.ts";
        // Robolectric's media player plays only registered sources; this one reports a 600000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // One group holding one channel whose only stream URL is the local server, so the live
        // screen has exactly this URL to open.
        ChannelListCache.writeCache("{\"channels\":[{\"name\":\"央视\",\"channels\":[{\"name\":\"CCTV-1 综合\","
                + "\"stream_urls\":[\"" + stream + "\"]}]}]}");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the splash through create, start, resume and visible.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        Intent next = null;
        int shot = 0;
        long end = System.currentTimeMillis() + 30000;
        // Each tick advances looper time by 100 ms, and the 20 ms sleep lets background threads
        // progress in real time. The bound is 30 s of wall clock, not looper time.
        for (int tick = 0; next == null && System.currentTimeMillis() < end; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Every tenth tick is about one second of looper time; only the first two of these are
            // saved as screenshots.
            if (tick % 10 == 0) {
                show(splash);
                if (shot < 2) screenshot(splash, "start-splash-" + (++shot));
            }
            next = shadowOf(splash).getNextStartedActivity();
            // Implicit intents have no component to build, so they are dropped and the wait goes
            // on.
            if (next != null && next.getComponent() == null) next = null;
            Thread.sleep(20);
        }
        if (next == null) {
            System.out.println("The splash opened no screen.");
            return;
        }
        System.out.println("The splash opens " + next.getComponent().getClassName());

        // Builds whatever class the splash named, handing it the splash's intent so its extras
        // arrive.
        Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity live = Robolectric.buildActivity(target, next).setup().get();
        // 40 steps of 100 ms give the live screen 4 s of looper time and about 2 s of real time to
        // load the list and start playing.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        show(live);
        if (live instanceof LivePlayActivity) {
            LivePlayActivity screen = (LivePlayActivity) live;
            System.out.println("Playing " + screen.currentUrl + " (player state " + screen.videoView.getCurrentPlayState()
                    + ", playing " + screen.videoView.isPlaying() + ")");
        }
        screenshot(live, "start-live");
        server.stop(0);
    }

    /** Prints the showing activity and the text of its views. */
    static void show(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("Showing " + activity.getClass().getSimpleName() + ":" + text);
    }

    static void collect(View view, StringBuilder out) {
        // An invisible view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        // Only determinate bars are printed; the value is printed over 100 whatever the bar's
        // maximum is.
        if (view instanceof android.widget.ProgressBar && !((android.widget.ProgressBar) view).isIndeterminate()) {
            out.append(" [progress ").append(((android.widget.ProgressBar) view).getProgress()).append("/100]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = 960, h = 540;
        // Exact 960×540 specs match the landscape qualifier in @Config, giving the same frame size
        // each run.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
