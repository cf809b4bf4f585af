/*
 * Runs ChannelListLoader end to end on a background thread against a JDK HttpServer on a loopback
 * port that serves one working stream and one 404 stream. The loader first delivers a list to the
 * callback. After a wait, which the test cuts short with an interrupt, it publishes the full list,
 * probes the streams, writes the reranked cache and saves the health ledger to a file. The first
 * test checks both phases, then clears the in-memory ledger state by reflection and reruns to
 * prove the saved ledger is read back before delivery. The second test checks the fallback when
 * there is no network and the cache is truncated.
 */
package org.calravan.play.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.base.PublishedChannelList;

import com.sun.net.httpserver.HttpServer;

import org.calravan.play.base.App;
import org.calravan.play.bean.LiveChannelModel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The channel list job: the loader, started as SplashActivity starts it, with a cached list whose
 * streams are on a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelListLoaderTest {
    private HttpServer server;
    private String good;
    private String dead;

    @Before
    public void startServer() throws Exception {
        // A merge was just made, so the periodic merge the loader schedules does not run during the test.
        App.instance.getSharedPreferences("data", 0).edit().putLong("channel_list_last_merge_ms", System.currentTimeMillis()).commit();
        // Port 0 lets the system choose a free port; the real port is read back into the URLs
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 64 KB body with a declared length, so a probe of good.ts reads a complete successful
        // response.
        final byte[] media = new byte[64 * 1024];
        Arrays.fill(media, (byte) 0x47);
        server.createContext("/good.ts", ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, media.length);
            ex.getResponseBody().write(media);
            ex.close();
        });
        server.createContext("/dead.ts", ex -> {
            // A 404 with length -1, meaning no body; the probe must record this stream as failing.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        good = base + "/good.ts";
        dead = base + "/dead.ts";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Records the first result; the loader calls back at most once. */
    static class Capture implements SourceRepository.LoadCallback {
        /**
         * Released on the first delivery; runLoader waits on it.
         */
        final CountDownLatch delivered = new CountDownLatch(1);
        volatile SourceLoadResult result;
        /**
         * Sampled inside the callback, so it shows whether the ledger already knew the watched URL
         * at the moment of delivery, not afterwards.
         */
        volatile boolean ledgerHadGood;
        String watched;

        @Override
        public void onLoaded(SourceLoadResult r) {
            result = r;
            ledgerHadGood = watched != null && SourceHealthLedger.getInstance().health(watched) != null;
            delivered.countDown();
        }

        @Override
        public void onFailed(SourceLoadResult r) {
            // Failures are captured the same way, and tests tell the two apart through
            // result.success.
            onLoaded(r);
        }
    }

    /**
     * Starts the loader on its own thread as SplashActivity does, waits for its first delivery,
     * then interrupts its fixed wait before the full list and lets it finish.
     */
    private static Capture runLoader(String watched) throws Exception {
        Capture cb = new Capture();
        cb.watched = watched;
        Thread t = new Thread(new ChannelListLoader(cb), "channel-list-fresh");
        t.start();
        // Allows up to 20 s for the first delivery, which arrives on the loader's thread.
        assertTrue("no delivery", cb.delivered.await(20, TimeUnit.SECONDS));
        // Interrupting skips the loader's fixed wait so the full-list phase runs now; join then
        // allows up to 90 s for probing and file writes to finish.
        t.interrupt();
        t.join(90_000);
        assertFalse("loader still running", t.isAlive());
        return cb;
    }

    /**
     * Returns the stream_urls of a named channel in a named group as a List for direct comparison,
     * or null when either is absent.
     */
    private static List<String> streamsOf(JSONObject list, String group, String channel) throws Exception {
        JSONArray groups = list.getJSONArray("channels");
        for (int i = 0; i < groups.length(); i++) {
            if (!group.equals(groups.getJSONObject(i).getString("name"))) continue;
            JSONArray chs = groups.getJSONObject(i).getJSONArray("channels");
            for (int j = 0; j < chs.length(); j++) {
                if (!channel.equals(chs.getJSONObject(j).getString("name"))) continue;
                JSONArray urls = chs.getJSONObject(j).getJSONArray("stream_urls");
                String[] out = new String[urls.length()];
                for (int k = 0; k < out.length; k++) out[k] = urls.getString(k);
                return Arrays.asList(out);
            }
        }
        return null;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Clears the in-memory ledger and the loader's load-once flag, as a new process starts. */
    private static void forgetLedgerAsNewProcess() throws Exception {
        SourceHealthLedger ledger = SourceHealthLedger.getInstance();
        // Empties every non-static Map field of the singleton without depending on field names;
        // static fields are left alone.
        for (Field f : SourceHealthLedger.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && Map.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                ((Map<?, ?>) f.get(ledger)).clear();
            }
        }
        // Resetting this flag makes the next loader run read the saved ledger file again.
        Field loaded = ChannelListLoader.class.getDeclaredField("LEDGER_LOADED");
        loaded.setAccessible(true);
        ((AtomicBoolean) loaded.get(null)).set(false);
    }

    @Test
    public void loaderDeliversCachedListThenRanksWritesCacheAndLedgerAndReadsLedgerBack() throws Exception {
        File files = App.instance.getFilesDir();
        ChannelListCache.writeCache("{\"channels\":[{\"name\":\"新闻时事\",\"channels\":[{\"name\":\"CCTV-13 新闻\","
                + "\"channelId\":\"\",\"stream_urls\":[\"" + dead + "\",\"" + good + "\"]}]}]}");
        // Snapshot of the static list version, used to check that the full-list phase raises it.
        int version = ChannelListService.sListVersion;

        Capture first = runLoader(null);

        // Delivered at once: fresh roster groups merged with the cached group, kept in cache order.
        assertTrue(first.result.message, first.result.success);
        // This path marks a list merged from fresh roster groups and the cache.
        assertEquals("channellist://hybrid", first.result.resolvedPath);
        JSONObject delivered = new JSONObject(first.result.json);
        // The first delivery keeps the cached stream order: dead, then good.
        assertEquals(Arrays.asList(dead, good), streamsOf(delivered, "新闻时事", "CCTV-13 新闻"));
        assertNotNull(streamsOf(delivered, ChannelRoster.GROUP_CCTV, "CCTV-1 综合"));
        LiveChannelModel model = first.result.liveChannelModel;
        // Roster groups come first in the model, so its first group is the CCTV group.
        assertEquals(ChannelRoster.GROUP_CCTV, model.getChannels().get(0).getName());
        // After the wait: the full list is published, the streams are probed and ranked into the
        // cache, and the ledger is saved.
        assertNotNull(PublishedChannelList.json);
        assertTrue(ChannelListService.sListVersion > version);
        JSONObject cache = new JSONObject(read(new File(files, "channel_list_cache.json")));
        // After probing, the cache holds the channel under the roster's CCTV group with the
        // reachable stream first: good, then dead.
        assertEquals(Arrays.asList(good, dead), streamsOf(cache, ChannelRoster.GROUP_CCTV, "CCTV-13 新闻"));
        JSONObject health = new JSONObject(read(new File(files, "source_health.json")));
        // Each URL maps to an array of records, and the first entry of the first record is the
        // success flag: true for good, false for dead.
        assertTrue(health.getJSONArray(good).getJSONArray(0).getBoolean(0));
        assertFalse(health.getJSONArray(dead).getJSONArray(0).getBoolean(0));

        forgetLedgerAsNewProcess();
        Capture second = runLoader(good);

        assertTrue(second.result.success);
        assertTrue("ledger not read back before the first delivery", second.ledgerHadGood);
        cache = new JSONObject(read(new File(files, "channel_list_cache.json")));
        // The second run keeps the same ranked order in the cache.
        assertEquals(Arrays.asList(good, dead), streamsOf(cache, ChannelRoster.GROUP_CCTV, "CCTV-13 新闻"));
    }

    @Test
    public void withoutNetworkAndWithABrokenCacheTheRosterIsDelivered() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the loader see no connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        ChannelListCache.writeCache("{\"channels\":[]}");
        File file = new File(App.instance.getFilesDir(), "channel_list_cache.json");
        // The file's bytes are replaced with JSON cut off mid-URL, which the cache reader must
        // reject.
        Files.write(file.toPath(), ("{\"channels\":[{\"name\":\"新闻时事\",\"channels\":[{\"name\":\"CCTV-13 新闻\","
                + "\"stream_urls\":[\"" + good).getBytes(StandardCharsets.UTF_8));

        Capture cb = runLoader(null);

        assertTrue(cb.result.message, cb.result.success);
        // With neither network nor a readable cache, the built-in roster is delivered as the seed
        // list.
        assertEquals("channellist://seed", cb.result.resolvedPath);
        // The seed roster has the channel, but with no streams.
        assertEquals(Arrays.asList(), streamsOf(new JSONObject(cb.result.json), ChannelRoster.GROUP_CCTV, "CCTV-13 新闻"));
        assertEquals(2, cb.result.groupCount);
    }
}
