/*
 * Keeps a per-channel list of subscription-tier source URLs on disk across sessions, so they can
 * be added back to the pool on a later run. observe merges the pool's current sources of those
 * origins into the stored list and refreshes the last-seen time of URLs already there, then sorts,
 * prunes and rewrites the whole file. seedFromCache reads the file back and hands each still-live
 * entry to SourcePoolManager with a cache origin label. Both go through loadCache and saveCache
 * and share the expiry and health rules. Both swallow every error and log only when the developer
 * test file turns logging on.
 */
package org.calravan.play.source;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优质订阅源缓存：按频道把订阅档来源的源（origin 为 订阅源 / pubfeed* / AggFeed / InternalFeed）
 * 落盘到 {@code quality_sub_cache.json}，之后可从缓存种回源池。
 *
 * <p>TTL：<b>域名 14d / 纯 IP 2d</b>；健康登记样本足够且可达率为 0 的源会被剔除；每频道最多保留
 * {@code MAX_PER_CHANNEL} 条。</p>
 *
 * <p>开发者测试文件 {@code <ExternalCache>/zhibo_devtest.txt} 内含 {@code pubfeed_verify} 时输出调试日志。</p>
 */
public final class QualitySubscriptionCache {

    private static final String TAG = "QUALSUB";
    private static final String CACHE_FILE = "quality_sub_cache.json";

    /**
     * 14 days is 1,209,600,000 ms and 2 days is 172,800,000 ms, so an entry last seen 3 days ago
     * is dropped as an IP entry but kept as a domain entry.
     */
    private static final long DOMAIN_TTL_MS = 14L * 24 * 60 * 60 * 1000L; // 域名 14d
    private static final long IP_TTL_MS = 2L * 24 * 60 * 60 * 1000L;      // 纯 IP 2d
    /**
     * Applied on both paths: observe writes at most this many newest live entries per channel, and
     * seedFromCache injects at most this many per channel.
     */
    private static final int MAX_PER_CHANNEL = 6;
    /** 失效阈值：样本 ≥ 此且 reach=0% 即判毙。 */
    private static final int DEAD_MIN_SAMPLES = 4;

    /**
     * Eagerly created shared instance; the class has no instance fields, so all state lives in the
     * cache file.
     */
    private static final QualitySubscriptionCache INSTANCE = new QualitySubscriptionCache();
    public static QualitySubscriptionCache getInstance() { return INSTANCE; }

    /** 调试开关：开发者测试文件含 pubfeed_verify 视为调试（任一异常返回 false）。 */
    public static boolean isDevTestMode(Context ctx) {
        try {
            File dir = ctx.getExternalCacheDir();
            if (dir == null) return false;
            File f = new File(dir, "zhibo_devtest.txt");
            if (!f.exists()) return false;
            // Only the first 256 bytes are read, in a single read call, so the marker must sit
            // near the start of the file; an empty file gives a zero-length buffer, read returns 0
            // and the result is false.
            byte[] b = new byte[(int) Math.min(f.length(), 256)];
            FileInputStream in = new FileInputStream(f);
            int n;
            try { n = in.read(b); } finally { in.close(); }
            if (n <= 0) return false;
            return new String(b, 0, n, "UTF-8").contains("pubfeed_verify");
        } catch (Throwable e) {
            return false;
        }
    }

    /** 缓存条目：url + 是否域名 + 最近一次见到的时间(ms)。 */
    public static final class Entry {
        public final String url;
        public final boolean domain;
        /**
         * seen is mutable because observe refreshes it in place for URLs already cached, while url
         * and the domain flag stay as first recorded.
         */
        public long seen;
        public Entry(String url, boolean domain, long seen) { this.url = url; this.domain = domain; this.seen = seen; }
    }

    // ───────────────────────── 缓存读写 ─────────────────────────

    /** 读缓存：{channel -> List<Entry>}；不存在/解析失败返回 null。 */
    public final Map<String, List<Entry>> loadCache(Context ctx) {
        File f = new File(ctx.getFilesDir(), CACHE_FILE);
        if (!f.exists()) return null;
        try {
            // The buffer is sized from the file length, and the loop keeps reading until it is
            // full or the stream ends, since one read may return fewer bytes.
            byte[] b = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int o = 0;
            try { while (o < b.length) { int n = in.read(b, o, b.length - o); if (n <= 0) break; o += n; } }
            finally { in.close(); }
            // Expected shape is {"ts": write time, "ch": {channel: [{"u": url, "d": 1 for domain
            // else 0, "s": seen ms}]}}; a root without "ch" counts as no cache.
            JSONObject root = new JSONObject(new String(b, "UTF-8"));
            JSONObject ch = root.optJSONObject("ch");
            if (ch == null) return null;
            Map<String, List<Entry>> out = new LinkedHashMap<>();
            Iterator<String> it = ch.keys();
            while (it.hasNext()) {
                String name = it.next();
                JSONArray arr = ch.optJSONArray(name);
                if (arr == null) continue;
                List<Entry> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    if (item == null) continue;
                    // Items without a URL are skipped; a missing "d" means IP tier, and a missing
                    // "s" means seen at time 0, which is already past both TTLs.
                    String u = item.optString("u", "");
                    if (u.isEmpty()) continue;
                    list.add(new Entry(u, item.optInt("d", 0) == 1, item.optLong("s", 0L)));
                }
                // Channels with no usable item are left out, so a file whose channels are all
                // empty yields an empty map rather than null; seedFromCache treats both as an
                // empty cache.
                if (!list.isEmpty()) out.put(name, list);
            }
            return out;
        } catch (Throwable e) {
            // Any read or JSON error is reported the same way as a missing file.
            return null;
        }
    }

    /** 写缓存。 */
    public final void saveCache(Context ctx, Map<String, List<Entry>> data, long now) {
        try {
            JSONObject ch = new JSONObject();
            for (Map.Entry<String, List<Entry>> e : data.entrySet()) {
                JSONArray arr = new JSONArray();
                for (Entry en : e.getValue()) {
                    JSONObject o = new JSONObject();
                    o.put("u", en.url);
                    o.put("d", en.domain ? 1 : 0);
                    o.put("s", en.seen);
                    arr.put(o);
                }
                ch.put(e.getKey(), arr);
            }
            JSONObject root = new JSONObject();
            // The file is overwritten as a whole with data as given; ts records the time passed
            // in, and channel order follows the map's iteration order.
            root.put("ts", now);
            root.put("ch", ch);
            File f = new File(ctx.getFilesDir(), CACHE_FILE);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(root.toString().getBytes("UTF-8"));
                out.flush();
            }
        } catch (Throwable e) {
            // 静默：写失败不影响主流程
        }
    }

    /** 健康登记中样本足够且可达率为 0 的源视为失效。 */
    public static boolean isDeadSource(String url) {
        try {
            SourceHealthLedger.Health h = SourceHealthLedger.getInstance().health(url);
            // A URL with no ledger record is never dead. With 4 samples and 0 reach it is dead;
            // with 3 samples and 0 reach, or with any reach above 0, it is kept. An exception also
            // counts as alive.
            return h != null && h.samples >= DEAD_MIN_SAMPLES && h.reachRate <= 0.0;
        } catch (Throwable e) {
            return false;
        }
    }

    // ───────────────────────── seed：缓存源 → 池 ─────────────────────────

    /**
     * 把缓存中未过期、未判毙的源种回各频道。
     *
     * @param mgr            本轮会话登记册
     * @param ctx            上下文（缓存文件 + dev 探测）
     * @return               本轮注入源条数
     */
    public int seedFromCache(SourcePoolManager mgr, Context ctx) {
        // Without a context there is no file to read, so nothing is seeded.
        if (ctx == null) return 0;
        boolean dev = isDevTestMode(ctx);
        try {
            Map<String, List<Entry>> data = loadCache(ctx);
            if (data == null || data.isEmpty()) {
                if (dev) Log.w(TAG, "seed skip (empty cache)");
                return 0;
            }
            long now = System.currentTimeMillis();
            int injected = 0, domD = 0, ipD = 0, expired = 0, ledgerKilled = 0;
            for (Map.Entry<String, List<Entry>> e : data.entrySet()) {
                String ch = e.getKey();
                int added = 0;
                // Entries are tried in file order, and observe saves them newest first, so the cap
                // keeps the most recently seen live ones.
                for (Entry en : e.getValue()) {
                    long ttl = en.domain ? DOMAIN_TTL_MS : IP_TTL_MS;
                    if (now - en.seen > ttl) { expired++; continue; }           // TTL 失效
                    if (isDeadSource(en.url)) { ledgerKilled++; continue; }     // 健康登记判毙 → 不种回
                    mgr.addSource(ch, en.url, en.domain);
                    // The cache labels match none of the four origins observe collects, so if the
                    // pool reports this label back for the URL, observe does not collect it again.
                    mgr.recordOrigin(en.url, en.domain ? "订阅缓存·域" : "订阅缓存·IP");
                    injected++;
                    if (en.domain) domD++; else ipD++;
                    // added counts only injected entries, so expired or dead ones do not use up
                    // the cap; the channel stops after its sixth injection.
                    if (++added >= MAX_PER_CHANNEL) break;                    // 频道封顶
                }
            }
            if (dev) Log.w(TAG, "seeded total=" + injected
                    + " domain=" + domD + " ip=" + ipD + " expiredTTL=" + expired
                    + " deadPrunedByHealth=" + ledgerKilled + " channels=" + data.size());
            // injected is the total across all channels, not per channel.
            return injected;
        } catch (Throwable e) {
            if (dev) Log.w(TAG, "seed_error msg=" + e.getMessage());
            return 0;
        }
    }

    // ───────────────────────── observe：订阅档源 → 缓存 ─────────────────────────

    /**
     * 扫描源池，把订阅档来源的源并入缓存，裁剪后落盘。
     *
     * @param mgr            本轮登记册
     * @param ctx            上下文
     */
    public void observe(SourcePoolManager mgr, Context ctx) {
        if (ctx == null) return;
        boolean dev = isDevTestMode(ctx);
        try {
            long now = System.currentTimeMillis();
            // 载入现有缓存作为增量底（跨次累积）
            Map<String, LinkedHashMap<String, Entry>> merged = new LinkedHashMap<>();
            // Starting from the stored lists lets channels and URLs absent from this session's
            // pool survive until their own TTL or health check drops them.
            Map<String, List<Entry>> cur = loadCache(ctx);
            if (cur != null) {
                for (Map.Entry<String, List<Entry>> ce : cur.entrySet()) {
                    LinkedHashMap<String, Entry> m = new LinkedHashMap<>();
                    // Keying by URL merges duplicates within a channel: a later duplicate replaces
                    // the earlier one but keeps its first insertion position.
                    for (Entry en : ce.getValue()) m.put(en.url, en);
                    merged.put(ce.getKey(), m);
                }
            }
            int domN = 0, ipN = 0;
            java.util.Set<String> names = mgr.getChannelNames();
            for (String ch : names) {
                List<String> list = mgr.getChannelSources(ch);
                for (String url : list) {
                    String origin = mgr.getOriginOf(url);
                    // Only these four origins are collected, and pubfeed matches any origin with
                    // that prefix.
                    boolean goodKnown = origin.equals("订阅源")
                            || origin.startsWith("pubfeed")
                            || origin.equals("AggFeed")
                            || origin.equals("InternalFeed");
                    if (!goodKnown) continue;
                    boolean isDomain;
                    try {
                        String host = new URL(url).getHost();
                        // Tier comes from the host. A bracketed IPv6 host, an empty host or a
                        // dotted four-number IPv4 counts as IP. Otherwise a domain needs a dot
                        // after the first character and at least one letter, so cdn.example.org is
                        // a domain while localhost or 1.2.3 is IP; a URL that fails to parse is IP
                        // too.
                        if (host == null || host.isEmpty() || host.startsWith("[")) {
                            isDomain = false;
                        } else if (host.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                            // 纯 IPv4 字面量判 IP 档
                            isDomain = false;
                        } else {
                            isDomain = host.indexOf('.') > 0 && host.matches(".*[a-zA-Z].*");
                        }
                    } catch (Throwable e) {
                        isDomain = false;
                    }
                    LinkedHashMap<String, Entry> m = merged.get(ch);
                    if (m == null) { m = new LinkedHashMap<>(); merged.put(ch, m); }
                    Entry existing = m.get(url);
                    // A URL seen again keeps its stored tier and only gets its time refreshed; a
                    // new one is stamped with now.
                    if (existing == null) m.put(url, new Entry(url, isDomain, now));
                    else existing.seen = now; // 刷新最近见到时间
                    // Counts every subscription-tier URL seen in this pass, including ones already
                    // cached, and is used only for the debug log.
                    if (isDomain) domN++; else ipN++;
                }
            }
            // 按 seen 新到旧排序；TTL 过期或健康登记判毙的剔除，其余每频道封顶 MAX_PER_CHANNEL
            Map<String, List<Entry>> capped = new LinkedHashMap<>();
            int keptDomain = 0, keptIp = 0, pruned = 0;
            for (Map.Entry<String, LinkedHashMap<String, Entry>> ce : merged.entrySet()) {
                ArrayList<Entry> vals = new ArrayList<>(ce.getValue().values());
                // Sorts newest first. Collections.sort is stable, so entries with equal times keep
                // map order, stored ones before new ones. URLs refreshed in this pass all share
                // now, so they come first.
                Collections.sort(vals, new java.util.Comparator<Entry>() {
                    @Override public int compare(Entry a, Entry b) {
                        if (a.seen != b.seen) return a.seen < b.seen ? 1 : -1;
                        return 0;
                    }
                });
                ArrayList<Entry> kept = new ArrayList<>();
                for (Entry en : vals) {
                    long ttl = en.domain ? DOMAIN_TTL_MS : IP_TTL_MS;
                    // Expired or dead entries are skipped before they count toward the cap;
                    // entries past the sixth kept one are left out without being counted as
                    // pruned.
                    if (now - en.seen > ttl || isDeadSource(en.url)) { pruned++; continue; }
                    kept.add(en);
                    if (en.domain) keptDomain++; else keptIp++;
                    if (kept.size() >= MAX_PER_CHANNEL) break;
                }
                // Channels with nothing kept are dropped from the file entirely.
                if (!kept.isEmpty()) capped.put(ce.getKey(), kept);
            }
            // The whole file is rewritten on each pass, so the cap and pruning also apply to
            // entries loaded from earlier runs.
            saveCache(ctx, capped, now);
            if (dev) Log.w(TAG, "observed subTierDomain=" + domN + " subTierIp=" + ipN
                    + " → cachedChannels=" + capped.size() + " keptDomain=" + keptDomain
                    + " keptIp=" + keptIp + " pruned=" + pruned);
        } catch (Throwable e) {
            if (dev) Log.w(TAG, "observe_error msg=" + e.getMessage());
        }
    }
}
