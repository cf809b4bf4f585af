/*
 * Keeps a process-wide map from channel names to ordered, de-duplicated sets of stream URLs and
 * hands out per-channel lists filtered by network state, a gate, channel-name region patterns and
 * the detected province. The map is filled from encrypted asset files, encrypted remote M3U
 * subscriptions and several other feed injectors. addSource screens names and URLs before
 * inserting. Side maps tag URLs with operator, province and origin, and origin tags are ranked by
 * sourcePriority so recordOrigin never replaces a higher-ranked tag. doRefresh runs the whole fill
 * pipeline, then keeps one URL per host in each channel and reports counts. refreshNow and
 * refreshInBackground share the refreshing flag so only one doRefresh is started at a time.
 */
package org.calravan.play.source;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.base.BlockLog;
import androidx.base.SourceGate;
import androidx.base.SystemChecks;
import androidx.base.VerifyLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.calravan.play.base.App;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SourcePoolManager {

    public static final String MARKER = "STAGE10_SOURCE_POOL_MANAGER";

    /**
     * Six hours, 21,600,000 ms. refreshInBackground skips a refresh while the last successful one
     * is younger than this.
     */
    private static final long REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L;

    /**
     * Applied only when getChannelSources builds its list, after the province filter; the pool
     * itself can hold more URLs per channel.
     */
    private static final int MAX_POOL_SOURCES_PER_CHANNEL = 24;

    /**
     * Encrypted subscription entries, decrypted one index at a time by decodeSubscription. The
     * array length also sets fetchAllSubscriptions' thread count and result slots.
     */
    private static final String[] SUBSCRIPTIONS = {
            "VxQsedAIL9WTPYzql/K3Nym5u+VHKAaffOZu+YP2E+zTAOG5l+vnMG1aA79X1Gpn7eGOwA8D5QVl+LpDsOKiorUXh8fYl+a/cU3k8WaIQVg=",
            "jO/cytLvwUKJRQc7XsCnOjKSVFZRSz7oHKJbhK9vwcXg5Xd3VyWgxYQVEQVxi6l8tpk8OakZHfcWlxBIrEsmvQ==",
            "VxQsedAIL9WTPYzql/K3N8gCRDVVAY6Dc1pJp0L3pS+oaf8k9WNnzFgm28h7V4cf9ywc+WvXGqU4lGO37tVzOnrcrIECitl1Yqzvekpf91k=",
            "VxQsedAIL9WTPYzql/K3NyqUk+auxD+5890MFTcnHlaQF8OZz5hf37lgjS6M6uSrZsnaLEXFuPUJYisII03cycIB2krDHdd8XejI1ROG7Z0=",
            "VxQsedAIL9WTPYzql/K3NyqUk+auxD+5890MFTcnHlaQF8OZz5hf37lgjS6M6uSr9qtgadGldC0xvt23rx+H1b9EFL1pAFF0FRhyCkcaIo8=",
            "VxQsedAIL9WTPYzql/K3N2nS4+PwxZqT3T7iv/4bO7FKf/kY4NsjmPzMi8TSUqiEeOttt5mhrMGQ1FhfqhFQNQ==",
            "VxQsedAIL9WTPYzql/K3N10VB2Ud1obzEUq0PaiYnqmT5GSuLTLccGfnp4YjghMVYq7FR2mUsn8BHhLNbMXI3IdsH61kz2VAylmEYTWGWEs=",
            "VxQsedAIL9WTPYzql/K3N45t1SUkPGzGJ115wzmgKg/3Bb7V171wg/ej9fg8c/Cw8jtwA6OEW4DHnIeHS0VwrtbeD2cSSq8mcPT3XfTqDRA=",
            "VxQsedAIL9WTPYzql/K3NyqUk+auxD+5890MFTcnHlaQF8OZz5hf37lgjS6M6uSr0dUkrFOamGIfXRwObmN7S1j1IY1Ek/XAI+ZQWYWEcFM=",
            "VxQsedAIL9WTPYzql/K3N2qSJ0L7oM4G6iVNi0Zwd6/jwrmC7bhV7DtlE5hEwGDy5tkN/kV1WVoBDx0OCoOYiA==",
            "VxQsedAIL9WTPYzql/K3Ny9zI57PRHcgrbtvGrJJMMTF0O+hhBzIJ2bLH1LlIh9wUCpn2bQm5l4QlWr9UjrxOw==",
            "VxQsedAIL9WTPYzql/K3N5IwMh6Oro3a3Y7cV37P4mbIeP/YLgQprj+WeW2jj+9Q6tF0ueJDvMi9Gy5+bZepEvf5eGBA7LPKQ2Vzo7FitjY=",
            "VxQsedAIL9WTPYzql/K3N1yQTlOr5rWp2eTKIXLdU74BDCT+s6Y/8EfG8bm45oMakPq+yZXXLXITTwJh0dybFw==",
    };

    /**
     * Eager singleton returned by getInstance; the constructor is public, so a separately
     * constructed instance has its own pool and tags.
     */
    private static final SourcePoolManager INSTANCE = new SourcePoolManager();

    /**
     * One client is shared by every fetch: 5 s to connect and 8 s per read, so a dead mirror fails
     * fast and the next can be tried.
     */
    private final OkHttpClient client;

    /**
     * Values are insertion-ordered, so position is preference order. The map is concurrent, but
     * each set is guarded by locking on the set itself, which every reader and writer in this
     * class does.
     */
    private final ConcurrentHashMap<String, LinkedHashSet<String>> pool;

    /**
     * operatorOfUrl and provinceOfUrl are keyed by the raw URL. originOfUrl is keyed by
     * SourceHealthLedger.normalizeKey(url), so URLs sharing a key share one origin tag.
     */
    private final ConcurrentHashMap<String, String> operatorOfUrl;

    private final ConcurrentHashMap<String, String> provinceOfUrl;

    /**
     * Only recordOrigin writes here, keeping whichever tag ranks higher in sourcePriority.
     */
    private final ConcurrentHashMap<String, String> originOfUrl;

    /**
     * Set only when at least one subscription returned text. Zero means no successful refresh yet,
     * so refreshInBackground then ignores the age check.
     */
    private volatile long lastRefreshMs;
    /**
     * True from the moment a caller claims a refresh until doRefresh returns or throws. refreshNow
     * waiters poll it.
     */
    private volatile boolean refreshing;
    /**
     * Set when each refresh attempt ends, whether or not doRefresh threw.
     */
    private volatile boolean refreshAttempted;
    /**
     * Static, so the self-check in doRefresh runs at most once per process. It is set only after a
     * marker file containing "cgtn_verify" is found, so until then each refresh looks for the file
     * again.
     */
    private static volatile boolean sCgtnVerifyDone = false;

    /**
     * Used with find(), so any substring match anywhere in the name counts; for example "凤凰卫视中文台"
     * matches on 凤凰卫视. CASE_INSENSITIVE only affects the Latin alternatives such as TVB or CNN,
     * and ".?" lets one character sit between words, as in "Channel V".
     */
    public static final java.util.regex.Pattern OVERSEA_HMT_PATTERN =
            java.util.regex.Pattern.compile(
            "香港|澳门|澳門|台湾|台灣|凤凰中文|凤凰资讯|凤凰咨询|凤凰香港|凤凰卫视"
            + "|鳳凰衛|鳳凰中"
            + "|东森|東森"
            + "|中天电视|中天新闻|中天娱乐|中天娛樂|中天综合|中天綜合|中天亚洲|中天亞洲|中天寰宇"
            + "|三立|民视|民視|华视台|華視|台视|台視|TVBS|纬来|緯來|无线翡翠|無線翡翠|翡翠台"
            + "|TVB|viutv|now宽频|有线新闻|i-cable"
            + "|亚洲电视|亞洲電視|星空卫视|华娱卫视|華娛衛|澳亚卫视|澳亞衛"
            + "|莲花卫视|蓮花衛|人间卫视|人間衛視"
            + "|HBO|CNN|BBC|NHK|KBS|MBC电视|SBS电视|Cinemax"
            + "|半岛电视|半島電視|半岛|Arirang|阿里郎"
            + "|国家地理|國家地理|动物星球|動物星球"
            + "|Disney|迪士尼|BabyFirst|Channel.?V|CHANNEL.?.?V"
            + "|AXN|福斯体育|卫视中文台|Nickelodeon|Cartoon.?Network"
            + "|公视|公視|中視|中视新闻|中视綜合|中视综合|hoy|cgnt|inews"
            + "|CGTN|八大戲劇|八大戏剧|八大綜合|八大综合|八大娛樂|八大娱乐|八大第一"
            + "|靖天"
            + "|龙华卡通|龍華卡通|龙华戏剧|龍華戲劇|龙华偶像"
            + "|龙华洋片|龙华电影|龙华日本|龙华影剧|龍華", java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Collects every name addSource turned away for matching the region patterns. It is
     * synchronized because addSource can run on several threads at once.
     */
    private static final java.util.Set<String> sBlockedOverseaNames =
            java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    /**
     * Also matched with find(), so a country word anywhere in the name blocks it, as in "韩国KBS".
     * isOverseaChannelName checks it after OVERSEA_HMT_PATTERN.
     */
    public static final java.util.regex.Pattern FOREIGN_COUNTRY_PATTERN =
            java.util.regex.Pattern.compile(
            "韩国|韓國|日本|美国|美國|英国|英國|法国|法國"
            + "|德国|德國|俄罗斯|俄羅斯|俄国|意大利|西班牙|葡萄牙"
            + "|荷兰|荷蘭|比利时|瑞士|瑞典|挪威|丹麦|芬兰"
            + "|奥地利|希腊|希臘|波兰|波蘭|捷克|匈牙利"
            + "|加拿大|澳大利亚|澳大利亞|新西兰|紐西蘭"
            + "|巴西|阿根廷|墨西哥|智利"
            + "|印度|泰国|泰國|新加坡|马来西亚|馬來西亞"
            + "|菲律宾|菲律賓|印尼|印度尼西亚"
            + "|尼泊尔|巴基斯坦|孟加拉|斯里兰卡"
            + "|伊朗|伊拉克|土耳其|沙特"
            + "|阿联酋|卡塔尔|科威特"
            + "|以色列|埃及|南非|尼日利亚|肯尼亚"
            + "|摩洛哥|朝鲜|朝鮮|蒙古国|蒙古國", java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * add returns false for a name already present, which addSource uses to log each blocked audio
     * channel once.
     */
    private static final java.util.Set<String> sBlockedAudioNames = java.util.Collections
            .synchronizedSet(new java.util.HashSet<String>());

    /**
     * Lowercases first, so "QINGTING.FM" matches. The substring may appear anywhere in the URL,
     * query string included.
     */
    public static boolean isQingtingUrl(String url) {
        if (url == null)
            return false;
        if (url.isEmpty())
            return false;

        url = url.toLowerCase();
        if (url.contains("qingting.fm"))
            return true;
        return url.contains("qtfm.cn");

    }

    /**
     * Null gives false. For example, "CGTN记录" is blocked by the first pattern, while "CCTV-4 中文国际"
     * matches neither pattern and is kept.
     */
    public static boolean isOverseaChannelName(String name) {
        if (name == null)
            return false;

        if (OVERSEA_HMT_PATTERN.matcher(name)
                .find())
            return true;

        return FOREIGN_COUNTRY_PATTERN.matcher(name)
                .find();

    }

    /**
     * CCTV names collapse to "cctv" plus one or two digits and an optional "+", dropping
     * everything else: "CCTV-5+ 体育" becomes "cctv5+". Otherwise spaces, '-', '_' and '.' are
     * removed and one trailing quality suffix is cut: "东方卫视 HD" becomes "东方卫视hd", then "东方卫视".
     * Only a single suffix is removed, so "东方卫视高清hd" stays "东方卫视高清". Null gives "".
     */
    public static String normalizeChannelName(String raw) {
        if (raw == null)
            return "";
        String name = raw.toLowerCase()
                .trim();

        java.util.regex.Matcher m = java.util.regex.Pattern.compile("cctv[-\\s]?(\\d{1,2}\\+?)")
                .matcher(name);
        if (m.find()) {
            return "cctv" + m.group(1);
        }

        name = name.replaceAll("[\\s\\-_.]", "");

        name = name.replaceAll("(hd|高清|标清|超清|蓝光|4k)$", "");
        return name;
    }

    public SourcePoolManager() {
        client = new OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(8L, TimeUnit.SECONDS)
                .build();
        pool = new ConcurrentHashMap<>();
        operatorOfUrl = new ConcurrentHashMap<>();
        provinceOfUrl = new ConcurrentHashMap<>();
        originOfUrl = new ConcurrentHashMap<>();
    }

    public static SourcePoolManager getInstance() {
        return INSTANCE;
    }

    /**
     * Index must be within 0 to SUBSCRIPTIONS.length - 1, or the array access throws; the result
     * is whatever SourceVault.decrypt returns.
     */
    public static String decodeSubscription(int index) {
        return SourceVault.decrypt(SUBSCRIPTIONS[index]);
    }

    /**
     * Checks run in order: empty name or URL, region-pattern name (the name is recorded), junk
     * name, then Qingting URL (logged once). Only then is the URL stored. The channel name is used
     * as given, so callers pass the normalized form when they want it merged with the loaders'
     * keys.
     */
    public void addSource(String chName, String url, boolean highPriority) {
        if (TextUtils.isEmpty(chName) || TextUtils.isEmpty(url))
            return;

        if (isOverseaChannelName(chName)) {
            sBlockedOverseaNames.add(chName);
            return;
        }

        if (ChannelRoster.isJunkName(chName))
            return;

        if (isQingtingUrl(url)) {
            // The audio block is logged once per channel name, and only when BlockLog.enabled is set.
            if (BlockLog.enabled && sBlockedAudioNames.add(chName)) {
                BlockLog.log("AUDIO_STREAM_BLOCKED ch=" + chName + " url=" + url);
            }
            return;
        }

        // putIfAbsent settles a race between two first inserts for one channel: the loser adopts
        // the winner's set, so no URL lands in a discarded set.
        LinkedHashSet<String> set = pool.get(chName);
        if (set == null) {
            LinkedHashSet<String> fresh = new LinkedHashSet<>();
            LinkedHashSet<String> witness = pool.putIfAbsent(chName, fresh);
            set = witness != null ? witness : fresh;
        }
        synchronized (set) {
            // A URL already present keeps its position, even when highPriority is requested.
            if (set.contains(url))
                return;
            // High priority moves the new URL to the front: set [a, b] plus c becomes [c, a, b].
            // Normal priority appends it: [a, b, c]. The set is rebuilt and refilled in place
            // because other holders reference this set object.
            if (highPriority) {
                LinkedHashSet<String> rebuilt = new LinkedHashSet<>();
                rebuilt.add(url);
                rebuilt.addAll(set);
                set.clear();
                set.addAll(rebuilt);
            } else {
                set.add(url);
            }
        }
    }

    /**
     * Returns the whole body only for a 2xx response with a body. Any failure, including a bad
     * URL, a timeout or a read error, yields null. The response is closed in finally on every
     * path.
     */
    public final String httpFetchText(String url) {
        Response resp = null;
        try {
            Request req = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 9) ExoPlayerLib/2")
                    .get()
                    .build();
            resp = client.newCall(req)
                    .execute();
            if (resp.isSuccessful() && resp.body() != null) {
                String body = resp.body()
                        .string();
                return body;
            }
            return null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (resp != null) {
                resp.close();
            }
        }
    }

    /** The URL itself, or for a cdn.jsdelivr.net URL its cdn, fastly and gcore mirrors, in that order. */
    public static String[] jsdelivrMirrors(String originalUrl) {
        int idx = originalUrl.indexOf("cdn.jsdelivr.net");
        if (idx < 0) {
            return new String[] { originalUrl };
        }
        String path = originalUrl.substring(idx + 16);
        return new String[] {
                "https://cdn.jsdelivr.net" + path,
                "https://fastly.jsdelivr.net" + path,
                "https://gcore.jsdelivr.net" + path
        };
    }

    // jsdelivr URLs are tried on several mirrors in turn
    public static String fetchSubscriptionMirrored(SourcePoolManager manager, String originalUrl) {
        // Returns the first non-empty body in mirror order; null when the URL is null or empty, or
        // every mirror fails or returns empty text.
        if (originalUrl == null)
            return null;
        if (originalUrl.isEmpty())
            return null;
        String[] urls = jsdelivrMirrors(originalUrl);
        for (int u = 0; u < urls.length; u++) {
            try {
                String text = manager.httpFetchText(urls[u]);
                if (text != null) {
                    if (!text.isEmpty())
                        return text;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Runs one thread per subscription. Each result is stored at the index of its subscription, so
     * texts[i] belongs to SUBSCRIPTIONS[i]. The method waits at most 20 s, then shutdownNow
     * interrupts stragglers. A slot whose task failed or did not finish stays null.
     */
    public final String[] fetchAllSubscriptions() {
        int n = SUBSCRIPTIONS.length;
        final String[] texts = new String[n];
        ExecutorService exec = Executors.newFixedThreadPool(Math.max(1, n));
        for (int i = 0; i < n; i++) {
            final int idx = i;
            exec.submit(new Runnable() {
                public void run() {
                    try {
                        String plain = decodeSubscription(idx);
                        texts[idx] = fetchSubscriptionMirrored(SourcePoolManager.this, plain);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
        exec.shutdown();
        try {
            exec.awaitTermination(20L, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread()
                    .interrupt();
        }
        exec.shutdownNow();
        return texts;
    }

    /**
     * Returns an empty list when there is no network, the gate is closed, the name is empty or
     * matches the region patterns, or no set exists for it. The name is looked up exactly as
     * given, not normalized. The copy is made under the set's lock, so callers get a snapshot they
     * can change freely.
     */
    public List<String> getChannelSources(String chName) {
        if (!SystemChecks.isNetworkConnected(App.appContext))
            return new ArrayList<>();

        if (SourceGate.isClosed(App.appContext))
            return new ArrayList<>();
        if (TextUtils.isEmpty(chName))
            return new ArrayList<>();

        if (isOverseaChannelName(chName))
            return new ArrayList<>();
        LinkedHashSet<String> set = pool.get(chName);
        if (set == null)
            return new ArrayList<>();
        synchronized (set) {
            ArrayList<String> out = new ArrayList<>();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String u = it.next();

                // province-scoped weball sources are only offered in their own province
                boolean skip = false;
                try {
                    String origin = getOriginOf(u);
                    if (origin.startsWith("weball·")) {
                        // "weball·" is 7 characters, so an origin of "weball·广东" yields "广东". That
                        // URL is skipped when the detected province is "北京", kept when it is "广东"
                        // or unknown, and a "咪咕" tag is kept everywhere.
                        String prov = origin.substring(7)
                                .trim();
                        if (!prov.isEmpty() && !"咪咕".equals(prov)) {
                            String locProv = NetworkLocaleDetector.getInstance()
                                    .getProvince();
                            if (!TextUtils.isEmpty(locProv)) {
                                skip = !prov.equals(locProv);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                if (skip)
                    continue;
                out.add(u);
            }
            // Caps the list at the first 24 URLs in preference order; subList is copied so the
            // result does not depend on out.
            if (out.size() > MAX_POOL_SOURCES_PER_CHANNEL) {
                return new ArrayList<>(out.subList(0, MAX_POOL_SOURCES_PER_CHANNEL));
            }
            return out;
        }
    }

    public boolean hasSources() {
        return pool != null && !pool.isEmpty();
    }

    /**
     * Expects JSON of the form {"channels": {name: [url, ...]}} after stripping a leading
     * byte-order mark. Each URL is appended at normal priority under its normalized name, or under
     * the raw name when normalizing gives "". It is tagged "内置源", which ranks 1. The count
     * includes every non-empty URL handed to addSource, whether or not addSource stored it. Any
     * parse or decrypt error ends the load and returns the count so far.
     */
    public final int loadBundledSources(Context ctx) {
        if (ctx == null)
            return 0;
        int added = 0;
        try {
            String plain = SourceVault.decryptAsset(ctx, "bundled_iptv_sources.enc");
            if (plain == null)
                return 0;

            if (plain.length() > 0) {
                if (plain.charAt(0) == '\ufeff') {
                    plain = plain.substring(1);
                }
            }
            JSONObject root = new JSONObject(plain);
            JSONObject chObj = root.optJSONObject("channels");
            if (chObj == null)
                return 0;
            Iterator<String> keys = chObj.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                JSONArray srcs = chObj.optJSONArray(name);
                if (srcs == null)
                    continue;
                String canon = normalizeChannelName(name);
                if (TextUtils.isEmpty(canon))
                    canon = name;
                for (int i = 0; i < srcs.length(); i++) {
                    String u = srcs.optString(i, "");
                    if (TextUtils.isEmpty(u))
                        continue;
                    addSource(canon, u, false);
                    recordOrigin(u, "内置源");
                    added++;
                }
            }
        } catch (Throwable ignored) {
        }
        return added;
    }

    /**
     * Loads operator groups of the form {"groups": [{operator, province, channels}]}. If province
     * or operator detection throws, that value stays "".
     */
    public final int loadOperatorSources(Context ctx) {
        if (ctx == null)
            return 0;
        int added = 0;
        String province = "";
        String operator = "";
        try {
            province = NetworkLocaleDetector.getInstance()
                    .getProvince();
        } catch (Throwable ignored) {
        }
        try {
            operator = NetworkLocaleDetector.getInstance()
                    .getOperator();
        } catch (Throwable ignored) {
        }
        try {
            String plain = SourceVault.decryptAsset(ctx, "operator_iptv_sources.enc");
            if (plain == null)
                return 0;

            if (plain.length() > 0) {
                if (plain.charAt(0) == '\ufeff') {
                    plain = plain.substring(1);
                }
            }
            JSONObject root = new JSONObject(plain);
            JSONArray groups = root.optJSONArray("groups");
            if (groups == null)
                return 0;
            for (int gi = 0; gi < groups.length(); gi++) {
                JSONObject g = groups.optJSONObject(gi);
                if (g == null)
                    continue;
                String gOp = g.optString("operator", "");
                String gProv = g.optString("province", "");

                // only groups for the detected province, and the detected operator when both are known
                boolean gOpMatch;
                boolean gProvMatch;
                // A group is taken only when its province equals the detected one, so nothing
                // loads while the province is unknown. The operator must also match when both are
                // non-empty. Example with 广东 and 电信 detected: {广东, 联通} is skipped, {广东, ""} is
                // taken, and with no detected operator every 广东 group is taken.
                gProvMatch = !TextUtils.isEmpty(province)
                        && province.equals(gProv);
                if (!gProvMatch)
                    continue;
                if (!TextUtils.isEmpty(operator) && !TextUtils.isEmpty(gOp)) {
                    gOpMatch = operator.equals(gOp);
                    if (!gOpMatch)
                        continue;
                }
                JSONObject chObj = g.optJSONObject("channels");
                if (chObj == null)
                    continue;
                Iterator<String> keys = chObj.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    JSONArray srcs = chObj.optJSONArray(name);
                    if (srcs == null)
                        continue;
                    String canon = normalizeChannelName(name);
                    if (TextUtils.isEmpty(canon))
                        canon = name;
                    for (int i = 0; i < srcs.length(); i++) {
                        String u = srcs.optString(i, "");
                        if (TextUtils.isEmpty(u))
                            continue;
                        // High priority puts operator URLs at the front of their channel. Because
                        // each one jumps ahead, later groups' URLs end up before earlier ones. The
                        // tags are keyed by raw URL, unlike originOfUrl.
                        addSource(canon, u, true);

                        if (!TextUtils.isEmpty(gOp)) {
                            operatorOfUrl.put(u, gOp);
                        }
                        if (!TextUtils.isEmpty(gProv)) {
                            provinceOfUrl.put(u, gProv);
                        }
                        added++;
                    }
                }

            }
        } catch (Throwable ignored) {
        }
        return added;
    }

    /**
     * Multicast first, then bundled, then operator, with each step isolated so a failure does not
     * stop the next. Operator URLs come last but still end up first in their sets because they are
     * inserted at high priority.
     */
    public void loadAllLocalSources() {
        try {
            MulticastSourceProvider.getInstance()
                    .materialize();
        } catch (Throwable ignored) {
        }
        try {
            loadBundledSources(App.appContext);
        } catch (Throwable ignored) {
        }
        try {
            loadOperatorSources(App.appContext);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Exact raw-URL lookup; a URL differing in any character, such as a query parameter, gets "".
     */
    public String getOperatorOf(String url) {
        if (url == null)
            return "";
        String op = operatorOfUrl.get(url);
        return op != null ? op : "";
    }

    /**
     * Returns "" when no tag exists or normalizeKey throws.
     */
    public String getOriginOf(String url) {
        if (url == null)
            return "";
        try {
            String key = SourceHealthLedger.normalizeKey(url);
            String o = originOfUrl.get(key);
            return o != null ? o : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns a copy, so later pool changes do not show through and callers may modify it.
     */
    public Set<String> getChannelNames() {
        return new HashSet<>(pool.keySet());
    }

    public String getProvinceOf(String url) {
        if (url == null)
            return "";
        String v = provinceOfUrl.get(url);
        return v != null ? v : "";
    }

    /**
     * Ranks origin tags: 4 for a weball, wvtv or kklive prefix or "官方源"; 3 for the two named
     * feeds; 2 for "订阅源"; 1 for anything else, including null and "内置源".
     */
    public static int sourcePriority(String origin) {
        if (origin == null)
            return 1;
        if (origin.startsWith("weball") || origin.startsWith("wvtv") || origin.startsWith("kklive"))
            return 4;
        if ("官方源".equals(origin))
            return 4;
        if ("AggFeed".equals(origin) || "InternalFeed".equals(origin))
            return 3;
        if ("订阅源".equals(origin))
            return 2;
        return 1;
    }

    /**
     * Uses >=, so a tag of equal rank replaces the current one and the latest of equal rank wins.
     * Example: current "订阅源" (2) is kept against "内置源" (1) and replaced by "官方源" (4).
     */
    public void recordOrigin(String url, String originTag) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(originTag))
            return;
        try {
            String key = SourceHealthLedger.normalizeKey(url);
            String cur = originOfUrl.get(key);
            if (cur == null || sourcePriority(originTag) >= sourcePriority(cur)) {
                originOfUrl.put(key, originTag);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Blocking and network-bound; it runs on the caller's thread or the refresh thread. Steps run
     * in a fixed order: cache seeding, subscriptions, multicast, feed decoders, official sources,
     * bundled, operator, the two China IPTV steps, public feeds, cache observation, same-host
     * pruning and a report. Each step is wrapped on its own so one failure does not skip the rest.
     */
    public final void doRefresh() {

        // one-time self-check of the channel filter, enabled by a marker file in the external cache
        if (!sCgtnVerifyDone) {
            try {
                Context vctx = App.appContext;
                if (vctx != null) {
                    java.io.File vdir = vctx.getExternalCacheDir();
                    if (vdir != null) {
                        java.io.File vmark = new java.io.File(vdir, "zhibo_devtest.txt");
                        if (vmark.exists()) {
                            // Reads at most 512 bytes with a single read call, which may return
                            // fewer; only that prefix is searched for the keyword.
                            byte[] vbuf = new byte[(int) Math.min(vmark.length(), 512L)];
                            java.io.FileInputStream vfis = new java.io.FileInputStream(vmark);
                            int vread;
                            try {
                                vread = vfis.read(vbuf);
                            } finally {
                                vfis.close();
                            }
                            String vtext = (vread > 0) ? new String(vbuf, 0, vread, "UTF-8") : "";
                            if (vtext.contains("cgtn_verify")) {
                                sCgtnVerifyDone = true;
                                String[] vblockFixed = {
                                        "CGTN", "CGTN记录", "CGTN Documentary",
                                        "CGTN法语", "CGTN西语", "CGTN阿语", "CGTN俄语" };
                                String[] vkeepFixed = {
                                        "CCTV-4 中文国际", "CCTV4中文国际", "CCTV-1 综合",
                                        "CCTV-16 奥林匹克", "东方卫视", "CCTV世界地理" };
                                int vb = 0;
                                for (int vi = 0; vi < vblockFixed.length; vi++) {
                                    String vch = vblockFixed[vi];
                                    boolean vf = isOverseaChannelName(vch);
                                    if (vf)
                                        vb++;
                                    Log.w("P2P-LIVE", "CGTN_VERIFY block ch=" + vch
                                            + " forbidden=" + vf + (vf ? " OK" : " ✗LEAK"));
                                }
                                int vk = 0;
                                for (int vi = 0; vi < vkeepFixed.length; vi++) {
                                    String vch = vkeepFixed[vi];
                                    boolean vf = isOverseaChannelName(vch);
                                    if (!vf)
                                        vk++;
                                    Log.w("P2P-LIVE", "CGTN_VERIFY keep ch=" + vch
                                            + " forbidden=" + vf + (vf ? " ✗OVERBLOCK" : " OK"));
                                }
                                Log.w("P2P-LIVE", "CGTN_VERIFY_DONE block=" + vb + "/" + vblockFixed.length
                                        + " keep_ok=" + vk + "/" + vkeepFixed.length
                                        + ((vb == vblockFixed.length && vk == vkeepFixed.length)
                                                ? " ★ALL_PASS" : " ✗FAIL"));
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w("P2P-LIVE", "CGTN_VERIFY err=" + t);
            }
        }

        int okSubs = 0;
        try {
            // The cache seeds the pool before the network fetch, so a failed fetch still leaves
            // cached URLs in place.
            QualitySubscriptionCache.getInstance()
                    .seedFromCache(this, App.appContext);
        } catch (Throwable ignored) {
        }
        String[] texts = fetchAllSubscriptions();

        for (int i = 0; i < SUBSCRIPTIONS.length; i++) {
            String decoded = decodeSubscription(i);
            String text = i < texts.length ? texts[i] : null;
            if (TextUtils.isEmpty(text))
                continue;
            okSubs++;
            // Minimal M3U parsing: an #EXTINF line sets the channel to the text after its last
            // comma and flags 4K, 2160, 1440 or UHD entries. For example, "#EXTINF:-1
            // tvg-id=\"x\",CCTV-1 综合" sets "CCTV-1 综合", which is stored under "cctv1".
            String[] lines = text.split("\\r?\\n");
            String currentChannel = null;
            boolean skipNextUrl = false;
            for (String rawLine : lines) {
                String line = rawLine.trim();
                if (line.startsWith("#EXTINF")) {
                    int comma = line.lastIndexOf(',');
                    if (comma >= 0) {
                        currentChannel = line.substring(comma + 1)
                                .trim();
                    } else {
                        currentChannel = null;
                    }
                    String lower = line.toLowerCase();
                    skipNextUrl = lower.contains("4k") || lower.contains("2160") || lower.contains("1440")
                            || lower.contains("uhd");
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Only the first non-comment line after an #EXTINF can be stored, because the
                    // channel and the skip flag reset after each such line. These URLs bypass
                    // addSource: they are appended at the end of the set, and only its Qingting
                    // check is repeated here.
                    if (!skipNextUrl && !TextUtils.isEmpty(currentChannel)
                            && (line.startsWith("http://") || line.startsWith("https://"))
                            && !isQingtingUrl(line)) {

                        String canon = normalizeChannelName(currentChannel);
                        if (!TextUtils.isEmpty(canon)) {
                            LinkedHashSet<String> set = pool.get(canon);
                            if (set == null) {
                                LinkedHashSet<String> fresh = new LinkedHashSet<>();
                                LinkedHashSet<String> witness = pool.putIfAbsent(canon, fresh);
                                set = witness != null ? witness : fresh;
                            }
                            synchronized (set) {
                                set.add(line);
                            }
                            // Listed URLs seeded from the cache are tagged too, so the cache keeps
                            // them fresh; recordOrigin never lowers a higher tag.
                            recordOrigin(line, "订阅源");

                        }
                    }
                    currentChannel = null;
                    skipNextUrl = false;
                }
            }
        }

        // The interval clock restarts only when some subscription delivered text, so a fully
        // failed fetch lets refreshInBackground try again immediately.
        if (okSubs > 0) {
            lastRefreshMs = System.currentTimeMillis();
        }

        try {
            MulticastSourceProvider.getInstance()
                    .materialize();
        } catch (Throwable ignored) {
        }

        try {
            AggFeedDecoder.getInstance()
                    .refreshAndInject(App.appContext);
            InternalFeedDecoder.getInstance()
                    .injectChannels(App.appContext);
        } catch (Throwable ignored) {
        }

        try {
            VerifyLog.init(App.appContext);
            OfficialSourceResolver.injectAllAndLogStats(this);
        } catch (Throwable ignored) {
        }

        try {
            loadBundledSources(App.appContext);
        } catch (Throwable ignored) {
        }

        try {
            loadOperatorSources(App.appContext);
        } catch (Throwable ignored) {
        }

        try {
            ChinaIptvDecoder.getInstance()
                    .applySources(App.appContext);
        } catch (Throwable ignored) {
        }

        try {
            ChinaIptvUpdater.getInstance()
                    .triggerUpdate(App.appContext);
        } catch (Throwable ignored) {
        }

        try {
            PublicFeedDecoder.getInstance()
                    .refreshFeeds(App.appContext);
        } catch (Throwable ignored) {
        }

        try {
            QualitySubscriptionCache.getInstance()
                    .observe(this, App.appContext);
        } catch (Throwable ignored) {
        }

        // keep only the first source per host in each channel
        try {
            int redundantRemoved = 0;
            int redundantScanned = 0;
            int channelsTouched = 0;
            for (Map.Entry<String, LinkedHashSet<String>> ge : pool.entrySet()) {
                LinkedHashSet<String> set = ge.getValue();
                synchronized (set) {
                    java.util.HashSet<String> seenHosts = new java.util.HashSet<>();
                    java.util.ArrayList<String> drop = new java.util.ArrayList<>();
                    for (String u : set) {
                        redundantScanned++;
                        String host = null;
                        try {
                            host = (new java.net.URL(u)).getHost();
                        } catch (Throwable ignored) {
                        }
                        if (host == null)
                            continue;
                        if (!seenHosts.add(host)) {
                            drop.add(u);
                        }
                    }
                    // Drops are collected during iteration and removed afterwards, because
                    // removing while iterating the set would throw
                    // ConcurrentModificationException.
                    if (!drop.isEmpty()) {
                        set.removeAll(drop);
                        redundantRemoved += drop.size();
                        channelsTouched++;
                    }
                }
            }
            if (VerifyLog.enabled)
                Log.w("QUALSUB", "poolSameHostDedup removedRedundant=" + redundantRemoved
                        + " ofTotal=" + redundantScanned + " channelsAffected=" + channelsTouched
                        + " pooledChannels=" + pool.size());
        } catch (Throwable ignored) {
        }

        int totalSrcs = 0;
        int chCount = pool.size();
        for (LinkedHashSet<String> v : pool.values())
            totalSrcs += v.size();
        int opTagged = operatorOfUrl.size();
        int cctv1Count = 0;
        // "cctv1" and "东方卫视" are the keys normalizeChannelName produces for those channels, so
        // these counts track two sample channels in the report.
        LinkedHashSet<String> cctv1 = pool.get("cctv1");
        if (cctv1 != null)
            cctv1Count = cctv1.size();
        int dongfangCount = 0;
        LinkedHashSet<String> dongfang = pool.get("东方卫视");
        if (dongfang != null)
            dongfangCount = dongfang.size();
        try {
            JSONObject rep = new JSONObject();
            rep.put("channels", chCount);
            rep.put("totalSources", totalSrcs);
            rep.put("operatorTagged", opTagged);
            rep.put("okSubs", okSubs);
            rep.put("cctv1", cctv1Count);
            rep.put("dongfang", dongfangCount);
            SystemChecks.report(App.appContext, "sourcepool", rep);
        } catch (Throwable ignored) {
        }
    }

    public void refreshNow() {
        // Checking and setting the flag under one lock lets only one caller start a refresh.
        boolean running;
        // The same monitor as refreshInBackground, so a claim here and a claim there cannot both
        // succeed.
        synchronized (this) {
            running = refreshing;
            refreshing = true;
        }
        // A caller that finds a refresh running polls every 150 ms for up to 25 s, or until
        // interrupted, and then returns without starting its own refresh.
        if (running) {
            long deadline = System.currentTimeMillis() + 25000L;
            while (refreshing && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(150L);
                } catch (InterruptedException ie) {
                    break;
                }
            }
            return;
        }
        // Both paths clear refreshing and set refreshAttempted, so a throwing doRefresh does not
        // leave later refreshes blocked.
        try {
            doRefresh();
        } catch (Throwable t) {
            try {
                t.getMessage();
            } finally {
                refreshing = false;
                refreshAttempted = true;
            }
            return;
        }
        refreshing = false;
        refreshAttempted = true;
    }

    /**
     * Does nothing while a refresh is claimed or within six hours of the last successful one.
     * refreshing is set before the thread starts, so a second call arriving in between sees it and
     * returns.
     */
    public synchronized void refreshInBackground() {
        if (refreshing)
            return;
        if (lastRefreshMs > 0L) {
            long age = System.currentTimeMillis() - lastRefreshMs;
            if (age < REFRESH_INTERVAL_MS)
                return;
        }
        refreshing = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    SourcePoolManager.this.doRefresh();
                } catch (Throwable t) {
                    try {
                        t.getMessage();
                    } finally {
                        refreshing = false;
                        refreshAttempted = true;
                    }
                    return;
                }
                refreshing = false;
                refreshAttempted = true;
            }
        }, "source-pool-refresh").start();
    }
}
