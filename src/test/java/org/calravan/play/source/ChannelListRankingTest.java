/*
 * Robolectric unit tests of the rules behind the channel list, each calling one static or
 * singleton method directly with no network. The ledger singleton is shared by every test and
 * never cleared here, so each test uses URLs of its own. Helpers build a list JSON with one group
 * and one channel, and read its stream_urls back as a JSON string so order is compared exactly.
 */
package org.calravan.play.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.calravan.play.base.App;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * The rules the channel list rests on: ranking by the ledger, the ledger's probe memory, the
 * network quality verdict, the cache merge and the cache's rejection of unusable files.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelListRankingTest {
    private static final SourceHealthLedger LEDGER = SourceHealthLedger.getInstance();

    /**
     * Wraps the URLs as the stream_urls of channel "CCTV-1 综合" in group "g".
     */
    private static String channelList(String... urls) throws Exception {
        return new JSONObject().put("channels", new org.json.JSONArray().put(new JSONObject()
                .put("name", "g").put("channels", new org.json.JSONArray().put(new JSONObject()
                        .put("name", "CCTV-1 综合").put("stream_urls", new org.json.JSONArray(Arrays.asList(urls))))))).toString();
    }

    private static String streams(String json) throws Exception {
        return new JSONObject(json).getJSONArray("channels").getJSONObject(0).getJSONArray("channels")
                .getJSONObject(0).getJSONArray("stream_urls").toString();
    }

    @Test
    public void streamsRankReachableFirstAndStallingOnesLast() throws Exception {
        String stalling = "http://rank.test/stall.m3u8";
        String failing = "http://rank.test/fail.m3u8";
        String reachable = "http://rank.test/ok.m3u8?token=1";
        // A successful probe followed by a playback stall on the same URL.
        LEDGER.record(stalling, true, 900, 100, SourceHealthLedger.ORIGIN_PROBE);
        LEDGER.recordPlaybackStall(stalling);
        LEDGER.record(failing, false, 0, -1, SourceHealthLedger.ORIGIN_PROBE);
        // Volatile query parameters do not split a source's record.
        LEDGER.record("http://rank.test/ok.m3u8?token=2", true, 300, 100, SourceHealthLedger.ORIGIN_PROBE);

        // The reachable URL comes first although it is listed last, even though its record was
        // written under its token=2 spelling. The failed probe comes next, and the stalling URL
        // goes last even though its probe succeeded.
        assertEquals(new org.json.JSONArray(Arrays.asList(reachable, failing, stalling)).toString(),
                streams(ChannelListService.rerankStreams(channelList(stalling, failing, reachable))));
    }

    @Test
    public void candidatesLeaveOutSourcesInPlaybackCooldown() {
        String degraded = "http://rank.test/degraded.flv";
        String fine = "http://rank.test/fine.flv";
        // A degrade puts the URL into a playback cooldown.
        LEDGER.recordPlaybackDegrade(degraded);

        // The degraded URL is dropped from the candidates, so only the other list's fine URL
        // remains.
        assertEquals(Collections.singletonList(fine),
                ChannelListService.buildCandidates("nochannel", Arrays.asList(degraded), Arrays.asList(fine)));
    }

    @Test
    public void onlyProbesCountAsRecentProbes() {
        String probed = "http://rank.test/probed.ts";
        String played = "http://rank.test/played.ts";
        LEDGER.record(probed, true, 100, 50, SourceHealthLedger.ORIGIN_PROBE);
        LEDGER.record(played, true, 100, 50, SourceHealthLedger.ORIGIN_PLAYBACK);

        // The query string is ignored in the lookup, and a record with ORIGIN_PLAYBACK does not
        // count as a probe.
        assertTrue(LEDGER.isRecentlyProbed(probed + "?ts=9"));
        assertFalse(LEDGER.isRecentlyProbed(played));
    }

    @Test
    public void oneFastProbeDoesNotMakeTheNetworkFhdCapable() {
        NetworkQualityGate.clearSamples();
        // Four slow samples and one fast one: the single 5000 must not make the network FHD
        // capable.
        for (double kbps : new double[]{300, 400, 500, 600, 5000}) {
            NetworkQualityGate.addSample(kbps);
        }
        NetworkQualityGate.evaluateFhdCapability();

        assertFalse(NetworkQualityGate.isFhdCapable());
    }

    @Test
    public void freshGroupsReplaceSameNamedCachedGroupsAndNewOnesGoFirst() throws Exception {
        // Fresh has 央视频道 and 卫视频道; the cache has 新闻时事 and 央视频道.
        String fresh = "{\"channels\":[{\"name\":\"央视频道\",\"v\":\"fresh\"},{\"name\":\"卫视频道\",\"v\":\"fresh\"}]}";
        String cache = "{\"channels\":[{\"name\":\"新闻时事\",\"v\":\"cache\"},{\"name\":\"央视频道\",\"v\":\"cache\"}]}";

        JSONObject merged = new JSONObject(ChannelListService.mergeChannelJson(fresh, cache));

        // 卫视频道, found only in fresh, goes first; the cached groups keep their order, with 央视频道's
        // content taken from fresh.
        assertEquals("[{\"name\":\"卫视频道\",\"v\":\"fresh\"},{\"name\":\"新闻时事\",\"v\":\"cache\"},"
                + "{\"name\":\"央视频道\",\"v\":\"fresh\"}]", merged.getJSONArray("channels").toString());
    }

    @Test
    public void emptyOrTruncatedCacheIsNotRead() throws Exception {
        File file = new File(App.instance.getFilesDir(), "channel_list_cache.json");
        ChannelListCache.writeCache("{\"channels\":[]}");
        // A zero-length file and, below, a truncated JSON text both read back as null.
        Files.write(file.toPath(), new byte[0]);
        assertNull(ChannelListCache.readCache());

        Files.write(file.toPath(), "{\"channels\":[{\"name\":\"a\",\"chan".getBytes(StandardCharsets.UTF_8));
        assertNull(ChannelListCache.readCache());
    }
}
