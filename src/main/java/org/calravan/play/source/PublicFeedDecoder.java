/*
 * Pulls channel lists from three public feeds, keeps only streams whose channel name maps onto the
 * roster and whose URL passes sanitizeStreamUrl, and adds them to the SourcePoolManager pool.
 * refreshFeeds is the entry point: it checks the network and the session gate, then calls
 * materializeFeed for each selected feed. materializeFeed reads that feed's cache file in
 * filesDir, fetches and parses with parseM3u or parseJsonEntries when the cache is expired or a
 * refresh is forced, rewrites the cache, and injects with a per-host dedup. FeedVerify supplies
 * the force and single-feed flags and receives the fetch, run and per-URL records. The instance
 * fields lastInjectMs and rosterNorms persist between rounds, and refreshFeeds is synchronized so
 * rounds do not overlap.
 */
package org.calravan.play.source;

import android.content.Context;
import android.util.Log;

import androidx.base.ChannelListReader;
import androidx.base.FeedVerify;
import androidx.base.ListFetcher;
import androidx.base.SystemChecks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calravan.play.bean.LiveChannelModel;
import org.calravan.play.source.miguofficial.MiguConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PublicFeedDecoder — 公开源旁路。
 *
 *  - 从三个公开列表（s1 / iptvorg / freetv）拉取频道与流地址，注入 SourcePoolManager。
 *  - 流地址经 sanitizeStreamUrl 清洗，不合格的丢弃；咪咕 / 央视频地址不注入。
 *  - 频道名经繁简对齐与 SourcePoolManager 归一后须命中 ChannelRoster，否则丢弃。
 *  - 每源结果落盘 filesDir，TTL 内优先读盘。
 *  - 30 分钟会话门闸（SESSION_GATE_MS），强刷时跳过门闸与 TTL。
 *  - 网络 IO 阻塞，应在后台线程调用 refreshFeeds(Context)。
 */
public final class PublicFeedDecoder {

    private static final String MARKER = "STAGE11_PUBFEED";

    /** 会话门闸：上次注入后 30 分钟内不再重复处理。 */
    private static final long SESSION_GATE_MS = 60L * 1000L * 30L;

    /** 单频道从单公开源最多注入源数。 */
    private static final int MAX_HOSTS_PER_CHANNEL = 4;

    /** 注入源的 origin 标记前缀。 */
    private static final String ORIGIN_PREFIX = "pubfeed·";

    /** 拉取公开源时使用的 UA。 */
    private static final String UA = "okhttp/3.12.5";

    /** 异或编码的端点；解码：b[i] ^ (((i*11+7) ^ 0x3a) & 0xff)。 */
    private static final byte[] EP_S1 = new byte[]{
            81, 65, 81, 119, 39, 126, 17, 10,
            22, 126, 59, -43, -63, -125, -17, -32,
            -94, -111, -121, -106, -81, -32, -19, 74,
            77, 84
    };
    private static final byte[] GH_IPTVORG = new byte[]{
            84, 88, 83, 100, 36, 107, 1, 9,
            74, 57, 63, -50, -57, -20, -10, -9,
            -2, -116, -110, -112, -10, -89, -73, 76,
            80, 65, 114, 121, 46, 31, 5, 72,
            48, 123, 50
    };
    private static final byte[] GH_FREETV = new byte[]{
            123, 90, 66, 119, 36, 80, 37, 65,
            44, 0, 27, -20, -15, -63, -6, -27,
            -7, -99, -123, -51, -87, -72, -94, 71,
            89, 73, 108, 126, 114, 83, 27, 10,
            60, 49, 43, -37, -38, -48, -52, -19,
            -19, -103, -127, -69, -1, -95, 8, 67,
            21
    };

    /** 源格式：FMT_M3U 按 M3U 解析，其余按 JSON 解析。 */
    private static final int FMT_JSON = 0;
    private static final int FMT_M3U = 1;

    /**
     * refreshFeeds walks this array in order, so feeds earlier in it are fetched and injected
     * first within a round.
     */
    private final Feed[] FEEDS;

    /** 花名册频道的归一名集合，首次使用时构建。 */
    private Set<String> rosterNorms;

    /**
     * Immutable per-feed settings; the effective TTL is drawn on each call as ttlBase plus a
     * random share of ttlJitter, and cacheFile names the file under filesDir that holds the feed's
     * last good result.
     */
    public static final class Feed {
        public final String id;
        public final byte[] ep;
        public final boolean gh;
        public final int fmt;
        public final long ttlBase;
        public final long ttlJitter;
        public final String cacheFile;

        public Feed(String id, byte[] ep, boolean gh, int fmt,
             long ttlBase, long ttlJitter, String cacheFile) {
            this.id = id;
            this.ep = ep;
            this.gh = gh;
            this.fmt = fmt;
            this.ttlBase = ttlBase;
            this.ttlJitter = ttlJitter;
            this.cacheFile = cacheFile;
        }
    }

    /**
     * With a 4-hour jitter on each feed, the effective cache lifetimes are 6 to under 10 hours for
     * s1, 10 to under 14 for iptvorg and 12 to under 16 for freetv.
     */
    public PublicFeedDecoder() {
        FEEDS = new Feed[]{
                // s1：6 小时 TTL
                new Feed("s1", EP_S1, false, FMT_JSON, 1000L * 60 * 60 * 6, 1000L * 60 * 60 * 4, "pub_feed_cache.json"),
                // iptvorg：10 小时 TTL
                new Feed("iptvorg", GH_IPTVORG, true, FMT_M3U, 1000L * 60 * 60 * 10, 1000L * 60 * 60 * 4, "pub_feed_iptvorg.json"),
                // freetv：12 小时 TTL
                new Feed("freetv", GH_FREETV, true, FMT_M3U, 1000L * 60 * 60 * 12, 1000L * 60 * 60 * 4, "pub_feed_freetv.json")
        };
    }

    /**
     * getInstance returns this one eagerly built object; the session gate and roster cache live on
     * it, so another instance would keep its own separate state.
     */
    private static final PublicFeedDecoder INSTANCE = new PublicFeedDecoder();

    public static PublicFeedDecoder getInstance() {
        return INSTANCE;
    }

    /** 上次 refreshFeeds 注入后的 wall clock 时间（用于 SESSION_GATE_MS 门闸）。 */
    private volatile long lastInjectMs = 0L;

    /**
     * 解码 byte[] 端点 → 运行期真实 URL。
     * @param b 编码字节
     */
    private static String decryptUrl(byte[] b) {
        // The key depends only on the byte position, and XOR undoes itself, so the same routine
        // both encodes and decodes. The mask keeps the key to eight bits once i*11+7 passes 255,
        // from i=23 on.
        try {
            byte[] tmp = new byte[b.length];
            for (int i = 0; i < b.length; i++) {
                int k = ((i * 11 + 7) ^ 0x3A) & 0xFF;
                tmp[i] = (byte) (b[i] ^ k);
            }
            return new String(tmp, "UTF-8");
        } catch (Throwable t) {
            // A null return makes materializeFeed record a null-endpoint failure and fall back to
            // any cached data.
            return null;
        }
    }

    /**
     * 主入口：逐源拉取、解析并注入 SourcePoolManager。
     * 非强刷时，距上次注入不足 SESSION_GATE_MS 直接返回；指定了单源 id 时只处理该源。
     */
    public synchronized void refreshFeeds(Context ctx) {
        // These early returns leave lastInjectMs untouched, so a call made while offline does not
        // start the 30-minute gate.
        if (ctx == null) return;
        if (!SystemChecks.isNetworkConnected(ctx)) return;
        // init runs before force and onlyFeed are read, so the flags reflect the state set up for
        // this round.
        FeedVerify.init(ctx);
        // The same timestamp goes to every feed and becomes lastInjectMs, so all cache files
        // written in one round carry an equal ts.
        long now = System.currentTimeMillis();
        boolean force = FeedVerify.force;
        // 强刷：跳过会话门闸，每源都跑一遍（无视 TTL 缓存）。
        if (!force && lastInjectMs > 0 && (now - lastInjectMs) < SESSION_GATE_MS) return;

        for (Feed f : FEEDS) {
            // onlyId 非空时只跑该源；空/null = 全源。
            String onlyId = FeedVerify.onlyFeed;
            if (onlyId != null && !onlyId.isEmpty() && !onlyId.equals(f.id)) continue;
            // A failure in one feed is recorded and the loop continues with the next feed.
            try {
                materializeFeed(ctx, f, now, force);
            } catch (Throwable t) {
                FeedVerify.fail(f.id, "materialize", t.getMessage());
            }
        }
        // Set even when every feed failed, so the gate also applies after a round that produced
        // nothing.
        lastInjectMs = now;
        FeedVerify.endRound();
    }

    /** 单源处理结果：[注入频道数, 注入源数]。 */
    public final int[] materializeFeed(Context ctx, Feed f, long now, boolean force) {
        // 1) 读盘缓存
        Map<String, List<String>> cached = null;
        // The cache is a JSON object with "ts" (write time in ms) and "ch" mapping each channel
        // key to a URL array, as written in step 4. Empty URLs and empty arrays are dropped, and
        // LinkedHashMap keeps the file's key order.
        try {
            File cf = new File(ctx.getFilesDir(), f.cacheFile);
            if (cf.exists()) {
                int sz = (int) cf.length();
                byte[] buf = new byte[sz];
                InputStream fis = new FileInputStream(cf);
                int off = 0;
                while (off < sz) {
                    int n = fis.read(buf, off, sz - off);
                    if (n <= 0) break;
                    off += n;
                }
                fis.close();
                // A short or corrupt file fails to parse here and is treated as no cache.
                JSONObject obj = new JSONObject(new String(buf, "UTF-8"));
                JSONObject ch = obj.optJSONObject("ch");
                if (ch != null) {
                    cached = new LinkedHashMap<>();
                    Iterator<?> keys = ch.keys();
                    while (keys.hasNext()) {
                        String k = String.valueOf(keys.next());
                        JSONArray ja = ch.optJSONArray(k);
                        if (ja == null) continue;
                        List<String> urls = new ArrayList<>();
                        for (int i = 0; i < ja.length(); i++) {
                            String u = ja.optString(i, "");
                            if (!u.isEmpty()) urls.add(u);
                        }
                        if (!urls.isEmpty()) cached.put(k, urls);
                    }
                }
            }
        } catch (Throwable ignored) {
            // 读盘失败当无缓存
            cached = null;
        }

        // 2) 检 TTL + 取缓存写入时间 ts
        long minted = 0;
        try {
            File cf = new File(ctx.getFilesDir(), f.cacheFile);
            if (cf.exists()) {
                int sz = (int) cf.length();
                byte[] buf = new byte[sz];
                InputStream fis = new FileInputStream(cf);
                int off = 0;
                while (off < sz) {
                    int n = fis.read(buf, off, sz - off);
                    if (n <= 0) break;
                    off += n;
                }
                fis.close();
                JSONObject obj = new JSONObject(new String(buf, "UTF-8"));
                // A missing or unreadable ts leaves minted at 0, so the cache age is huge and the
                // TTL check always fails.
                minted = obj.optLong("ts", 0L);
            }
        } catch (Throwable ignored) {}
        // Drawn anew on each call; for iptvorg a cache aged 11 hours may be kept on one call and
        // refetched on the next.
        long ttl = f.ttlBase + (long) (Math.random() * f.ttlJitter);
        // The cache is used only when it is non-empty, the refresh is not forced and it is younger
        // than the drawn TTL; an empty cache always triggers a fetch.
        boolean withinTtl = !force && cached != null && !cached.isEmpty()
                && (now - minted) < ttl;

        // 3) 拉取（TTL 未命中或强刷时）
        Map<String, List<String>> fresh = null;
        String src = withinTtl ? "cache_ttl" : "none";
        // rawTotal counts entries with a title and a URL list before any filtering; URLs rejected
        // by sanitizeStreamUrl have no counter.
        int rawTotal = 0, droppedOversea = 0, droppedMigu = 0, droppedRoster = 0, liveSources = 0;
        if (!withinTtl) {
            String ep = decryptUrl(f.ep);
            if (ep != null) {
                String[] mirrors;
                if (f.gh) {
                    // GitHub 公开源走镜像列表
                    mirrors = ListFetcher.mirrors(ep);
                } else {
                    String p = "https://" + ep;
                    mirrors = (p == null) ? new String[0] : new String[]{p};
                }
                // 频道花名册的归一名集合，首次使用时构建
                Set<String> roster;
                // Built once under the instance lock. If buildGroups throws, the keys collected so
                // far are still stored and the set is not rebuilt on later calls.
                synchronized (PublicFeedDecoder.this) {
                    roster = rosterNorms;
                    if (roster == null) {
                        roster = new HashSet<>();
                        try {
                            List<ChannelRoster.Group> groups = ChannelRoster.buildGroups();
                            for (ChannelRoster.Group g : groups) {
                                for (ChannelRoster.Entry e : g.entries) {
                                    roster.add(e.getKey());
                                }
                            }
                        } catch (Throwable ignored) {}
                        rosterNorms = roster;
                    }
                }
                fresh = new LinkedHashMap<>();
                try {
                    // A null result means no mirror gave a body; fresh becomes null so step 4
                    // falls back to the old cache.
                    String raw = ListFetcher.fetchFirst(mirrors, UA, 5_000, 8_000);
                    if (raw == null) {
                        FeedVerify.fail(f.id, "fetch", "all-cdn-fail");
                        fresh = null;
                    } else {
                        // Every format value other than FMT_M3U is handled as JSON.
                        List<Entry> entries = (f.fmt == FMT_M3U) ? parseM3u(raw) : parseJsonEntries(raw);
                        for (Entry e : entries) {
                            if (e == null || e.title == null || e.title.isEmpty()) continue;
                            if (e.urls == null) continue;
                            rawTotal++;
                            String normName = normalizeForFeed(e.title);
                            // Either the raw title or its bracket-stripped, simplified form
                            // matching the oversea check drops the entry.
                            if (SourcePoolManager.isOverseaChannelName(e.title)
                                    || SourcePoolManager.isOverseaChannelName(normName)) {
                                droppedOversea++;
                                continue;
                            }
                            // The key must be non-empty and must either be a roster key or be
                            // accepted by isLocalChannel; the same key is later used as the pool
                            // channel name.
                            String key = SourcePoolManager.normalizeChannelName(normName);
                            if (key.isEmpty() || !(roster.contains(key)
                                    || ChannelRoster.isLocalChannel(key))) {
                                droppedRoster++;
                                continue;
                            }
                            for (String rawUrl : e.urls) {
                                String fixed = sanitizeStreamUrl(rawUrl);
                                if (fixed == null) continue;
                                // 咪咕与央视频地址不注入
                                String fixedLower = fixed.toLowerCase();
                                // Matched on the lowercased URL so that letter case does not let
                                // these hosts through.
                                boolean isMiguOrYsp = MiguConfig.isMiguDomain(fixedLower)
                                        || fixedLower.contains("yangshipin")
                                        || fixedLower.contains("ysp.cctv");
                                if (isMiguOrYsp) { droppedMigu++; continue; }
                                // Different titles that normalize to the same key share one
                                // bucket; exact duplicate URLs are added once and counted once in
                                // liveSources.
                                List<String> bucket = fresh.get(key);
                                if (bucket == null) {
                                    bucket = new ArrayList<>();
                                    fresh.put(key, bucket);
                                }
                                if (!bucket.contains(fixed)) {
                                    bucket.add(fixed);
                                    liveSources++;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any exception discards the partially built map, so a half-parsed feed never
                    // overwrites the cache.
                    FeedVerify.fail(f.id, "fetch", t.getMessage());
                    fresh = null;
                }
                if (fresh != null) {
                    // Recorded for any successful fetch, including one where every entry was
                    // filtered out.
                    FeedVerify.run(f.id, "network", 200, rawTotal, droppedOversea, droppedMigu, droppedRoster, liveSources);
                }
            } else {
                FeedVerify.fail(f.id, "fetch", "null-endpoint");
            }
        }

        // 4) 落盘 fresh（成功时）
        if (fresh != null && !fresh.isEmpty()) {
            // Only a non-empty result is written, so an empty fetch keeps the previous file and
            // its ts.
            try {
                JSONObject obj = new JSONObject();
                for (Map.Entry<String, List<String>> e : fresh.entrySet()) {
                    obj.put(e.getKey(), new JSONArray(e.getValue()));
                }
                JSONObject root = new JSONObject();
                root.put("ts", now);
                root.put("ch", obj);
                File cf = new File(ctx.getFilesDir(), f.cacheFile);
                try (FileOutputStream fos = new FileOutputStream(cf)) {
                    fos.write(root.toString().getBytes("UTF-8"));
                    fos.flush();
                }
            } catch (Throwable ignored) {}
            src = "network";
            cached = fresh;
        } else if (!withinTtl) {
            // 拉取失败或无结果：有旧缓存则沿用
            src = cached != null && !cached.isEmpty() ? "stale_cache" : "none";
        }

        // 5) 注入 SourcePoolManager
        if (cached == null || cached.isEmpty()) {
            // Nothing to inject: a zero run is recorded under the current src and the result is
            // {0, 0}.
            FeedVerify.run(f.id, src, 0, 0, 0, 0, 0, 0);
            return new int[]{0, 0};
        }

        // 非网络来源：按缓存中的源总数登记一次运行记录
        if (!"network".equals(src)) {
            int total = 0;
            for (List<String> urls : cached.values()) {
                total += urls.size();
            }
            FeedVerify.run(f.id, src, 0, 0, 0, 0, 0, total);
        }
        int sourcesInjected = 0;
        int channelsTouched = 0;
        int dedupSkipped = 0; // host 已在池中而跳过的源数
        // For example, sources from the iptvorg feed are tagged "pubfeed·iptvorg".
        String origin = ORIGIN_PREFIX + f.id;
        for (Map.Entry<String, List<String>> e : cached.entrySet()) {
            String channelName = e.getKey();
            boolean touched = false;
            // 该台已有源的 host 集合：本源候选 host 已在池中则跳过不注入
            HashSet<String> existHosts = new HashSet<>();
            try {
                // If the lookup or cast throws, the hosts gathered so far are used, possibly none.
                ArrayList<String> existing = (ArrayList<String>) SourcePoolManager.getInstance().getChannelSources(channelName);
                for (String eu : existing) {
                    String h = null;
                    try { h = new URL(eu).getHost(); } catch (Throwable ig) {}
                    if (h != null) existHosts.add(h);
                }
            } catch (Throwable ig) {}
            int perChannel = 0;
            for (String u : e.getValue()) {
                String host = null;
                try { host = new URL(u).getHost(); } catch (Throwable ig) {}
                // add also registers hosts from this feed, so a second URL on the same host is
                // skipped. With host A already in the pool and candidates on A, B and B, the A URL
                // and the second B URL count as dedup and only the first B URL is injected. URLs
                // whose host cannot be parsed are never deduped.
                if (host != null && !existHosts.add(host)) {
                    dedupSkipped++;
                    FeedVerify.url(f.id, channelName, host, true);
                    continue;
                }
                SourcePoolManager.getInstance().addSource(channelName, u, false);
                SourcePoolManager.getInstance().recordOrigin(u, origin);
                FeedVerify.url(f.id, channelName, host, false);
                sourcesInjected++;
                perChannel++;
                touched = true;
                // Only injected sources count toward the cap, so with six new distinct hosts four
                // are injected and the last two are neither injected nor counted as dedup.
                if (perChannel >= MAX_HOSTS_PER_CHANNEL) break;
            }
            if (touched) channelsTouched++;
        }

        // 验证模式：把本源 channels/sources/dedup 写入该源统计格并打日志。
        // Per-feed stats and the log are written only when FeedVerify.enabled is set. Injection has already
        // happened either way.
        if (FeedVerify.enabled) {
            // Stats are written under the object's own lock, since the same per-feed stats object
            // is returned by FeedVerify.stats.
            try {
                FeedVerify.Stats st = FeedVerify.stats(f.id);
                synchronized (st) {
                    st.channelsTouched = channelsTouched;
                    st.sourcesInjected = sourcesInjected;
                    st.dedupSkipped = dedupSkipped;
                }
                Log.w("PUBFEED_VERIFY", "inject src=" + f.id
                        + " channels=" + channelsTouched
                        + " sources=" + sourcesInjected
                        + " dedup=" + dedupSkipped);
            } catch (Throwable ignored) {}
        }
        // The order is channels first, then sources.
        return new int[]{channelsTouched, sourcesInjected};
    }

    /** 一条解析后的记录：频道名 + 流地址列表。 */
    public static final class Entry {
        public String title;
        public List<String> urls;
    }

    /**
     * 极简 M3U 解析：取 #EXTINF 行最后一个逗号后的文字为频道名，配其后第一条非注释行作 URL。
     */
    public static List<Entry> parseM3u(String raw) {
        List<Entry> out = new ArrayList<>();
        // Splits on LF or CRLF, so files with either line ending parse the same way.
        String[] lines = raw.split("\\r?\\n");
        String pendingTitle = null;
        for (String ln : lines) {
            if (ln == null) continue;
            ln = ln.trim();
            if (ln.isEmpty()) continue;
            // The title is the text after the last comma, so an EXTINF line ending in ",News, HD"
            // yields "HD"; a trailing comma clears the pending title.
            if (ln.startsWith("#EXTINF")) {
                int c = ln.lastIndexOf(',');
                if (c >= 0 && c + 1 < ln.length()) {
                    pendingTitle = ln.substring(c + 1).trim();
                } else {
                    pendingTitle = null;
                }
                continue;
            }
            // Other directives are skipped without clearing the pending title, so a title survives
            // option lines between EXTINF and its URL.
            if (ln.charAt(0) == '#') continue;
            // URL 行；title 已有
            if (pendingTitle != null && !pendingTitle.isEmpty()) {
                Entry ent = new Entry();
                ent.title = pendingTitle;
                ent.urls = new ArrayList<>();
                ent.urls.add(ln);
                out.add(ent);
            }
            pendingTitle = null;
        }
        return out;
    }

    /**
     * JSON 频道表解析：取每个分组下频道的名称与流地址列表，缺字段的跳过；解析失败返回已得结果。
     */
    public static List<Entry> parseJsonEntries(String raw) {
        List<Entry> out = new ArrayList<>();
        try {
            // If parsing fails partway, the entries already collected are returned.
            for (LiveChannelModel.ItemLiveChannelModel item : new ChannelListReader().parse(raw).groups) {
                if (item == null || item.getChannels() == null) continue;
                for (LiveChannelModel.ItemLiveChannelModel.ChannelItem ch : item.getChannels()) {
                    // Channels without a name or a stream list are skipped, so every returned
                    // Entry has both.
                    if (ch == null || ch.getName() == null || ch.getStream_urls() == null) continue;
                    Entry ent = new Entry();
                    ent.title = ch.getName();
                    ent.urls = ch.getStream_urls();
                    out.add(ent);
                }
            }
        } catch (Throwable t) {
            // 解析失败静默
        }
        return out;
    }

    /**
     * 频道名预处理：去掉括号内的标注、合并空白；结果为空时退回原名（去首尾空白）；
     * 再把常见繁体字逐字换成简体。
     */
    private static String normalizeForFeed(String title) {
        if (title == null) return null;
        // Removes each bracketed run in ASCII or full-width parentheses, square brackets or 【】
        // brackets; opener and closer need not match in kind. "CCTV 1 [HD] (1080p)" becomes "CCTV
        // 1" after the whitespace step.
        String name = title.replaceAll("[\\(（\\[【][^\\)）\\]】]*[\\)）\\]】]", " ");
        name = name.replaceAll("\\s+", " ").trim();
        // A title made only of brackets, such as "[HD]", would become empty, so the original
        // trimmed title is used instead.
        if (name.isEmpty()) name = title.trim();
        // 繁体 → 简体（逐字对照 TRAD / SIMP）
        StringBuilder sb = null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Both 灣 entries map to 湾, so the first match from indexOf gives the right result;
            // "東方衛視" becomes "东方卫视".
            int idx = TRAD.indexOf(c);
            if (idx >= 0) {
                // The builder is created only on the first replaced character, so names with
                // nothing to replace are returned as they are.
                if (sb == null) sb = new StringBuilder(name);
                sb.setCharAt(i, SIMP.charAt(idx));
            }
        }
        return (sb != null) ? sb.toString() : name;
    }

    /** 简体对照字符 */
    private static final String SIMP = "卫视台湾频龙广贵云宁陕内东华儿体经财闻综艺剧电际农导语凤凰湾";
    /** 繁体对照字符（与 SIMP 按位对应） */
    private static final String TRAD = "衛視臺灣頻龍廣貴雲寧陝內東華兒體經財聞綜藝劇電際農導語鳳凰灣";

    /**
     * 流地址清洗：截掉首个控制字符及其后内容，要求 http(s) 开头且长度大于 15，
     * 排除 YouTube / Facebook / Twitch 与 /embed 链接；不合格返回 null。
     */
    public static String sanitizeStreamUrl(String url) {
        if (url == null) return null;
        // Trimming first means leading whitespace, tabs and newlines do not cut the URL down to
        // nothing in the loop below.
        url = url.trim();
        // 截到第一个控制字符
        int end = url.length();
        // Any code point up to 31, including tab, CR and LF, ends the URL, so "URL<tab>comment"
        // keeps only the URL.
        for (int i = 0; i < url.length(); i++) {
            if (url.charAt(i) <= 31) { end = i; break; }
        }
        String out = url.substring(0, end).trim();
        // 必须 http/https 起头 + 长度合理
        if ((!out.startsWith("http://") && !out.startsWith("https://")) || out.length() <= 15) return null;
        // 排除视频站页面与嵌入链接
        String outL = out.toLowerCase();
        // These substring checks apply to the whole lowercased URL, so a path or query containing
        // one of them rejects the URL as well.
        boolean weird = outL.contains("youtube.com") || outL.contains("youtu.be")
                || outL.contains("facebook.com") || outL.contains("twitch.tv")
                || outL.contains("/embed");
        if (weird) return null;
        return out;
    }
}
