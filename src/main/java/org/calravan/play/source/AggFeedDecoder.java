/*
 * Pulls a map from channel name to stream URLs out of a remote gzip JSON feed, keeps it in a JSON
 * file under the app's files directory, and adds up to ten URLs per channel to the
 * SourcePoolManager pool, tagged as AggFeed. refreshAndInject is the entry point. It reads the
 * cached map and its timestamp, then decides whether fetchFeed must run, using the cache age, the
 * RemoteFeedFlag value and a pending deadline persisted in Hawk. A non-empty fetch result goes to
 * writeCache before injection. fetchFeed keeps only titles whose normalized name is in the lazily
 * built roster set or accepted by ChannelRoster.isLocalChannel, and it decodes every URL with
 * FeedCodec.decrypt and filters it through sanitizeUrl.
 */
package org.calravan.play.source;

import android.content.Context;

import androidx.base.RemoteFeedFlag;
import androidx.base.SystemChecks;

import com.orhanobut.hawk.Hawk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.calravan.play.source.miguofficial.MiguConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聚合流解码器：解码出聚合流地址，拉取后 GZIP 解压，解析
 * JSON{ data: [{ title, urls: [enc…] }, …] }；每个 title 经
 * SourcePoolManager.normalizeChannelName() 规范化后匹配频道，每个 enc 解码后注入
 * SourcePoolManager 候选池。结果缓存在 files 目录下。
 */
public final class AggFeedDecoder {

    private static final String MARKER = "STAGE10_AGGFEED";
    private static final String CACHE_FILE = "agg_feed_cache.json";
    /** 磁盘缓存基础 TTL 18h + 0~12h 抖动。 */
    private static final long CACHE_BASE_MS = 18L * 60 * 60 * 1000;
    /**
     * The jitter is drawn again on every refresh: a random value of 0.5 gives 18h + 6h = 24h, so
     * the effective TTL ranges from 18h up to almost 30h.
     */
    private static final long CACHE_JITTER_MS = 12L * 60 * 60 * 1000;
    /**
     * Applied at injection time; fetchFeed keeps its own literal cap of 10 URLs per feed item, but
     * merged duplicate titles can exceed it.
     */
    private static final int MAX_PER_CHANNEL = 10;
    /**
     * Measured from lastInjectMs, which lives only as long as this process.
     */
    private static final long SESSION_GATE_MS = 30L * 60 * 1000;
    private static final String UA = "okhttp/3.12.5";

    private static final AggFeedDecoder INSTANCE = new AggFeedDecoder();

    public static AggFeedDecoder getInstance() {
        return INSTANCE;
    }

    /** 剥去 token 末尾的一个 `$` 及可选的一个字母后缀；中段 `$` 保留。 */
    private static final Pattern TAIL = Pattern.compile("\\$[A-Za-z]?$");

    public static String sanitizeUrl(String in) {
        if (in == null) return null;
        String s = in.trim();
        // 去掉 `sys_` 前缀。
        if (s.startsWith("sys_")) s = s.substring(4);
        // 剥掉末尾的 `$X`，X 来自 [A-Za-z]。
        s = TAIL.matcher(s).replaceAll("");
        // 在首个控制字符或空格处截断。
        int cut = s.length();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 0x20 || ch == ' ') { cut = i; break; }
        }
        s = s.substring(0, cut);
        if (!(s.startsWith("http://") || s.startsWith("https://"))) return null;
        // 过短的不算有效 URL。
        if (s.length() <= 15) return null;
        return s;
    }

    /**
     * Built once, under the instance lock in fetchFeed; if ChannelRoster throws partway through,
     * the partial set is kept for the rest of the process.
     */
    private Set<String> rosterNorms;
    /**
     * Stays 0 until a batch has actually been injected, so a call that found nothing to inject
     * does not start the 30-minute gate.
     */
    private volatile long lastInjectMs = 0;

    /** 必要时读缓存→必要时拉网络→解码注入。 */
    public synchronized void refreshAndInject(Context ctx) {
        if (ctx == null) return;
        // 开关关闭时不注入。
        if (!SystemChecks.isNetworkConnected(ctx)) return;
        // 短轮询等待 RemoteFeedFlag.flag 就位（上限约 4s）。
        for (int i = 0; i < 20 && RemoteFeedFlag.flag == null; i++) {
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
        }
        long now = System.currentTimeMillis();
        // 会话内注入频率上限：30 分钟。
        if (lastInjectMs > 0 && now - lastInjectMs < SESSION_GATE_MS) return;
        try {
            Map<String, List<String>> batch = readCachedChannels(ctx);
            long cacheTs = readCacheTimestamp(ctx);
            // 本次生效 TTL（基础 + 随机抖动）。
            long effTtl = CACHE_BASE_MS + (long) (Math.random() * CACHE_JITTER_MS);
            // A missing or unreadable timestamp reads as 0, so now - cacheTs is huge and the cache
            // counts as stale.
            boolean cacheAlive = batch != null && !batch.isEmpty() && (now - cacheTs) < effTtl;
            String flag = RemoteFeedFlag.flag;
            boolean needFetch;
            if (flag == null) {
                // 无 flag 时按缓存 TTL 决定是否拉取。
                needFetch = !cacheAlive;
            } else {
                // Flag value recorded at the last successful fetch.
                String lastSucc = Hawk.get("agg_feed_flag", null);
                if (flag.equals(lastSucc)) {
                    // flag 未变化：只在没有缓存时才拉网络。
                    needFetch = batch == null || batch.isEmpty();
                } else {
                    // flag 变化时不立即拉取，而是随机等待 [0, 8h]，到期后才拉；
                    // 等待状态持久化，跨会话保留。没有缓存时立即拉取。
                    String pendingFlag = Hawk.get("agg_pending_flag", null);
                    long deadline = Hawk.get("agg_pending_deadline", 0L);
                    // A new deadline is drawn only when the flag differs from the stored pending
                    // one, so repeated calls keep the same deadline. E.g. a factor of 0.25 puts it
                    // 2h ahead, and calls before then keep injecting the cached batch.
                    if (!flag.equals(pendingFlag)) {
                        long maxWaitMs = (long) (8.0 * 3600.0 * 1000.0);
                        deadline = now + (long) (Math.random() * maxWaitMs);
                        Hawk.put("agg_pending_flag", flag);
                        Hawk.put("agg_pending_deadline", deadline);
                    }
                    // An empty or missing cache overrides the wait.
                    if (now >= deadline || batch == null || batch.isEmpty()) {
                        needFetch = true;
                    } else {
                        needFetch = false;
                    }
                }
            }
            if (needFetch) {
                // Null means the fetch failed; an empty map means no title matched. Both leave
                // batch as the cached map.
                Map<String, List<String>> fresh = fetchFeed();
                if (fresh != null && !fresh.isEmpty()) {
                    // Stamped with the time this call started, not the time the fetch finished.
                    writeCache(ctx, fresh, now);
                    // 只在 flag 非空时才记录成功。
                    if (flag != null) {
                        Hawk.put("agg_feed_flag", flag);
                        Hawk.delete("agg_pending_flag");
                        Hawk.delete("agg_pending_deadline");
                    }
                    // When the fetch fails, the cached batch is injected even if it is past its
                    // TTL.
                    batch = fresh;
                } else if (batch != null && !batch.isEmpty()) {
                    // 远程拉取失败但有磁盘缓存，继续用旧缓存。
                }
            }
            // Returns without updating lastInjectMs, so the next call tries again.
            if (batch == null || batch.isEmpty()) return;
            // 每个频道最多注入 MAX_PER_CHANNEL 条。
            for (Map.Entry<String, List<String>> e : batch.entrySet()) {
                int n = 0;
                for (String u : e.getValue()) {
                    SourcePoolManager.getInstance().addSource(e.getKey(), u, true);
                    // 给候选打 AggFeed 来源标签。
                    SourcePoolManager.getInstance().recordOrigin(u, "AggFeed");
                    // Counts URLs handed to addSource, whether or not the pool keeps them.
                    if (++n >= MAX_PER_CHANNEL) break;
                }
            }
            // Reached only after every channel has been injected without throwing.
            lastInjectMs = now;
        } catch (Throwable ignored) {
            // 解码/网络/注入链任何崩溃都不得影响播放
        }
    }

    /** 解码地址→拉取→GZIP 解压→JSON 解析→title 匹配→URL 解码。 */
    public final Map<String, List<String>> fetchFeed() {
        // The feed address comes from FeedCodec.combineAndMask applied to two constants and read
        // as UTF-8; a failure leaves it null.
        String url = null;
        try {
            url = new String(FeedCodec.combineAndMask("MSQ/Mn9TWBoXdHp8aCpZU0dHuLO8tqU=", "0JKHjrX+/O7o19XH0Yo9Pj0pEUBECh4="), "UTF-8");
        } catch (Throwable ignored) {
        }
        if (url == null) return null;

        // 懒构造一次 ChannelRoster 全部条目的规范名集合。
        Set<String> roster;
        // Same monitor as refreshAndInject, so a direct call waits while a refresh is running.
        synchronized (this) {
            roster = rosterNorms;
            if (roster == null) {
                roster = new HashSet<>();
                try {
                    for (ChannelRoster.Group g : ChannelRoster.buildGroups()) {
                        for (ChannelRoster.Entry en : g.entries) roster.add(en.getKey());
                    }
                } catch (Throwable ignored) {}
                rosterNorms = roster;
            }
        }

        Map<String, List<String>> out = new LinkedHashMap<>();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", UA);

            // The body must be gzip; a plain body or an HTTP error status throws, and the method
            // returns null.
            GZIPInputStream gz = new GZIPInputStream(conn.getInputStream());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int rd;
            while ((rd = gz.read(buf)) > 0) bo.write(buf, 0, rd);
            gz.close();

            JSONObject json = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
            JSONArray titles = json.optJSONArray("data");
            // A response without "data" yields an empty map, not null.
            if (titles == null) return out;

            for (int i = 0; i < titles.length(); i++) {
                JSONObject item = titles.optJSONObject(i);
                if (item == null) continue;
                String title = item.optString("title", "");
                if (title.isEmpty()) continue;
                // 跳过 SourcePoolManager.isOverseaChannelName 判定需排除的标题。
                if (SourcePoolManager.isOverseaChannelName(title)) continue;
                // The normalized name becomes the key in both the result and the cache, so two
                // titles that normalize alike share one list.
                String match = SourcePoolManager.normalizeChannelName(title);
                if (match.isEmpty()) continue;
                // 规范名须在 ChannelRoster 名单内或被 ChannelRoster.isLocalChannel 认可。
                if (!roster.contains(match) && !ChannelRoster.isLocalChannel(match)) continue;

                JSONArray encs = item.optJSONArray("urls");
                if (encs == null) continue;
                List<String> urls = new ArrayList<>();
                // Only URLs that survive decoding and filtering count toward the 10.
                for (int k = 0; k < encs.length() && urls.size() < 10; k++) {
                    String u = sanitizeUrl(FeedCodec.decrypt(encs.optString(k, "")));
                    if (u != null) {
                        // 排除咪咕官方与央视频的地址。
                        String ul = u.toLowerCase();
                        boolean excluded = MiguConfig.isMiguDomain(ul)
                                || ul.contains("yangshipin") || ul.contains("ysp.cctv");
                        if (excluded) u = null;
                    }
                    if (u != null) urls.add(u);
                }
                if (urls.isEmpty()) continue;
                List<String> prev = out.get(match);
                if (prev == null) {
                    out.put(match, urls);
                } else {
                    // Merges without duplicates, keeping first-seen order.
                    for (String u : urls) if (!prev.contains(u)) prev.add(u);
                }
            }
        } catch (Throwable t) {
            // 静默
            // Any error, even midway through parsing, discards entries already collected.
            return null;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * Writes {"ts": time, "ch": {name: [urls]}}, the layout that readCachedChannels and
     * readCacheTimestamp parse.
     */
    public final void writeCache(Context ctx, Map<String, List<String>> m, long ts) {
        try {
            JSONObject body = new JSONObject();
            for (Map.Entry<String, List<String>> e : m.entrySet()) {
                body.put(e.getKey(), new JSONArray(e.getValue()));
            }
            JSONObject root = new JSONObject();
            root.put("ts", ts);
            root.put("ch", body);
            File f = new File(ctx.getFilesDir(), CACHE_FILE);
            // The file is overwritten in place. On failure the stream is closed, the error is
            // swallowed and whatever was written stays.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(root.toString().getBytes("UTF-8"));
                fos.flush();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null when the file is missing, unreadable or has no "ch" object. Empty strings and
     * channels left with no URLs are dropped, so the map can be empty.
     */
    public final Map<String, List<String>> readCachedChannels(Context ctx) {
        File f = new File(ctx.getFilesDir(), CACHE_FILE);
        if (!f.exists()) return null;
        try {
            int len = (int) f.length();
            byte[] bytes = new byte[len];
            InputStream in = new FileInputStream(f);
            int off = 0;
            while (off < len) {
                int rd = in.read(bytes, off, len - off);
                // Stops at end of stream; any unread tail of the buffer stays zero bytes.
                if (rd <= 0) break;
                off += rd;
            }
            in.close();
            JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
            JSONObject channels = root.optJSONObject("ch");
            if (channels == null) return null;
            Map<String, List<String>> m = new LinkedHashMap<>();
            for (Iterator<String> it = channels.keys(); it.hasNext(); ) {
                String norm = it.next();
                JSONArray arr = channels.optJSONArray(norm);
                if (arr == null) continue;
                List<String> urls = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    String u = arr.optString(i, "");
                    if (!u.isEmpty()) urls.add(u);
                }
                if (!urls.isEmpty()) m.put(norm, urls);
            }
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Rereads and reparses the whole file on its own instead of sharing the read in
     * readCachedChannels; returns 0 on any failure.
     */
    public final long readCacheTimestamp(Context ctx) {
        File f = new File(ctx.getFilesDir(), CACHE_FILE);
        if (!f.exists()) return 0;
        try {
            int len = (int) f.length();
            byte[] bytes = new byte[len];
            InputStream in = new FileInputStream(f);
            int off = 0;
            while (off < len) {
                int rd = in.read(bytes, off, len - off);
                if (rd <= 0) break;
                off += rd;
            }
            in.close();
            JSONObject root = new JSONObject(new String(bytes, "UTF-8"));
            return root.optLong("ts", 0);
        } catch (Throwable t) {
            return 0;
        }
    }
}
