/*
 * Keeps a sliding window of the newest probe and playback samples for each normalized source URL,
 * plus cooldown, stall and last-probe bookkeeping, and turns them into a health score used to rank
 * and quarantine sources. Most URL-taking methods first map the URL through normalizeKey, so URLs
 * that differ only in fragment, volatile query tokens, parameter order or a timestamped .smil
 * suffix share one record. record, recordPlaybackDegrade and recordPlaybackStall feed the state.
 * health combines weighted reachability, throughput median and spread, first-byte latency and
 * recent stalls, and bestUrl, isDead and deadLevel read it. load and saveTo move only the sample
 * windows to and from a JSON file.
 */
package org.calravan.play.source;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 源健康账本：按规范化 URL 保存最近样本，计算健康分，并可持久化到文件。
 *
 *   reachRate 为原始可达比例；confReach 为按来源加权的 Wilson 下界（小样本保守）
 *   stability 用 min/max 归一化 + 0.05 floor
 *   firstByteFactor = 1500/(medianFB+1500)
 */
public final class SourceHealthLedger {

    public static final String MARKER = "STAGE10_SOURCE_HEALTH_LEDGER";
    public static final String NORMALIZE_MARKER = "STAGE10_SOURCE_KEY_NORMALIZE";

    /**
     * Each key keeps at most this many newest samples; older ones are dropped from the front on
     * every append, including appends made during load.
     */
    private static final int SAMPLE_WINDOW = 6;
    /**
     * isDead and isPlayDead both need at least this many samples in their count before calling a
     * source dead, so a couple of early failures cannot quarantine it.
     */
    private static final int MIN_SAMPLES_FOR_QUARANTINE = 4;
    /**
     * With fewer than three positive throughput readings, stability stays at the neutral 0.5
     * instead of a min/max ratio.
     */
    private static final int MIN_SAMPLES_FOR_STABILITY = 3;
    /**
     * recordPlaybackDegrade sets the cooldown to now plus three minutes, and each later degrade
     * pushes the expiry further out.
     */
    private static final long PLAYBACK_DEGRADE_COOLDOWN_MS = 3 * 60 * 1000L;
    /**
     * A stall count only counts while its latest stall is within five minutes; an older count
     * reads as zero, and the next stall restarts it at one.
     */
    private static final long JITTER_DECAY_MS = 5 * 60 * 1000L;
    /**
     * A probe younger than 30 minutes counts as recent, so the list rebuild does not probe again
     * what the prewarm just probed, while the 6-hour merge always probes afresh.
     */
    private static final long RECENT_PROBE_MS = 30 * 60 * 1000L;

    /**
     * Any origin value other than ORIGIN_PLAYBACK is treated as a probe by originBreakdown, by the
     * health weighting and by the last-probe timestamp.
     */
    public static final int ORIGIN_PROBE = 0;
    /**
     * Playback samples weigh 3 against a probe's 1 in confReach.
     */
    public static final int ORIGIN_PLAYBACK = 1;

    /**
     * Per-origin counts and reach ratios for one key's current window; a ratio is -1 when that
     * origin has no samples.
     */
    public static final class OriginBreakdown {
        public final int probeSamples;
        public final int playSamples;
        public final double probeReachRate;
        public final double playReachRate;
        public OriginBreakdown(int probeSamples, int playSamples, double probeReachRate, double playReachRate) {
            this.probeSamples = probeSamples; this.playSamples = playSamples;
            this.probeReachRate = probeReachRate; this.playReachRate = playReachRate;
        }
    }

    /**
     * recordPlaybackDegrade and load's default both store -1 for firstByteMs; health only uses
     * first-byte and throughput values above zero, and only from reachable samples.
     */
    public static final class Sample {
        public final boolean reachable;
        public final double throughputKBps;
        public final long firstByteMs;
        public final int origin;
        public Sample(boolean reachable, double throughputKBps, long firstByteMs, int origin) {
            this.reachable = reachable;
            this.throughputKBps = throughputKBps;
            this.firstByteMs = firstByteMs;
            this.origin = origin;
        }
    }

    /**
     * reachRate is unweighted over all samples while confReach uses origin weights, so the two can
     * disagree. samples is the window size, and medianFirstByteMs is 0 when no reachable sample
     * has a positive first byte.
     */
    public static final class Health {
        public final double score;
        public final double reachRate;        // raw reachable ratio
        public final double confReach;        // weighted Wilson lower bound
        public final double medianThroughput;
        public final double stability;
        public final int samples;
        public final double medianFirstByteMs;
        public Health(double score, double reachRate, double confReach,
               double medianThroughput, double stability,
               int samples, double medianFirstByteMs) {
            this.score = score;
            this.reachRate = reachRate;
            this.confReach = confReach;
            this.medianThroughput = medianThroughput;
            this.stability = stability;
            this.samples = samples;
            this.medianFirstByteMs = medianFirstByteMs;
        }
    }

    /**
     * Eagerly created instance handed out by getInstance.
     */
    private static final SourceHealthLedger INSTANCE = new SourceHealthLedger();
    public static SourceHealthLedger getInstance() { return INSTANCE; }

    /**
     * Sample windows keyed by normalized URL. Each deque is locked on itself for every read and
     * write, because record runs without the ledger lock.
     */
    private final ConcurrentHashMap<String, Deque<Sample>> samplesByUrl = new ConcurrentHashMap<>();
    /**
     * Expiry instants in epoch milliseconds; expired entries stay in the map and simply read as
     * not cooling down.
     */
    private final ConcurrentHashMap<String, Long> cooldownUntilByUrl = new ConcurrentHashMap<>();
    /**
     * Stall count per key, read together with the latest stall time in the next map by
     * jitterCount.
     */
    private final ConcurrentHashMap<String, Integer> jitterCountByUrl = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> jitterLastMsByUrl = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of the last non-playback sample per key, read by isRecentlyProbed and never
     * persisted.
     */
    private final ConcurrentHashMap<String, Long> lastProbeMsByUrl = new ConcurrentHashMap<>();

    /**
     * Query parameter names, matched case-insensitively, that normalizeKey drops so per-request
     * tokens and timestamps do not split one source into many keys.
     */
    private static final Set<String> VOLATILE_QUERY_KEYS = new HashSet<>(
        Arrays.asList("accountinfo", "guardenctype", "tm", "key", "token",
            "auth", "authinfo", "sign", "signature", "timestamp", "time", "expire",
            "expires", "t", "ts", "session", "sessionid", "usersession",
            "wssecret", "wstime", "online")
    );
    /**
     * Maps raw input to its normalized form. Entries are never removed, and no new ones are added
     * once the map holds 20000.
     */
    private static final ConcurrentHashMap<String, String> NORM_KEY_CACHE = new ConcurrentHashMap<>();

    public static String normalizeKey(String key) {
        if (key == null || key.isEmpty()) return key;
        String cached = NORM_KEY_CACHE.get(key);
        if (cached != null) return cached;
        String result = key;
        if (!key.isEmpty()) {
            try {
                String trimmed = key.trim();
                int hash = trimmed.indexOf('#');
                if (hash >= 0) trimmed = trimmed.substring(0, hash);

                int qMark = trimmed.indexOf('?');
                String base = trimmed;
                String query = null;
                if (qMark >= 0) {
                    base = trimmed.substring(0, qMark);
                    query = trimmed.substring(qMark + 1);
                }

                int schemeEnd = base.indexOf("://");
                String scheme = "";
                String path = base;
                if (schemeEnd >= 0) {
                    int pathStart = base.indexOf('/', schemeEnd + 3);
                    if (pathStart >= 0) {
                        scheme = base.substring(0, pathStart);
                        path = base.substring(pathStart);
                    } else {
                        scheme = base;
                        path = "";
                    }
                }

                // A .smil followed by eight or more digits is cut back to .smil, and then runs of
                // dots in the path collapse to a single dot.
                path = path.replaceAll("(?i)\\.smil\\.\\d{8,}", ".smil");
                path = path.replaceAll("\\.{2,}", ".");

                StringBuilder resultQuery = null;
                if (query != null && !query.isEmpty()) {
                    ArrayList<String> keep = new ArrayList<>();
                    for (String param : query.split("&")) {
                        if (param.isEmpty()) continue;
                        int eq = param.indexOf('=');
                        String name = eq >= 0 ? param.substring(0, eq) : param;
                        if (!VOLATILE_QUERY_KEYS.contains(name.toLowerCase()))
                            keep.add(param);
                    }
                    // Sorting makes parameter order irrelevant, so b=2&a=1 and a=1&b=2 give the
                    // same key.
                    Collections.sort(keep);
                    if (!keep.isEmpty()) {
                        resultQuery = new StringBuilder();
                        for (int i = 0; i < keep.size(); i++) {
                            if (i > 0) resultQuery.append('&');
                            resultQuery.append(keep.get(i));
                        }
                    }
                }

                StringBuilder out = new StringBuilder(scheme);
                out.append(path);
                if (resultQuery != null) {
                    out.append('?').append(resultQuery.toString());
                }
                result = out.toString();
                // For input ?token=x the base is empty and every parameter is dropped, so the
                // result would be empty; the raw key is kept instead.
                if (result.isEmpty()) result = key;
            } catch (Throwable ignored) { result = key; }
        }
        // 限 cache 上限，避免无限增长
        if (NORM_KEY_CACHE.size() < 20000) NORM_KEY_CACHE.put(key, result);
        return result;
    }

    /**
     * Merges the file into the current state rather than replacing it. Loaded rows are appended
     * after any samples already held and trimmed to the window, and raw keys that normalize alike
     * merge. Lines are concatenated without separators. A missing file is a no-op, and any error
     * is swallowed, leaving whatever was merged before it.
     */
    public synchronized void load(File file) {
        try {
            if (!file.exists()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            } finally {
                br.close();
            }
            JSONObject root = new JSONObject(sb.toString());
            Iterator<String> it = root.keys();
            while (it.hasNext()) {
                String rawKey = it.next();
                JSONArray arr = root.optJSONArray(rawKey);
                if (arr == null) continue;
                String key = normalizeKey(rawKey);
                Deque<Sample> deque = samplesByUrl.get(key);
                if (deque == null) {
                    deque = new ArrayDeque<Sample>();
                    Deque<Sample> prev = samplesByUrl.putIfAbsent(key, deque);
                    deque = prev != null ? prev : deque;
                }
                synchronized (deque) {
                    for (int i = 0; i < arr.length(); i++) {
                        // Non-array rows are skipped. Missing fields default to unreachable, 0
                        // throughput, -1 first byte and probe origin.
                        JSONArray row = arr.optJSONArray(i);
                        if (row == null) continue;
                        deque.addLast(new Sample(
                                row.optBoolean(0),
                                row.optDouble(1, 0.0),
                                row.optLong(2, -1L),
                                row.optInt(3, 0)));
                        while (deque.size() > SAMPLE_WINDOW) deque.removeFirst();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes each non-empty window as its key mapped to rows of [reachable, throughput,
     * firstByteMs, origin], the layout load reads back. Cooldowns, stall counts and probe times
     * are not written, the file is overwritten, and errors are swallowed.
     */
    public synchronized void saveTo(File file) {
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<String, Deque<Sample>> e : samplesByUrl.entrySet()) {
                Deque<Sample> deque = e.getValue();
                JSONArray arr = new JSONArray();
                synchronized (deque) {
                    for (Sample s : deque) {
                        JSONArray row = new JSONArray();
                        row.put(s.reachable);
                        row.put(s.throughputKBps);
                        row.put(s.firstByteMs);
                        row.put(s.origin);
                        arr.put(row);
                    }
                }
                if (arr.length() > 0) root.put(e.getKey(), arr);
            }
            FileWriter fw = new FileWriter(file);
            try { fw.write(root.toString()); } finally { fw.close(); }
        } catch (Throwable ignored) {
        }
    }

    public void record(String url, boolean reachable, double throughputKBps, long firstByteMs, int origin) {
        if (url == null || url.isEmpty()) return;
        String key = normalizeKey(url);
        Deque<Sample> deque = samplesByUrl.get(key);
        if (deque == null) {
            Deque<Sample> fresh = new ArrayDeque<>();
            // putIfAbsent makes two first records racing on the same key append to one shared
            // deque.
            Deque<Sample> prev = samplesByUrl.putIfAbsent(key, fresh);
            deque = prev != null ? prev : fresh;
        }
        synchronized (deque) {
            deque.addLast(new Sample(reachable, throughputKBps, firstByteMs, origin));
            while (deque.size() > SAMPLE_WINDOW) deque.removeFirst();
        }
        // Only non-playback samples refresh the probe time, so playback results never make
        // isRecentlyProbed true.
        if (origin != ORIGIN_PLAYBACK) lastProbeMsByUrl.put(key, System.currentTimeMillis());
    }

    /** True when a probe of this source was recorded within RECENT_PROBE_MS. */
    public boolean isRecentlyProbed(String url) {
        if (url == null || url.isEmpty()) return false;
        Long last = lastProbeMsByUrl.get(normalizeKey(url));
        return last != null && System.currentTimeMillis() - last < RECENT_PROBE_MS;
    }

    /**
     * Adds a failed playback sample and also starts the cooldown, so isCoolingDown is true for
     * three minutes whatever health reports.
     */
    public void recordPlaybackDegrade(String url) {
        if (url == null || url.isEmpty()) return;
        record(url, false, 0.0, -1L, ORIGIN_PLAYBACK);
        cooldownUntilByUrl.put(normalizeKey(url),
                System.currentTimeMillis() + PLAYBACK_DEGRADE_COOLDOWN_MS);
    }

    /**
     * Resets the count to 0 when the previous stall is more than five minutes old, then increments
     * it, so a stall after a long quiet gap gives a count of 1. The method lock keeps concurrent
     * stalls from losing increments.
     */
    public synchronized void recordPlaybackStall(String url) {
        if (url == null || url.isEmpty()) return;
        String key = normalizeKey(url);
        long now = System.currentTimeMillis();
        Long lastMs = jitterLastMsByUrl.get(key);
        if (lastMs != null && (now - lastMs) > JITTER_DECAY_MS) {
            jitterCountByUrl.put(key, 0);
        }
        Integer prev = jitterCountByUrl.get(key);
        int next = (prev == null ? 0 : prev) + 1;
        jitterCountByUrl.put(key, next);
        jitterLastMsByUrl.put(key, now);
    }

    public boolean isCoolingDown(String url) {
        if (url == null || url.isEmpty()) return false;
        Long until = cooldownUntilByUrl.get(normalizeKey(url));
        return until != null && System.currentTimeMillis() < until;
    }

    /**
     * Needs at least four samples in the window with none reachable, counting both origins.
     */
    public boolean isDead(String url) {
        Health h = health(url);
        return h != null && h.samples >= MIN_SAMPLES_FOR_QUARANTINE && h.reachRate <= 0.0;
    }

    /**
     * Uses playback samples only: four or more with no success, whatever the probes say. A -1 rate
     * cannot trigger this, because the count check fails first.
     */
    public boolean isPlayDead(String url) {
        OriginBreakdown bd = originBreakdown(url);
        return bd.playSamples >= MIN_SAMPLES_FOR_QUARANTINE && bd.playReachRate <= 0.0;
    }

    /**
     * Playback-dead (2) takes precedence over dead overall (1); 0 otherwise.
     */
    public int deadLevel(String url) {
        if (isPlayDead(url)) return 2;
        if (isDead(url)) return 1;
        return 0;
    }

    /**
     * Takes an already normalized key, unlike the URL-taking methods; health and hasJitter pass
     * normalizeKey output. A stale count reads as 0 without being cleared.
     */
    public final int jitterCount(String key) {
        Integer c = jitterCountByUrl.get(key);
        if (c == null || c <= 0) return 0;
        Long lastMs = jitterLastMsByUrl.get(key);
        if (lastMs != null && (System.currentTimeMillis() - lastMs) > JITTER_DECAY_MS) {
            // 超过衰减时间视为无抖动
            return 0;
        }
        return c;
    }

    /**
     * Null, empty or unknown URLs give zero counts and -1 rates.
     */
    public OriginBreakdown originBreakdown(String url) {
        if (url == null || url.isEmpty()) return new OriginBreakdown(0, 0, -1, -1);
        String key = normalizeKey(url);
        Deque<Sample> deque = samplesByUrl.get(key);
        if (deque == null) return new OriginBreakdown(0, 0, -1, -1);
        synchronized (deque) {
            int ps = 0, pps = 0, pr = 0, ppr = 0;
            for (Sample s : deque) {
                if (s.origin == ORIGIN_PLAYBACK) {
                    pps++;
                    if (s.reachable) ppr++;
                } else {
                    ps++;
                    if (s.reachable) pr++;
                }
            }
            return new OriginBreakdown(
                ps, pps,
                ps > 0 ? (double) pr / ps : -1,
                pps > 0 ? (double) ppr / pps : -1);
        }
    }

    /**
     * Returns null for a null URL, an unknown key or an empty window; the window is copied under
     * its lock and scored outside it.
     */
    public Health health(String url) {
        if (url == null) return null;
        String key = normalizeKey(url);
        Deque<Sample> deque = samplesByUrl.get(key);
        if (deque == null) return null;
        ArrayList<Sample> snapshot;
        synchronized (deque) {
            if (deque.isEmpty()) return null;
            snapshot = new ArrayList<>(deque);
        }

        int n = snapshot.size();
        int successCount = 0;
        double weightedSuccess = 0.0;
        double totalWeight = 0.0;
        ArrayList<Double> nz = new ArrayList<>();
        ArrayList<Double> fbs = new ArrayList<>();
        for (Sample s : snapshot) {
            double w = s.origin == ORIGIN_PLAYBACK ? 3.0 : 1.0;
            totalWeight += w;
            if (s.reachable) {
                successCount++;
                weightedSuccess += w;
                if (s.throughputKBps > 0) nz.add(s.throughputKBps);
                if (s.firstByteMs > 0) fbs.add((double) s.firstByteMs);
            }
        }

        double reachRate = (double) successCount / n;

        // Wilson 下界 with origin weighting
        double z = 1.96;
        double z2 = z * z;
        double confReach = 0.0;
        // Worked example: four reachable probes give totalWeight 4, wp 1, denom 1.9604, center
        // 1.4802 and margin 0.4802, so confReach is about 0.51 despite a 100% raw rate.
        if (totalWeight > 0) {
            double wp = weightedSuccess / totalWeight;
            if (wp < 0.0) wp = 0.0; else if (wp > 1.0) wp = 1.0;
            double denom = 1.0 + z2 / totalWeight;
            double center = wp + z2 / (2.0 * totalWeight);
            double margin = z * Math.sqrt((wp * (1.0 - wp) + z2 / (4.0 * totalWeight)) / totalWeight);
            confReach = (center - margin) / denom;
            if (confReach < 0.0) confReach = 0.0;
            if (confReach > 1.0) confReach = 1.0;
        }

        // medianTp is 0 when no reachable sample has positive throughput, which makes the whole
        // score 0.
        double medianTp = median(nz);

        double stability = 0.5;
        // Example: throughputs of 200, 400 and 800 give min/max 0.25; any ratio below 0.05 is
        // raised to 0.05.
        if (nz.size() >= MIN_SAMPLES_FOR_STABILITY && n >= MIN_SAMPLES_FOR_STABILITY) {
            double min = Double.MAX_VALUE, max = 0;
            for (double v : nz) { if (v < min) min = v; if (v > max) max = v; }
            if (max > 0) stability = Math.max(0.05, min / max);
        }

        double medianFb = median(fbs);
        // A median first byte of 1500 ms halves the score, and no first-byte data leaves the
        // factor at 1.
        double fbFactor = medianFb > 0 ? 1500.0 / (medianFb + 1500.0) : 1.0;

        // 抖动惩罚：过去 5 分钟内卡顿次数（decay）
        int jc = jitterCount(key);
        // Each recent stall takes 0.15 off, floored at 0.3: two stalls give 0.7, and five or more
        // give 0.3.
        double jitterFactor = jc <= 0 ? 1.0 : Math.max(0.3, 1.0 - 0.15 * jc);

        double score = confReach * medianTp * stability * fbFactor * jitterFactor;
        return new Health(score, reachRate, confReach, medianTp, stability, n, medianFb);
    }

    public boolean hasJitter(String url) {
        if (url == null || url.isEmpty()) return false;
        return jitterCount(normalizeKey(url)) > 0;
    }

    /**
     * Picks the highest score. URLs without samples are skipped, ties keep the earlier URL, and
     * the result is null when none has data. Because bestScore starts at -1, a scored URL with
     * score 0 still wins.
     */
    public String bestUrl(List<String> urls) {
        if (urls.isEmpty()) return null;

        String best = null;
        double bestScore = -1.0;
        for (String url : urls) {
            Health h = health(url);
            if (h == null) continue;
            if (h.score > bestScore) { bestScore = h.score; best = url; }
        }
        return best;
    }

    /** 中位数；空列表返回 0 */
    public static double median(ArrayList<Double> values) {
        // Sorts a copy, so the caller's list order is untouched. Even sizes average the middle
        // pair; for example, 1, 2, 3, 10 gives 2.5.
        if (values.isEmpty()) return 0;
        ArrayList<Double> tmp = new ArrayList<>(values);
        Collections.sort(tmp);
        int len = tmp.size();
        if (len % 2 == 1) return tmp.get(len / 2);
        return (tmp.get(len / 2 - 1) + tmp.get(len / 2)) / 2.0;
    }

    public void logHealth(String tag, String url) {
        Health h = health(url);
        if (h == null) return;
        String scoreStr = String.format("%.1f", h.score);
        String confStr = String.format("%.2f", h.reachRate);
        String tpStr = String.format("%.0f", h.medianThroughput);
        String stabStr = String.format("%.2f", h.stability);
    }
}
