/*
 * Ranks, merges and probes channel-list stream URLs. Candidate order comes from the source health
 * ledger (jitter, play and probe reach, score) and from remembered resolution tiers. rerankStreams
 * and buildCandidates apply this same order. rebuildChannelList collects URLs from the roster and
 * from the cached list, probes the top untested ones with a bounded thread pool, and writes a
 * ranked list of at most 24 sources per channel back to the cache. The static merging flag and a
 * single scheduler make sure a rebuild started by the loader and the periodic merge do not run
 * together.
 */
package org.calravan.play.source;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.base.StageLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.calravan.play.base.App;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 节目单（channel list）生成、合并、候选源排序与测速。
 */
public final class ChannelListService {

    private static final String MARKER = "STAGE10_CHANNEL_LIST";
    /** 每个频道保留的最大候选源数 */
    private static final int MAX_SOURCES_PER_CHANNEL = 24;
    /** 每个频道参与测速的最大候选源数 */
    private static final int MAX_PROBE_PER_CHANNEL = 12;
    /**
     * Six hours, used both as the first-run delay after the last saved merge and as the gap
     * between runs.
     */
    private static final long MERGE_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    /** 单次合并测速的整体等待上限 */
    private static final long MERGE_BUDGET_MS = 180000L;
    /** 单条测速读取的字节上限 */
    private static final int PROBE_BYTES = 150000;
    /** 测速线程数 */
    private static final int PROBE_THREADS = 3;
    private static final int PROBE_TIMEOUT_MS = 3500;

    /**
     * Shared between the loader thread and the scheduler thread. volatile makes a change from one
     * thread visible in the other's check.
     */
    private static volatile boolean merging;
    private static java.util.concurrent.ScheduledExecutorService mergeScheduler;
    /** 节目单版本号，每次完整节目单发布后 +1 */
    public static volatile int sListVersion = 0;

    /** 按名称合并两份节目单：以第二份的顺序为准，同名频道取第一份的版本；
     *  只在第一份中出现的频道放在最前面。 */
    public static String mergeChannelJson(String freshJson, String cacheJson) {
        // Top-level "channels" entries are matched by "name". If the first list has duplicate
        // names, the last one wins but keeps the first one's position. A parse error, or either
        // list lacking "channels", returns cacheJson unchanged.
        try {
            JSONArray fa = new JSONObject(freshJson).optJSONArray("channels");
            JSONObject cacheO = new JSONObject(cacheJson);
            JSONArray ca = cacheO.optJSONArray("channels");
            if (fa == null || ca == null) return cacheJson;
            Map<String, JSONObject> fm = new LinkedHashMap<>();
            for (int i = 0; i < fa.length(); i++) {
                JSONObject o = fa.optJSONObject(i);
                if (o != null) fm.put(o.optString("name"), o);
            }
            JSONArray outArr = new JSONArray();
            Set<String> matchedNames = new HashSet<>();
            // Example: fresh [A, B] and cache [B, C] produce [A, B from fresh, C]. The cache's
            // order is kept, and A, which only the fresh list has, goes to the front.
            for (int i = 0; i < ca.length(); i++) {
                JSONObject co = ca.optJSONObject(i); if (co == null) continue;
                String name = co.optString("name");
                JSONObject fo = fm.get(name);
                if (fo != null) { outArr.put(fo); matchedNames.add(name); } else { outArr.put(co); }
            }
            // Unmatched fresh entries keep the fresh list's own order, because fm is a
            // LinkedHashMap.
            JSONArray unmapped = new JSONArray();
            for (Map.Entry<String, JSONObject> e : fm.entrySet()) {
                if (!matchedNames.contains(e.getKey())) unmapped.put(e.getValue());
            }
            for (int i = 0; i < outArr.length(); i++) unmapped.put(outArr.get(i));
            cacheO.put("channels", unmapped);
            return cacheO.toString();
        } catch (Throwable ignore) { return cacheJson; }
    }

    public static boolean setMerging(boolean value) { merging = value; return value; }

    /**
     * Starts the periodic merge (MergeTask) once per process: every MERGE_INTERVAL_MS,
     * the first one MERGE_INTERVAL_MS after the last merge kept in prefs. A run is skipped while
     * another merge is going on.
     */
    public static synchronized void scheduleMerge() {
        // Guarded by the synchronized method, so a second call never creates another scheduler.
        if (mergeScheduler != null) return;
        long last = 0L;
        try {
            last = App.instance.getSharedPreferences("data", Context.MODE_PRIVATE).getLong("channel_list_last_merge_ms", 0L);
        } catch (Throwable ignore) { }
        // Example: the last merge was 2 h ago, so delay is 4 h. With no saved time, last is 0 and
        // the sum lies far in the past, so the result is clamped to 0 and the first merge runs at
        // once.
        long delay = Math.max(0L, last + MERGE_INTERVAL_MS - System.currentTimeMillis());
        mergeScheduler = Executors.newSingleThreadScheduledExecutor(new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "channel-list-merge");
                t.setDaemon(true);
                return t;
            }
        });
        // With a fixed delay, the next run is counted from the end of the previous one, so a long
        // probe pass pushes later runs back. The flag is set here and cleared by MergeTask's
        // finally block.
        mergeScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (merging) return;
                setMerging(true);
                new MergeTask().run();
            }
        }, delay, MERGE_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * 定时合并：刷新源池后重建节目单，结束时清除合并标志。
     */
    static final class MergeTask implements Runnable {

        @Override
        public void run() {
            try {
                // The pool is refreshed first so that buildUrlMapFromRoster inside the rebuild
                // sees the new sources.
                SourcePoolManager.getInstance().refreshNow();
                ChannelListService.rebuildChannelList();
            } catch (Throwable t) {
                Log.e("P2P-LIVE", "STAGE10_CHANNEL_LIST_MERGE_FAIL err=" + t.getMessage());
            } finally {
                ChannelListService.setMerging(false);
            }
        }
    }

    /** 加入可用、未重复且未被屏蔽的候选源 */
    public static void addCandidates(List<String> out, Set<String> seen, List<String> cand) {
        if (cand == null) return;
        for (String u : cand) {
            if (TextUtils.isEmpty(u) || !ChannelListBuilder.isUsableUrl(u)) continue;
            // The dedup key is the normalized URL, so spelling variants of one source count once.
            // The key is recorded before the cooldown check, so a URL in cooldown also blocks its
            // later duplicates.
            if (!seen.add(SourceHealthLedger.normalizeKey(u))) continue;
            if (SourceHealthLedger.getInstance().isCoolingDown(u)) continue;
            out.add(u);
        }
    }

    /** 取候选前 N 条（长度小于 N 直接全取） */
    public static void addFirstN(Set<String> out, List<String> list, int limit) {
        if (list == null) return;
        int i = 0;
        for (String u : list) {
            // The counter also counts empty entries. With limit 12, only the first 12 list
            // positions are looked at, even if some of them are empty.
            if (i++ >= limit) break;
            if (!TextUtils.isEmpty(u)) out.add(u);
        }
    }

    /** 候选排序：先按健康状态，再按 tier、实测分辨率，最后按健康分降序。 */
    public static int compareCandidates(String a, String b) {
        // A URL with jitter always sorts after one without, whatever its tier or score.
        boolean degradedA = SourceHealthLedger.getInstance().hasJitter(a);
        if (degradedA != SourceHealthLedger.getInstance().hasJitter(b)) {
            return degradedA ? 1 : -1;
        }
        int tierA = sourceTier(a);
        int tierB = sourceTier(b);
        if (tierA != tierB) {
            return Integer.compare(tierA, tierB);
        }
        int resA = SourceResolutionMemory.getResolutionTier(a);
        int resB = SourceResolutionMemory.getResolutionTier(b);
        if (resA != resB) {
            return Integer.compare(resA, resB);
        }
        // Lower tier and lower resolution tier come first, and the higher health score wins last.
        // Example: both URLs without jitter, tier 0, the same resolution, scores 0.8 and 0.3, so
        // the 0.8 URL sorts first. A URL with no record scores -1.
        return Double.compare(healthScore(b), healthScore(a));
    }

    /** 重新测速并按候选排序重建节目单缓存，同时保存源健康记录。 */
    public static void rebuildChannelList() {
        NetworkQualityGate.clearSamples();
        Map<String, List<String>> builderUrls = ChannelListBuilder.buildUrlMapFromRoster();
        String cacheJson = ChannelListCache.readCache();
        // Built from the cache's group/channel nesting, keyed by normalized channel name. URLs
        // from several cached channels with the same normalized name are appended into one list.
        Map<String, List<String>> cachedUrls = new HashMap<>();
        if (!TextUtils.isEmpty(cacheJson)) {
            try {
                JSONArray groups = new JSONObject(cacheJson).optJSONArray("channels");
                if (groups != null) {
                    for (int i = 0; i < groups.length(); i++) {
                        JSONArray channels = groups.getJSONObject(i).optJSONArray("channels");
                        if (channels == null) continue;
                        for (int j = 0; j < channels.length(); j++) {
                            JSONObject channel = channels.getJSONObject(j);
                            String name = SourcePoolManager.normalizeChannelName(channel.optString("name"));
                            if (TextUtils.isEmpty(name)) continue;
                            JSONArray urls = channel.optJSONArray("stream_urls");
                            if (urls == null) continue;
                            List<String> list = cachedUrls.get(name);
                            if (list == null) {
                                list = new ArrayList<>();
                                cachedUrls.put(name, list);
                            }
                            for (int k = 0; k < urls.length(); k++) {
                                String url = urls.optString(k);
                                if (!TextUtils.isEmpty(url)) list.add(url);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("P2P-LIVE", "STAGE10_CHANNEL_LIST_PARSE_CACHE_FAIL err=" + e.getMessage());
            }
        }
        // 收集每个频道前几条候选中尚未测过的源
        Set<String> toProbe = new LinkedHashSet<>();
        for (ChannelRoster.Group group : ChannelRoster.buildAllGroups()) {
            for (ChannelRoster.Entry entry : group.entries) {
                String name = entry.getKey();
                LinkedHashSet<String> candidates = new LinkedHashSet<>();
                // Roster URLs come before cached ones. The union is then cut to 12 again, so with
                // 12 roster URLs no cached-only URL is probed. Only URLs the ledger has not probed
                // recently are queued.
                addFirstN(candidates, builderUrls.get(name), MAX_PROBE_PER_CHANNEL);
                addFirstN(candidates, cachedUrls.get(name), MAX_PROBE_PER_CHANNEL);
                int remaining = MAX_PROBE_PER_CHANNEL;
                for (String url : candidates) {
                    if (remaining-- <= 0) break;
                    if (!SourceHealthLedger.getInstance().isRecentlyProbed(url)) {
                        toProbe.add(url);
                    }
                }
            }
        }
        // The probe runs before ranking, so the results it records in the ledger shape the sort in
        // buildCandidates below.
        probeAll(new ArrayList<>(toProbe));
        NetworkQualityGate.evaluateFhdCapability();
        Map<String, List<String>> merged = new HashMap<>();
        for (ChannelRoster.Group group : ChannelRoster.buildAllGroups()) {
            for (ChannelRoster.Entry entry : group.entries) {
                String name = entry.getKey();
                // Overseas channel names are left out of the written cache. A name that appears in
                // several groups is built only once.
                if (merged.containsKey(name) || SourcePoolManager.isOverseaChannelName(name)) continue;
                List<String> list = buildCandidates(name, builderUrls.get(name), cachedUrls.get(name));
                merged.put(name, list);
            }
        }
        // The cache is rewritten only after probing, so a rebuild that throws earlier leaves the
        // old cache in place.
        ChannelListCache.writeCache(ChannelListBuilder.buildChannelJsonFromMap(merged));
        try {
            SourceHealthLedger.getInstance().saveTo(new File(App.instance.getFilesDir(), "source_health.json"));
        } catch (Throwable ignore) { }
        try {
            App.instance.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                    .putLong("channel_list_last_merge_ms", System.currentTimeMillis()).apply();
        } catch (Throwable ignore) { }
    }

    /** 解析节目单并回调；未排序的节目单先重排。 */
    public static void deliverChannelList(String json, String label, SourceRepository.LoadCallback callback,
                                          boolean ranked, long emitMs) {
        // Lists built from the roster or from the cache arrive in stored order, so they are put
        // into candidate order before parsing.
        if (!ranked) {
            json = rerankStreams(json);
        }
        json.length();
        NetworkQualityGate.evaluateFhdCapability();
        // The label becomes part of the source URI and the display name, which makes the hybrid,
        // seed and fresh lists distinct.
        SourceLoadResult result = SourceParser.parseResult(json, SourceMode.LOCAL, "channellist://" + label,
                "channel list " + label);
        if (StageLog.isEnabled()) {
            StageLog.log("seed source=" + label + " emitMs=" + emitMs + " channels=" + result.channelCount);
        }
        // onLoaded gets the result whether or not it parsed; result.success tells which.
        callback.onLoaded(result);
    }

    /** 精选源在前，其余候选排序后追加，最多保留 MAX_SOURCES_PER_CHANNEL 条。 */
    public static List<String> buildCandidates(String name, List<String> builderUrls, List<String> cachedUrls) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<String> curated = new ArrayList<>();
        // Curated sources get first claim on the shared seen set, so a roster or cached URL that
        // duplicates one of them is dropped. Curated URLs keep their given order and are never
        // sorted.
        addCandidates(curated, seen, CuratedSources.getChannelSources(name));
        List<String> ranked = new ArrayList<>();
        addCandidates(ranked, seen, builderUrls);
        addCandidates(ranked, seen, cachedUrls);
        Collections.sort(ranked, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return ChannelListService.compareCandidates(a, b);
            }
        });
        List<String> result = new ArrayList<>(curated);
        result.addAll(ranked);
        // Example: 5 curated and 30 ranked URLs give 35 in total. The copy keeps the 5 curated
        // ones and the 19 best ranked ones, for 24.
        if (result.size() > MAX_SOURCES_PER_CHANNEL) {
            return new ArrayList<>(result.subList(0, MAX_SOURCES_PER_CHANNEL));
        }
        return result;
    }

    /** tier：播放成功或测速可达 → 0；未播放且测速可达率低 → 1；播放过但从未成功 → 2。 */
    public static int sourceTier(String url) {
        SourceHealthLedger.OriginBreakdown breakdown = SourceHealthLedger.getInstance().originBreakdown(url);
        // Play results outweigh probe results. Example: 3 plays with a play reach rate of 0 give
        // tier 2, even with a perfect probe rate. With no plays, a probe reach rate of 0.6 gives
        // tier 0 and 0.4 gives tier 1.
        if (breakdown.playSamples > 0) {
            return breakdown.playReachRate > 0.0 ? 0 : 2;
        }
        if (breakdown.probeReachRate >= 0.5) {
            return 0;
        }
        return 1;
    }

    /** 对每个频道的 stream_urls 按候选排序规则重排，失败时原样返回。 */
    public static String rerankStreams(String json) {
        if (TextUtils.isEmpty(json)) {
            return json;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONArray groups = root.optJSONArray("channels");
            if (groups == null) {
                return json;
            }
            // Shared across all channels, so a URL listed under several channels is scored once
            // per call.
            final Map<String, double[]> keyCache = new HashMap<>();
            for (int i = 0; i < groups.length(); i++) {
                JSONArray channels = groups.getJSONObject(i).optJSONArray("channels");
                if (channels == null) continue;
                for (int j = 0; j < channels.length(); j++) {
                    JSONObject channel = channels.getJSONObject(j);
                    JSONArray urls = channel.optJSONArray("stream_urls");
                    // Channels with fewer than two URLs, or fewer than two non-empty ones, are
                    // left untouched. Empty entries are dropped only from channels that are
                    // actually resorted.
                    if (urls == null || urls.length() < 2) continue;
                    List<String> list = new ArrayList<>();
                    for (int k = 0; k < urls.length(); k++) {
                        String url = urls.optString(k);
                        if (!TextUtils.isEmpty(url)) list.add(url);
                    }
                    if (list.size() < 2) continue;
                    // 每个源的排序键只计算一次
                    for (String url : list) {
                        if (!keyCache.containsKey(url)) {
                            // The four keys follow compareCandidates' order. The score is negated
                            // so that an ascending comparison puts the higher score first, which
                            // gives the same result as buildCandidates without calling the ledger
                            // during the sort.
                            keyCache.put(url, new double[]{
                                    SourceHealthLedger.getInstance().hasJitter(url) ? 1.0 : 0.0,
                                    sourceTier(url),
                                    SourceResolutionMemory.getResolutionTier(url),
                                    -healthScore(url)});
                        }
                    }
                    Collections.sort(list, new Comparator<String>() {
                        @Override
                        public int compare(String a, String b) {
                            double[] keyA = keyCache.get(a);
                            double[] keyB = keyCache.get(b);
                            for (int n = 0; n < keyA.length; n++) {
                                int cmp = Double.compare(keyA[n], keyB[n]);
                                if (cmp != 0) return cmp;
                            }
                            return 0;
                        }
                    });
                    channel.put("stream_urls", new JSONArray(list));
                }
            }
            return root.toString();
        } catch (Throwable e) {
            Log.e("P2P-LIVE", "STAGE10_CHANNEL_LIST_RERANK_FAIL err=" + e.getMessage());
            return json;
        }
    }

    /** 健康分，无记录时为 -1。 */
    public static double healthScore(String url) {
        // -1 is the value for a URL the ledger has no record of.
        SourceHealthLedger.Health health = SourceHealthLedger.getInstance().health(url);
        return health == null ? -1.0 : health.score;
    }

    /** 并发测速，最多等待 MERGE_BUDGET_MS。 */
    public static int probeAll(List<String> urls) {
        if (urls.isEmpty()) {
            return 0;
        }
        ExecutorService pool = Executors.newFixedThreadPool(PROBE_THREADS);
        // Each task counts down in every case, because both calls before it catch Throwable. The
        // await therefore returns as soon as all probes finish.
        final CountDownLatch latch = new CountDownLatch(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            final String url = urls.get(i);
            final String originId = "chlist-" + i;
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable ignore) { }
                    try {
                        // The index-based origin id is distinct only within this one call.
                        SourceSpeedProbe.getInstance().probeSource(originId, url, 0, PROBE_BYTES, PROBE_TIMEOUT_MS);
                    } catch (Throwable ignore) { }
                    latch.countDown();
                }
            });
        }
        try {
            // Waits at most 180 s in total. Probes still running when the wait ends are
            // interrupted by shutdownNow, and probes not yet started never run.
            latch.await(MERGE_BUDGET_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) { }
        pool.shutdownNow();
        // The return value is the number of URLs submitted, not the number of probes that
        // finished.
        return urls.size();
    }
}
