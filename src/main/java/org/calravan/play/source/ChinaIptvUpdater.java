/*
 * Downloads channel lists for one province and operator, rebuilds them into the JSON shape
 * ChinaIptvDecoder reads, and stores them encrypted as the live file. triggerUpdate starts a
 * background thread that runs updateLiveSources. That method checks connectivity and a 30-day
 * timestamp window (skippable in dev-verify mode), then maps the identity through PROV and OPER
 * into URL path segments under apiBase. It fetches the unicast and multicast text lists through
 * ListFetcher and parses them with parseChannelList. It writes the encrypted data first and the
 * timestamp second. Every failure ends the run silently.
 */
package org.calravan.play.source;

import android.content.Context;
import android.util.Log;

import androidx.base.ListFetcher;
import androidx.base.SystemChecks;

/**
 * 中国 IPTV 直播源云端更新(一次性异步触发)。
 *
 * <p>按当前用户省份+运营商拉取单播/组播 txt 直播列表,解析为频道 map,合成 ChinaIptvDecoder
 * 读取的 JSON 结构,经 SourceVault 加密写入 files/chinaiptv_live.enc。
 * ChinaIptvDecoder 加载优先级:运行时下载版 > APK 内置版。
 *
 * <p>TTL 30 天内不重复拉取(dev-test 文件中的 chinaiptv_upd_force 可绕过)。
 */
public final class ChinaIptvUpdater {

    /**
     * Same tag as ChinaIptvDecoder, so both classes' diagnostics appear together.
     */
    private static final String DTAG = "CHINAIPTV_VERIFY";

    private static final String MARKER = "STAGE12_CHINAIPTV_UPD";

    /** HTTP 请求 User-Agent。 */
    private static final String UA = "okhttp/3.12.5";

    /** live.enc 文件名(files/ 根下)。 */
    public static final String LIVE = "chinaiptv_live.enc";

    /** 上次成功更新时间戳文件名。 */
    private static final String TS = "chinaiptv_upd_ts";

    /** APP 侧 TTL:30 天。 */
    private static final long TTL_MS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Single shared instance; triggered lives on it.
     */
    private static final ChinaIptvUpdater INSTANCE = new ChinaIptvUpdater();
    public static ChinaIptvUpdater getInstance() { return INSTANCE; }

    /**
     * Never cleared, so after the first trigger no further update runs in this process, even if
     * that run failed.
     */
    private volatile boolean triggered = false;

    /**
     * 异步触发一次直播源更新。
     * 不阻塞调用方;整体 try/catch(Throwable) 不抛;失败静默忽略。
     */
    public void triggerUpdate(final Context ctx) {
        if (ctx == null || triggered) return;
        triggered = true;
        // Runs on a named background thread, and the caller returns immediately.
        new Thread(new Runnable() { public void run() { updateLiveSources(ChinaIptvUpdater.this, ctx); } }, "chinaiptv-upd").start();
    }

    public static void updateLiveSources(ChinaIptvUpdater owner, Context ctx) {
        try {
            // Without a network the method returns before the timestamp is touched, so nothing
            // counts as updated.
            if (!SystemChecks.isNetworkConnected(ctx)) return;

            // dev-test 门控(chinaiptv_verify 开启日志;chinaiptv_upd_force 可绕 TTL 强制立即更新)
            String devTest = readDevTestText(ctx);
            boolean devVerify = devTest != null && devTest.contains("chinaiptv_verify");
            long now = System.currentTimeMillis();
            long lastAt = owner.readLastUpdateTime(ctx);
            boolean force = false;
            if (devVerify) {
                String tf = readDevTestText(ctx);
                force = tf != null && tf.contains("chinaiptv_upd_force");
            }
            // TTL_MS is 30 days, which is 2,592,000,000 ms. For example, a timestamp 10 days old
            // (864,000,000 ms) is skipped. A lastAt of 0, meaning the timestamp file is missing or
            // unreadable, always proceeds.
            if (!force && lastAt > 0 && (now - lastAt) < TTL_MS) {
                // Integer division truncates the age to whole days.
                if (devVerify) Log.w(DTAG, "update skip ttl_fresh ageDays=" + ((now - lastAt) / (24*60*60*1000L)));
                return;
            }

            String prov = NetworkLocaleDetector.getInstance().getProvince();
            prov = prov == null ? "" : prov.trim();
            String op = NetworkLocaleDetector.getInstance().getOperator();
            op = op == null ? "" : op.trim();
            // dev-only 身份覆写(与 ChinaIptvDecoder.force 同一文件语义)
            if (devVerify) {
                String tf = readDevTestText(ctx);
                String forced = null;
                if (tf != null) {
                    int idx = tf.indexOf("chinaiptv_force=");
                    if (idx >= 0) {
                        // Same parsing as ChinaIptvDecoder.readDevTestValue: the value runs from
                        // after the key to the first whitespace.
                        int s = idx + "chinaiptv_force=".length(), e = s;
                        while (e < tf.length() && !Character.isWhitespace(tf.charAt(e))) e++;
                        if (e > s) forced = tf.substring(s, e);
                    }
                }
                // As in the decoder, the colon must come after at least one character, and the
                // operator part may be empty.
                if (forced != null && forced.indexOf(':') > 0) {
                    prov = forced.substring(0, forced.indexOf(':'));
                    op = forced.substring(forced.indexOf(':') + 1);
                }
            }
            // Lookup is by exact name, so an empty or unknown province or operator (for example,
            // operator "") finds no path and the update stops.
            String provPath = PROV.get(prov);
            String opPath = OPER.get(op);
            if (provPath == null || opPath == null) {
                if (devVerify) Log.w(DTAG, "update skip unknown prov=" + prov + " oper=" + op);
                return;
            }

            // apiBase returns null only if building the string throws.
            String base = apiBase();
            if (base == null) return;

            // 1. 拉取 Unicast + Multicast 原始直播列表
            String uniUrl = base + "/Unicast/" + provPath + "/" + opPath + ".txt";
            String multiUrl = base + "/Multicast/" + provPath + "/" + opPath + ".txt";
            // Each URL is expanded into a mirror list and the first successful fetch is used;
            // parseChannelList turns a null or empty result into null.
            org.json.JSONObject uniMap = parseChannelList(ListFetcher.fetchFirst(ListFetcher.mirrors(uniUrl), UA, 6000, 10000));
            org.json.JSONObject multiMap = parseChannelList(ListFetcher.fetchFirst(ListFetcher.mirrors(multiUrl), UA, 6000, 10000));
            int uCh = uniMap != null ? uniMap.length() : 0;
            int mCh = multiMap != null ? multiMap.length() : 0;
            // With no data in either list nothing is written, so the timestamp stays old and the
            // next trigger tries again.
            if (uCh == 0 && mCh == 0) {
                if (devVerify) Log.w(DTAG, "update no_data prov=" + prov + " oper=" + op);
                return;
            }

            // 2. 合成 ChinaIptvDecoder 读取的 JSON 结构:
            //    root = { unicast: { groups: [ {province, operator, channels:{ch: [urls]}} ] }, multicast: { prov: { op: {ch: [urls]} } } }
            org.json.JSONObject root = new org.json.JSONObject();
            org.json.JSONArray groups = new org.json.JSONArray();
            // The unicast group is added only when channels exist; an empty groups array is still
            // written.
            if (uCh > 0) {
                org.json.JSONObject g = new org.json.JSONObject();
                g.put("operator", op);
                g.put("province", prov);
                g.put("channels", uniMap);
                groups.put(g);
            }
            org.json.JSONObject unicast = new org.json.JSONObject();
            unicast.put("groups", groups);
            root.put("unicast", unicast);
            org.json.JSONObject multicast = new org.json.JSONObject();
            if (mCh > 0) {
                org.json.JSONObject opObj = new org.json.JSONObject();
                // Multicast is nested as province, then operator, then channel map, which is the
                // path hasProvinceSource and materializeMulticast look up.
                opObj.put(op, multiMap);
                multicast.put(prov, opObj);
            }
            root.put("multicast", multicast);
            String json = root.toString();

            // 3. 经 SourceVault 加密,写入固定路径
            String enc = SourceVault.encrypt(json);
            // If encryption fails, neither file is written.
            if (enc == null) return;
            // The timestamp is written only after the data file was, so a failed write is retried.
            if (!owner.writeFile(ctx, LIVE, enc)) return;
            // The result of this write is ignored.
            owner.writeFile(ctx, TS, String.valueOf(now));

            if (devVerify) Log.w(DTAG, "update ok prov=" + prov + " oper=" + op + " uniCh=" + uCh + " multiCh=" + mCh);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 仓库 HTTPS 基地址。由 REPO 常量异或运行时恢复,明文 URL 不出现在 strings。
     */
    private static String apiBase() {
        try {
            // Works on a copy, so the static REPO array is never changed.
            byte[] k = REPO.clone();
            for (int i = 0; i < k.length; i++) {
                // Each byte is XORed with a value computed from its index, ((i*11+7)^0x3a) masked
                // to 8 bits.
                k[i] = (byte) (k[i] ^ (((i * 11 + 7) ^ 0x3a) & 0xFF));
            }
            // The callers append paths that start with "/", so the result is used as a prefix.
            return new String(k, "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    /** 解析 txt 直播列表:每行 "频道名,url",跳过空行和分组行,合成 {频道名: [src1, src2, ...]} map。 */
    public static org.json.JSONObject parseChannelList(String txt) {
        if (txt == null) return null;
        try {
            org.json.JSONObject out = new org.json.JSONObject();
            // Splits on LF or CRLF line endings.
            String[] lines = txt.split("\\r?\\n");
            for (String raw : lines) {
                if (raw == null) continue;
                String line = raw.trim();
                // Lines ending in "#genre#" are group headers and carry no URL.
                if (line.isEmpty() || line.endsWith("#genre#")) continue;
                int comma = line.indexOf(',');
                // Rejects lines with no comma or with nothing before it; everything after the
                // first comma is the URL, so commas inside the URL are kept.
                if (comma <= 0) continue;
                String name = line.substring(0, comma).trim();
                String urlPart = line.substring(comma + 1).trim();
                if (name.isEmpty() || urlPart.isEmpty()) continue;
                org.json.JSONArray arr = out.optJSONArray(name);
                if (arr == null) {
                    arr = new org.json.JSONArray();
                    out.put(name, arr);
                }
                arr.put(urlPart);
            }
            // Null when nothing parsed, which the caller counts as zero channels.
            return out.length() > 0 ? out : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String readDevTestText(Context ctx) {
        try {
            java.io.File root = ctx.getExternalCacheDir();
            if (root == null) return null;
            java.io.File f = new java.io.File(root, "zhibo_devtest.txt");
            if (!f.exists()) return null;
            // Uses the same dev-test file and the same 512-byte limit as
            // ChinaIptvDecoder.readDevTestValue.
            byte[] buf = new byte[(int) Math.min(f.length(), 512)];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            int n;
            try { n = in.read(buf); } finally { in.close(); }
            return n > 0 ? new String(buf, 0, n, "UTF-8") : null;
        } catch (Throwable ignored) { return null; }
    }

    public final long readLastUpdateTime(Context ctx) {
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), TS);
            // A missing file gives 0, and so does a parse failure below; either way the TTL check
            // lets the update run.
            if (!f.exists()) return 0;
            int sz = (int) f.length();
            byte[] buf = new byte[sz];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            try { int off = 0; while (off < sz) { int n = in.read(buf, off, sz - off); if (n <= 0) break; off += n; } } finally { in.close(); }
            // Trimming tolerates a trailing newline or spaces around the number.
            return Long.parseLong(new String(buf, "UTF-8").trim());
        } catch (Throwable ignored) { return 0; }
    }

    public final boolean writeFile(Context ctx, String name, String content) {
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), name);
            // FileOutputStream replaces any existing content, and try-with-resources closes the
            // stream even if write throws.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                out.write(content.getBytes("UTF-8"));
                out.flush();
            }
            // True only when the write, flush and close all completed without throwing.
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 明文省份中文名 → 部署路径拼音。
     */
    private static final java.util.Map<String, String> PROV = new java.util.HashMap<String, String>();

    /** 明文运营商中文名 → 部署路径拼音。 */
    private static final java.util.Map<String, String> OPER = new java.util.HashMap<String, String>();

    /**
     * Bytes from which apiBase builds the base URL; changing any byte changes every download URL.
     */
    private static final byte[] REPO = new byte[]{
            69, 65, 84, 125, 97, 109,
            92, 45, 45, 25, 1, -5,
            -100, -27, -53, -62, -37, -72,
            -102, -125, -80, -70
    };

    static {
        // Province names must match the detector's output exactly; a name with a suffix or in
        // another script finds no entry.
        String[][] pr = {
                {"安徽","anhui"}, {"北京","beijing"}, {"重庆","chongqing"},
                {"福建","fujian"}, {"甘肃","gansu"}, {"广东","guangdong"},
                {"广西","guangxi"}, {"贵州","guizhou"}, {"海南","hainan"},
                {"河北","hebei"}, {"黑龙江","heilongjiang"}, {"河南","henan"},
                {"湖北","hubei"}, {"湖南","hunan"}, {"江苏","jiangsu"},
                {"江西","jiangxi"}, {"吉林","jilin"}, {"辽宁","liaoning"},
                {"内蒙古","neimenggu"}, {"宁夏","ningxia"}, {"青海","qinghai"},
                {"陕西","shaanxi"}, {"山东","shandong"}, {"上海","shanghai"},
                {"山西","shanxi"}, {"四川","sichuan"}, {"天津","tianjin"},
                {"新疆","xinjiang"}, {"西藏","xizang"}, {"云南","yunnan"},
                {"浙江","zhejiang"}
        };
        for (String[] s : pr) PROV.put(s[0], s[1]);
        // Only these four operator names map to a path; any other operator stops the update.
        OPER.put("电信","telecom");
        OPER.put("联通","unicom");
        OPER.put("移动","mobile");
        OPER.put("广电","broadent");
    }

}
