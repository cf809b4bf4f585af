package androidx.base;

import android.content.Context;
import android.util.Log;

import org.calravan.play.source.ChinaIptvDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Verify mode of the public feeds. The developer test file zhibo_devtest.txt (external cache
 * directory) turns it on with "pubfeed_verify"; with it, "pubfeed_force" forces a refresh of every
 * feed and "pubfeed_only=&lt;id&gt;" limits the refresh to one feed. Per-feed results are logged.
 */
public class FeedVerify {
    private static final String TAG = "PUBFEED_VERIFY";

    /** Verify mode is on. */
    public static volatile boolean enabled;
    /** Force a refresh of every feed, skipping the session gate and the cache TTL. */
    public static volatile boolean force;
    /** Id of the only feed to refresh, or null for all. */
    public static volatile String onlyFeed;

    private static final Map<String, Stats> STATS = new ConcurrentHashMap<>();

    /** Statistics cell of one feed: channels, sources and duplicate hosts of its last injection. */
    public static final class Stats {
        public int channelsTouched, sourcesInjected, dedupSkipped;
    }

    /** Reads the developer test file and sets enabled, force and onlyFeed. */
    public static void init(Context context) {
        String text = null;
        try {
            File dir = context.getExternalCacheDir();
            File file = dir == null ? null : new File(dir, "zhibo_devtest.txt");
            if (file != null && file.exists()) {
                byte[] buf = new byte[(int) Math.min(file.length(), 512)];
                FileInputStream in = new FileInputStream(file);
                int n;
                try {
                    n = in.read(buf);
                } finally {
                    in.close();
                }
                text = n > 0 ? new String(buf, 0, n, "UTF-8") : null;
            }
        } catch (Throwable ignored) {
        }
        enabled = text != null && text.contains("pubfeed_verify");
        force = enabled && text.contains("pubfeed_force");
        onlyFeed = enabled ? ChinaIptvDecoder.readDevTestValue(context, "pubfeed_only=") : null;
    }

    /** The statistics cell of a feed, created on first use. */
    public static Stats stats(String feedId) {
        Stats cell = STATS.get(feedId);
        if (cell == null) {
            STATS.putIfAbsent(feedId, new Stats());
            cell = STATS.get(feedId);
        }
        return cell;
    }

    /** A failed step of a feed. */
    public static void fail(String feedId, String step, String message) {
        if (enabled) Log.w(TAG, "fail src=" + feedId + " step=" + step + " msg=" + message);
    }

    /** One run of a feed: where its entries came from and what the filters kept. */
    public static void run(String feedId, String source, int status, int raw, int droppedOversea,
                         int droppedMigu, int droppedRoster, int sources) {
        if (!enabled) return;
        Log.w(TAG, "run src=" + feedId + " from=" + source + " status=" + status + " raw=" + raw
                + " oversea=" + droppedOversea + " migu=" + droppedMigu + " roster=" + droppedRoster
                + " sources=" + sources);
    }

    /** One URL of a feed: injected, or skipped because its host is already in the channel. */
    public static void url(String feedId, String channel, String host, boolean duplicateHost) {
        if (enabled) Log.d(TAG, (duplicateHost ? "dedup" : "inject") + " src=" + feedId + " ch=" + channel + " host=" + host);
    }

    /** End of a refresh round: clears the force and only-one settings. */
    public static void endRound() {
        force = false;
        onlyFeed = null;
    }
}
