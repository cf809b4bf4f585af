/*
 * Turns an encrypted catalog of multicast streams, keyed by province and then operator, into udpxy
 * HTTP relay URLs and adds them to the shared source pool. materialize reads the province and
 * operator from NetworkLocaleDetector and looks up the matching catalog section. It then resolves
 * a udpxy host, converts each stream with buildMulticastUrl and registers it with
 * SourcePoolManager, recording which operator each URL belongs to and which channels were added.
 * scheduleMaterialize runs this on a background thread once the operator is known. The last*
 * fields keep the outcome of the most recent run for callers to read.
 */
package org.calravan.play.source;

import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.calravan.play.base.App;
import org.json.JSONObject;

/**
 * 组播源提供器。
 *
 *   按 NetworkLocaleDetector 解析出的省份/运营商，从内嵌加密目录（multicast_catalog.enc）取出对应组播地址，
 *   经 udpxy 转成 http://host/rtp/IP:PORT 或 http://host/udp/IP:PORT，注入 SourcePoolManager，
 *   并记录 url→运营商 归属。
 *   运营商为空、目录无对应段、或拿不到 udpxy host 时不注入。
 *   udpxy host 来源：① Hawk "udpxy_host_override"；② /sdcard/zhibo_udpxy.txt 首行。
 */
public final class MulticastSourceProvider {

    public static final String MARKER = "STAGE10_MULTICAST_PROVIDER";
    /**
     * Single eagerly created instance, so the catalog cache, URL-to-operator map and status fields
     * are shared by every caller.
     */
    private static final MulticastSourceProvider INSTANCE = new MulticastSourceProvider();

    private static final String ASSET = "multicast_catalog.enc";
    private static final String DEBUG_UDPXY_FILE = "/sdcard/zhibo_udpxy.txt";
    private static final String HAWK_UDPXY = "udpxy_host_override";

    /**
     * Set once by loadCatalog and reused afterwards; a failed decrypt stores an empty object, so
     * decryption is not attempted again.
     */
    private volatile JSONObject catalog;
    /**
     * Entries are only ever added (in materialize), so URLs from earlier runs keep their operator
     * mapping after later runs.
     */
    private final ConcurrentHashMap<String, String> urlOperator = new ConcurrentHashMap<>();

    // 最近一次物化的状态
    private volatile String lastUdpxyHost = "";
    private volatile int lastMaterializedCount = 0;
    private volatile String lastStatus = "init";  // init / standby / no_udpxy / no_catalog / materialized / error
    private volatile String lastOperator = "";
    private volatile String lastProvince = "";

    // scheduleMaterialize 只调度一次。
    private volatile boolean materializeScheduled = false;

    // 本次物化成功的通道名（已规范化，与池通道名一致）。
    private final java.util.concurrent.CopyOnWriteArrayList<String> relayChannels = new java.util.concurrent.CopyOnWriteArrayList<String>();

    public static MulticastSourceProvider getInstance() { return INSTANCE; }

    /** udp:// / rtp:// 前缀，或 /rtp/ /udp/ /tsfile/live/ /pltv/ /tvod/ /gitv/ 路径 → 组播系 */
    public static boolean isMulticastUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        return u.startsWith("udp://") || u.startsWith("rtp://")
                || u.contains("/rtp/") || u.contains("/udp/")
                || u.contains("/tsfile/live/")
                || u.contains("/pltv/")
                || u.contains("/tvod/")
                || u.contains("/gitv/");
    }

    /** 去空白辅助 */
    public static String normalize(String s) { return s == null ? "" : s.trim(); }

    /** 把 rtp:// / udp:// 地址转成 udpxy 的 http 地址；任一参数为空返回 null。 */
    public static String buildMulticastUrl(String udpxyHost, String stream) {
        if (TextUtils.isEmpty(udpxyHost) || TextUtils.isEmpty(stream)) return null;
        String host = udpxyHost;
        if (!host.startsWith("http://") && !host.startsWith("https://")) host = "http://" + host;
        while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        String s = stream;
        String pfx = "/rtp/";
        if (s.toLowerCase().startsWith("rtp://")) { s = s.substring(6); }
        else if (s.toLowerCase().startsWith("udp://")) { s = s.substring(6); pfx = "/udp/"; }
        return host + pfx + s;
    }

    /** 最近一次物化成功的组播源数 */
    public int getLastMaterializedCount() { return lastMaterializedCount; }
    public String getLastOperator() { return lastOperator; }
    public String getLastProvince() { return lastProvince; }
    public String getLastUdpxyHost() { return lastUdpxyHost; }
    /** 本次物化成功的通道名，快照返回。 */
    public java.util.List<String> getRelayChannels() { return new java.util.ArrayList<String>(relayChannels); }
    public String getLastStatus() { return lastStatus; }

    /** 已物化成功(status=materialized 且计数>0) 且 归属通道名单非空。 */
    public boolean isMaterialized() {
        // All three must hold; any early return or error in materialize changes lastStatus, which
        // makes this false even though relayChannels keeps its old contents.
        return "materialized".equals(lastStatus) && lastMaterializedCount > 0 && !relayChannels.isEmpty();
    }

    public final JSONObject loadCatalog() {
        if (catalog != null) return catalog;
        try {
            String json = SourceVault.decryptAsset(App.context, ASSET);
            // A null decrypt result is parsed as "{}", so a missing asset behaves like an empty
            // catalog rather than an error.
            catalog = new JSONObject(json == null ? "{}" : json);
        } catch (Throwable t) {
            catalog = new JSONObject();
        }
        return catalog;
    }

    /**
     * 按省份/运营商目录物化组播源进池；运营商为空、目录缺段或无 udpxy host 时不注入。
     * @return 本次注入的组播源数
     */
    public int materialize() {
        try {
            String province = normalize(NetworkLocaleDetector.getInstance().getProvince());
            String operator = normalize(NetworkLocaleDetector.getInstance().getOperator());
            // Province and operator are recorded before any early return, so callers can see what
            // was detected even when nothing is added.
            lastProvince = province;
            lastOperator = operator;
            // An empty operator means detection hasn't finished; the run stops as "standby" and
            // leaves relayChannels untouched.
            if (operator.isEmpty()) {
                // 运营商未知：不物化。
                lastStatus = "standby";
                lastUdpxyHost = "";
                lastMaterializedCount = 0;
                return 0;
            }
            // The catalog is read as catalog[province][operator], an object whose keys are channel
            // names and whose values are stream addresses. An empty province looks up the key "".
            JSONObject prov = loadCatalog() == null ? null : catalog.optJSONObject(province);
            JSONObject ops = prov == null ? null : prov.optJSONObject(operator);
            if (ops == null || ops.length() == 0) {
                // 目录没有该省份/运营商段：不物化。
                lastStatus = "no_catalog";
                lastUdpxyHost = "";
                lastMaterializedCount = 0;
                return 0;
            }
            String host = resolveUdpxyHost();
            if (TextUtils.isEmpty(host)) {
                // 有目录但拿不到 udpxy host：不物化。
                lastStatus = "no_udpxy";
                lastUdpxyHost = "";
                lastMaterializedCount = 0;
                return 0;
            }
            java.util.ArrayList<String> relayNames = new java.util.ArrayList<String>();
            int added = 0;
            // Keys starting with "_", blank streams, URLs that cannot be built and names that
            // normalize to empty are skipped without counting.
            java.util.Iterator<String> it = ops.keys();
            while (it.hasNext()) {
                String name = it.next();
                if (name == null || name.startsWith("_")) continue;   // 跳过 _ 开头的元字段
                String stream = ops.optString(name, "");
                if (TextUtils.isEmpty(stream)) continue;
                String url = buildMulticastUrl(host, stream);
                if (url == null) continue;
                String channel = SourcePoolManager.normalizeChannelName(name);
                if (TextUtils.isEmpty(channel)) continue;
                SourcePoolManager.getInstance().addSource(channel, url, true);
                urlOperator.put(url, operator);   // 记录 url→运营商 归属
                relayNames.add(channel);
                added++;
            }
            // 全量替换归属通道名单：只保留本次物化成功的。
            relayChannels.clear();
            relayChannels.addAll(relayNames);
            lastStatus = "materialized";
            lastUdpxyHost = host;
            lastMaterializedCount = added;
            return added;
        } catch (Throwable t) {
            // The count, host and channel list keep their previous values; only the status shows
            // the failure.
            lastStatus = "error";
            return 0;
        }
    }

    public String getOperatorForUrl(String url) {
        // Returns null for a null URL or one not added by materialize.
        return url == null ? null : urlOperator.get(url);
    }

    /**
     * udpxy host 来源（按优先级）：
     *   1) Hawk "udpxy_host_override"
     *   2) /sdcard/zhibo_udpxy.txt 首行
     * 都没有返回空串。
     */
    public final String resolveUdpxyHost() {
        try {
            // The Hawk value takes priority; if reading it throws, the file is tried next.
            String h = com.orhanobut.hawk.Hawk.get(HAWK_UDPXY, "");
            if (!TextUtils.isEmpty(h)) return h.trim();
        } catch (Throwable ignore) { }
        java.io.BufferedReader r = null;
        try {
            File f = new File(DEBUG_UDPXY_FILE);
            // Only the first line is used; a missing, unreadable or empty-first-line file gives
            // "".
            if (f.exists() && f.canRead()) {
                r = new java.io.BufferedReader(new java.io.FileReader(f));
                String line = r.readLine();
                if (!TextUtils.isEmpty(line)) return line.trim();
            }
        } catch (Throwable ignore) { } finally {
            // The reader is closed on every path, including the early return of the first line.
            if (r != null) try { r.close(); } catch (Throwable ig) { }
        }
        return "";
    }

    /**
     * 后台等运营商解析出来再物化：每 RETRY_MS 检查一次，最多 MAX_RETRY 次；
     * 耗尽仍物化一次。只调度一次。
     */
    public void scheduleMaterialize() {
        // The flag is set before the thread starts and is never reset here, so only the first call
        // ever starts a worker.
        if (materializeScheduled) return;
        materializeScheduled = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int MAX_RETRY = 8;
                final long RETRY_MS = 2000L;
                int left = MAX_RETRY;
                // Checks the operator up to 8 times, 2000 ms apart (about 16 s). If it never
                // appears, materialize still runs once and ends as "standby". An interrupt ends
                // the thread without materializing.
                while (left > 0) {
                    try {
                        String op = normalize(NetworkLocaleDetector.getInstance().getOperator());
                        if (!op.isEmpty()) {
                            // 运营商已解析 → 立即物化
                            materialize();
                            return;
                        }
                    } catch (Throwable ignore) { }
                    try { Thread.sleep(RETRY_MS); } catch (InterruptedException ie) { return; }
                    left--;
                }
                materialize();
            }
        }, "multicast-materialize").start();
    }
}
