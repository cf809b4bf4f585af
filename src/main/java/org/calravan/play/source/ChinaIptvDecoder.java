/*
 * Decodes an encrypted channel catalogue and loads the streams for the device's province and
 * operator into SourcePoolManager. applySources is the entry point. It checks connectivity,
 * resolves province and operator from NetworkLocaleDetector (a dev-test file can replace both),
 * and takes the downloaded live file when it covers that pair, otherwise the bundled asset. It
 * then parses the JSON and runs materializeUnicast followed by materializeMulticast. The shared
 * instance keeps a done flag and the label of the last data source. Because applySources is
 * synchronized, a concurrent caller waits and then sees done.
 */
package org.calravan.play.source;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.base.SystemChecks;

import com.orhanobut.hawk.Hawk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ChinaIptvDecoder —— 运行时解码 + 物化引擎。
 *
 * <p>工作流：
 * <ol>
 *   <li>检测网络就绪性（无网则不操作）</li>
 *   <li>定位当前省份+运营商（NetworkLocaleDetector）</li>
 *   <li>加载 files/chinaiptv_live.enc（含当前省份+运营商时采用），否则加载 APK 内置的 .enc 资产</li>
 *   <li>解密为明文 JSON</li>
 *   <li>物化单播频道数据 → SourcePoolManager</li>
 *   <li>物化组播频道数据（需 udpxy 主机）→ SourcePoolManager</li>
 * </ol>
 *
 * <p>执行完成后设 done=true 防重复。
 */
public final class ChinaIptvDecoder {

    private static final String MARKER = "STAGE12_CHINAIPTV";

    /** live 数据不可用时使用的内置加密源资产。 */
    private static final String ASSET = "chinaiptv_sources.enc";

    /** 覆写 udpxy 主机的 Hawk 持久化键名。 */
    private static final String HAWK_UDPXY = "udpxy_host_override";

    /** /sdcard 下的调试 udpxy 覆写文件（读取第一行文本）。 */
    private static final String DEBUG_UDPXY_FILE = "/sdcard/zhibo_udpxy.txt";

    /**
     * Log tag for every dev-verify diagnostic line; ChinaIptvUpdater uses the same tag, so both
     * classes can be filtered together.
     */
    private static final String DTAG = "CHINAIPTV_VERIFY";

    /** 写入 SourcePoolManager 的来源标记。 */
    private static final String ORIGIN = "chinaiptvpages";

    /**
     * Eagerly created single instance, so done and lastLoadSrc are shared by every caller in the
     * process.
     */
    private static final ChinaIptvDecoder INSTANCE = new ChinaIptvDecoder();

    /** 数据来源跟踪："live"=运行时更新器下载的数据，"bundled"=APK 内置数据。 */
    private volatile String lastLoadSrc = "?";

    /** 每次进程内仅执行一次物化。 */
    private volatile boolean done = false;

    public static ChinaIptvDecoder getInstance() {
        return INSTANCE;
    }

    /** dev-test 开关文件名（位于外部缓存目录）。 */
    private static final String DEVTEST_FILE = "zhibo_devtest.txt";

    /**
     * 调试模式激活标志：仅当外部缓存目录下的 zhibo_devtest.txt 存在
     * 且包含 &quot;chinaiptv_verify&quot; 标记时为真。
     */
    public static boolean isDevVerifyEnabled(Context context) {
        try {
            final java.io.File root = context.getExternalCacheDir();
            if (root == null) return false;
            final java.io.File file = new java.io.File(root, DEVTEST_FILE);
            if (!file.exists()) return false;
            // At most 256 bytes are read in a single read call, so the marker only counts if it
            // appears near the start of the file.
            final byte[] bytes = new byte[(int) Math.min(file.length(), 256)];
            final java.io.FileInputStream in = new java.io.FileInputStream(file);
            try {
                final int n = in.read(bytes);
                // An empty file makes read return -1 or 0, which yields false rather than an
                // exception.
                return n > 0 && new String(bytes, 0, n, "UTF-8").contains("chinaiptv_verify");
            } finally {
                in.close();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * 读取固定 dev-test 文件中形如 "key=value" 的键的值（如 chinaiptv_force=省份:运营商、
     * chinaiptv_udpxy=主机:端口），不存在返回 null。复用 isDevVerifyEnabled 同一文件。
     * 生产环境永不调用（调用方用 isDevVerifyEnabled 门控）。
     */
    public static String readDevTestValue(Context context, String key) {
        try {
            java.io.File root = context.getExternalCacheDir();
            if (root == null) return null;
            java.io.File f = new java.io.File(root, DEVTEST_FILE);
            if (!f.exists()) return null;
            // Reads up to 512 bytes, twice the window isDevVerifyEnabled checks, so a key placed
            // after the first 256 bytes can still be found here.
            byte[] buf = new byte[(int) Math.min(f.length(), 512)];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            int n;
            try {
                n = in.read(buf);
            } finally {
                in.close();
            }
            if (n <= 0) return null;
            String text = new String(buf, 0, n, "UTF-8");
            // Finds the first occurrence of the key anywhere in the text, so callers pass the key
            // with its trailing '='. For example, "chinaiptv_force=广东:电信\n" yields "广东:电信",
            // because the value runs up to the first whitespace.
            int idx = text.indexOf(key);
            if (idx < 0) return null;
            int start = idx + key.length();
            int end = start;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
            // A key followed directly by whitespace or the end of the text gives null rather than
            // an empty string.
            return end > start ? text.substring(start, end) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 尽力而为的应用辅助入口。 静默：无网络 → 直接返回。 静默：片段不适用（省份=空） → 返回。 静默：已完成 → 返回。
     */
    public synchronized void applySources(Context ctx) {
        // Once a run has finished, every later call returns at once; done is only set after both
        // materialisation steps have run.
        if (ctx == null || done) {
            return;
        }
        // Returns without setting `done` when SystemChecks.isNetworkConnected is false, so a later call can still proceed.
        if (!SystemChecks.isNetworkConnected(ctx)) {
            return;
        }
        // dev-test 文件里的 verify 标记开启 metric 日志。
        final boolean devVerify = isDevVerifyEnabled(ctx);
        String udpxyHostOverride = null;
        try {
            String province = NetworkLocaleDetector.getInstance().getProvince();
            // Null is normalised to an empty string so the isEmpty and equals checks below never
            // see null.
            province = province == null ? "" : province.trim();
            String op = NetworkLocaleDetector.getInstance().getOperator();
            op = op == null ? "" : op.trim();
            if (devVerify) {
                // 仅调试：force 标记可覆写业务身份以全链路验证 dev 门控
                // （解密 → 物化 → metric 日志）。
                String forced = readDevTestValue(ctx, "chinaiptv_force=");
                // The colon must come after at least one character, so a province is always
                // present; the operator may be empty. For example, "广东:" sets operator "", which
                // later skips multicast.
                if (forced != null && forced.indexOf(':') > 0) {
                    province = forced.substring(0, forced.indexOf(':'));
                    op = forced.substring(forced.indexOf(':') + 1);
                    Log.w(DTAG, "force_identity province=" + province + " operator=" + op);
                }
                // dev-only:udpxy override from fixed test file (debug acceleration host).
                udpxyHostOverride = readDevTestValue(ctx, "chinaiptv_udpxy=");
            }
            // Returns without setting done, so a later call retries once the province becomes
            // known.
            if (province.isEmpty()) {
                if (devVerify) Log.w(DTAG, "skip province_unknown");
                return;
            }

            String json = loadSourceJson(ctx, province, op);
            // A null result leaves done unset, so the next call tries loading again.
            if (json == null) {
                if (devVerify) Log.w(DTAG, "decrypt_fail");
                return;
            }

            // Malformed JSON throws here; the catch below swallows it and done stays false.
            JSONObject root = new JSONObject(json);

            int[] uCounts = materializeUnicast(root, province, op);
            int[] mCounts = materializeMulticast(root, province, op, devVerify, udpxyHostOverride);
            // Set even when both counts are zero, so an empty catalogue for this identity is not
            // retried in this process.
            done = true;

            // A first element of -1 means no udpxy host was found. Otherwise {3,7} reports
            // "materialized" and {0,0} reports "empty".
            String multiStatus = (mCounts[0] == -1) ? "no_udpxy" : (mCounts[1] > 0) ? "materialized" : "empty";
            if (devVerify) {
                Log.w(DTAG, "metric province=" + province
                        + " operator=" + op
                        + " uniCh=" + uCounts[0] + " uniSrc=" + uCounts[1]
                        + " multiCh=" + (mCounts[0] >= 0 ? mCounts[0] : 0) + " multiSrc=" + mCounts[1]
                        + " multi=" + multiStatus
                        + " dataSrc=" + lastLoadSrc);
            }
        } catch (Throwable t) {
            /* don't leak errors to the device; log debug msg */
            if (devVerify) Log.w(DTAG, "error msg=" + t.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // 存活
    // -----------------------------------------------------------------------

    /**
     * 加载解密后的源 JSON。优先级：
     * 1. files/chinaiptv_live.enc —— 由运行时更新器下载的加密数据，解密成功且含 province/op 时采用
     * 2. APK 内置资产 —— 否则直接采用（解密失败时为 null）
     */
    public final String loadSourceJson(Context ctx, String province, String op) {
        // 1) 运行时下载的最新数据
        try {
            String json = readLiveFile(ctx);
            // The live file is used only if it covers this province and operator; a download made
            // for another identity falls back to the bundled data.
            if (json != null && hasProvinceSource(json, province, op)) {
                // This label is reported as dataSrc in the metric log line.
                lastLoadSrc = "live";
                return json;
            }
        } catch (Throwable ignored) {
        }
        // 2) APK 内置数据
        lastLoadSrc = "bundled";
        // The bundled asset is taken without any coverage check, as the last resort.
        return SourceVault.decryptAsset(ctx, ASSET);
    }

    /** 读 files/chinaiptv_live.enc 并解密；文件不存在、读取或解密失败返回 null。 */
    private String readLiveFile(Context ctx) {
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), ChinaIptvUpdater.LIVE);
            // A zero-length file is treated the same as a missing one.
            if (!f.exists() || f.length() <= 0) return null;
            int sz = (int) f.length();
            byte[] buf = new byte[sz];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            try {
                int off = 0;
                // Loops because a single read may return fewer bytes than requested, and stops
                // early if the stream ends.
                while (off < sz) {
                    int n = in.read(buf, off, sz - off);
                    if (n <= 0) break;
                    off += n;
                }
            } finally {
                in.close();
            }
            // The file holds text; it is decoded as UTF-8 and then passed to SourceVault.decrypt.
            return SourceVault.decrypt(new String(buf, "UTF-8"));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 省份在组播块中具有此运营商，或在单播组中具有该组合时返回 true。 */
    public static boolean hasProvinceSource(String json, String province, String op) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject multicast = root.optJSONObject("multicast");
            if (multicast != null) {
                JSONObject prov = multicast.optJSONObject(province);
                // Multicast coverage needs an object under the exact operator key; with an empty
                // operator this looks up the key "".
                if (prov != null && prov.optJSONObject(op) != null) return true;
            }
            JSONObject unicast = root.optJSONObject("unicast");
            JSONArray groups = unicast != null ? unicast.optJSONArray("groups") : null;
            if (groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject g = groups.optJSONObject(i);
                    if (g != null && province.equals(g.optString("province"))) {
                        // With an empty operator, any unicast group of the province counts as
                        // coverage.
                        if (op.isEmpty() || op.equals(g.optString("operator"))) return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // 物化 —— 单播（普通源）
    // -----------------------------------------------------------------------

    /** 从单播组项物化频道组。返回 [channels, sources] 计数。 */
    public final int[] materializeUnicast(JSONObject root, String province, String op) {
        // root.unicast.groups = [ {province, operator, channels:{ch: [urls]}} ]
        JSONObject unicast = root.optJSONObject("unicast");
        // A missing section yields zero counts rather than an error.
        if (unicast == null) return new int[]{0, 0};

        JSONArray groups = unicast.optJSONArray("groups");
        if (groups == null) return new int[]{0, 0};

        int ch = 0, src = 0;

        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g == null) continue;
            String gProv = g.optString("province", "");
            // The province must match exactly, with no trimming or case folding.
            if (!province.equals(gProv)) continue;

            String gOp = g.optString("operator", "");
            // A group is skipped only when both operators are non-empty and differ. For example,
            // operator "电信" skips a "联通" group but keeps a group with no operator.
            if (!op.isEmpty() && !gOp.isEmpty() && !op.equals(gOp)) continue;

            JSONObject channels = g.optJSONObject("channels");
            if (channels == null) continue;

            Iterator<String> keys = channels.keys();
            while (keys.hasNext()) {
                String rawName = keys.next();
                // 过滤不需要的频道名
                if (SourcePoolManager.isOverseaChannelName(rawName)) continue;
                // Distinct raw keys can normalise to the same name; their URLs merge into one
                // channel, but ch counts each raw key separately.
                String channel = SourcePoolManager.normalizeChannelName(rawName);
                if (TextUtils.isEmpty(channel)) continue;

                // 每个频道条目为 URL 数组
                JSONArray urlArray = channels.optJSONArray(rawName);
                if (urlArray == null) continue;

                boolean hasEntries = false;
                for (int u = 0; u < urlArray.length(); u++) {
                    String url = urlArray.optString(u, "");
                    if (url.isEmpty()) continue;
                    // 单播仅添加 http/https 源。
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        continue;
                    }
                    SourcePoolManager.getInstance().addSource(channel, url, /*multicast*/false);
                    // Tags each added URL with ORIGIN so the pool can tell where it came from.
                    SourcePoolManager.getInstance().recordOrigin(url, ORIGIN);
                    src++;
                    hasEntries = true;
                }
                // A channel counts only when at least one of its URLs was added.
                if (hasEntries) ch++;
            }
        }
        // Example: a key with three http URLs plus a key holding only an rtp URL gives {1,3}.
        return new int[]{ch, src};
    }

    // -----------------------------------------------------------------------
    // 物化 —— 组播
    // -----------------------------------------------------------------------

    /**
     * 从组播块物化频道。 如果找不到 udpxy 主机 → 返回 [-1, 0]。 否则返回 [channels,
     * sources] 计数。
     */
    public final int[] materializeMulticast(JSONObject root, String province, String op, boolean devVerify, String udpxyOverride) {
        // An empty operator returns {0,0}, not -1, so applySources reports "empty" instead of
        // "no_udpxy".
        if (op.isEmpty()) return new int[]{0, 0};

        JSONObject multicast = root.optJSONObject("multicast");
        JSONObject prov = multicast != null ? multicast.optJSONObject(province) : null;
        JSONObject ops = prov != null ? prov.optJSONObject(op) : null;
        if (ops == null || ops.length() == 0) return new int[]{0, 0};

        // 解析 udpxy 主机 —— dev-test 文件覆写优先，其次 Hawk，最后 /sdcard 调试文件（仅 dev-test 模式）。
        String udpxyHost = "";
        // Host priority: the dev-test override first, then the Hawk value, then the /sdcard file
        // (dev-verify mode only).
        if (!TextUtils.isEmpty(udpxyOverride)) {
            udpxyHost = udpxyOverride.trim();
        } else {
            boolean fromHawk = false;
            try {
                // A missing Hawk value falls back to the default ""; any exception thrown by Hawk
                // is swallowed.
                String h = Hawk.get(HAWK_UDPXY, "");
                if (!TextUtils.isEmpty(h)) {
                    udpxyHost = h.trim();
                    fromHawk = true;
                }
            } catch (Throwable ignored) { }
            // The debug file is read only in dev-verify mode and only when Hawk supplied nothing.
            if (!fromHawk && devVerify) {
                // /sdcard 调试覆写文件
                java.io.BufferedReader br = null;
                try {
                    java.io.File dbg = new java.io.File(DEBUG_UDPXY_FILE);
                    if (dbg.exists() && dbg.canRead()) {
                        br = new java.io.BufferedReader(new java.io.FileReader(dbg));
                        // Only the first line is used; later lines are ignored.
                        String line = br.readLine();
                        if (!TextUtils.isEmpty(line)) {
                            udpxyHost = line.trim();
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (br != null) {
                        try { br.close(); } catch (Throwable ignored) { }
                    }
                }
            }
        }
        // An override of only spaces passes the first check but trims to "", so it ends up here
        // and returns -1.
        if (TextUtils.isEmpty(udpxyHost)) {
            // 组播 URL 无 udpxy 主机无法拼接 → 跳过组播
            if (devVerify) Log.w(DTAG, "multicast no_udpxy province=" + province + " operator=" + op
                    + " catalogChannels=" + ops.length());
            // -1 in the channel slot is the signal applySources turns into "no_udpxy".
            return new int[]{-1, 0};
        }

        int ch = 0, src = 0;
        Iterator<String> keys = ops.keys();
        while (keys.hasNext()) {
            String rawName = keys.next();
            // Keys beginning with "_" are skipped and never treated as channels.
            if (rawName == null || rawName.startsWith("_")) continue;
            if (SourcePoolManager.isOverseaChannelName(rawName)) continue;
            String channel = SourcePoolManager.normalizeChannelName(rawName);
            if (TextUtils.isEmpty(channel)) continue;

            JSONArray chIps = ops.optJSONArray(rawName);
            if (chIps == null) continue;

            boolean hasEntries = false;
            for (int ip = 0; ip < chIps.length(); ip++) {
                String ipPort = chIps.optString(ip, "");
                if (ipPort.isEmpty()) continue;
                // Each entry is joined with the host by buildMulticastUrl, with the entry passed
                // as the ip:port part.
                String url = MulticastSourceProvider.buildMulticastUrl(udpxyHost, ipPort);
                // Entries for which buildMulticastUrl returns null are skipped and not counted.
                if (url == null) continue;
                // The true flag marks these URLs as multicast, unlike the unicast path.
                SourcePoolManager.getInstance().addSource(channel, url, /*multicast*/true);
                SourcePoolManager.getInstance().recordOrigin(url, ORIGIN);
                src++;
                hasEntries = true;
            }
            if (hasEntries) ch++;
        }
        return new int[]{ch, src};
    }
}
