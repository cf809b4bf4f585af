/*
 * Builds the ordered channel groups the player shows by filtering the channel names held by
 * SourcePoolManager. Two fixed lists, CCTV and satellite, always lead the result; the remaining
 * groups come from substring matching against a province whitelist and per-genre keyword tables. A
 * channel survives only if it passes the junk and overseas filters and at least one of its source
 * URLs is usable and not dead or cooling down in SourceHealthLedger. buildGroups and
 * buildPrimaryGroups install a per-thread health cache for the length of one build, so each
 * channel key is checked at most once across all groups of that build.
 */
package org.calravan.play.source;

import android.util.Log;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Has only static members and nested value types; every public method works on the shared static
 * tables below plus the live channel pool.
 */
public final class ChannelRoster {
    /**
     * Group titles; the province group is titled separately from the detected province name plus
     * "频道".
     */
    public static final String GROUP_CCTV = "央视频道";
    public static final String GROUP_SATELLITE = "卫视频道";
    public static final String GROUP_LOCAL = "地方频道";
    public static final String GROUP_NEWS = "新闻时事";
    public static final String GROUP_MOVIE = "影视剧场";
    public static final String GROUP_VARIETY = "综艺娱乐";
    public static final String GROUP_FINANCE = "财经看点";
    public static final String GROUP_KIDS = "动漫少儿";
    public static final String GROUP_OPERA = "戏曲戏剧";

    /**
     * Fixed CCTV roster; its order is the display order, and the same list object is put into each
     * CCTV group, so callers must not modify a group's entries.
     */
    private static final List<Entry> CCTV = toEntries(
            "CCTV-1 综合",
            "CCTV-2 财经",
            "CCTV-3 综艺",
            "CCTV-4 中文国际",
            "CCTV-5 体育",
            "CCTV-5+ 体育赛事",
            "CCTV-6 电影",
            "CCTV-7 国防军事",
            "CCTV-8 电视剧",
            "CCTV-9 纪录",
            "CCTV-10 科教",
            "CCTV-11 戏曲",
            "CCTV-12 社会与法",
            "CCTV-13 新闻",
            "CCTV-14 少儿",
            "CCTV-15 音乐",
            "CCTV-16 奥林匹克",
            "CCTV-17 农业农村"
    );

    /**
     * Fixed satellite roster, shared the same way as the CCTV list; its normalized keys are also
     * used to keep these channels out of the local and province groups.
     */
    private static final List<Entry> SATELLITE = toEntries(
            "江苏卫视",
            "浙江卫视",
            "东方卫视",
            "安徽卫视",
            "山东卫视",
            "江西卫视",
            "东南卫视",
            "广东卫视",
            "深圳卫视",
            "广西卫视",
            "海南卫视",
            "湖南卫视",
            "湖北卫视",
            "河南卫视",
            "四川卫视",
            "重庆卫视",
            "云南卫视",
            "贵州卫视",
            "陕西卫视",
            "甘肃卫视",
            "宁夏卫视",
            "新疆卫视",
            "青海卫视",
            "北京卫视",
            "天津卫视",
            "河北卫视",
            "山西卫视",
            "内蒙古卫视",
            "辽宁卫视",
            "吉林卫视",
            "黑龙江卫视",
            "西藏卫视",
            "兵团卫视",
            "农林卫视",
            "厦门卫视",
            "大湾区卫视"
    );

    // Per-thread cache of source health results, only present while a group build is running
    private static final ThreadLocal<Map<String, Boolean>> SMOOTH_CACHE =
            new ThreadLocal<Map<String, Boolean>>();

    /**
     * One channel as shown to the user; the display name is the only state, and lookups into the
     * source pool go through its normalized key.
     */
    public static final class Entry {
        public final String displayName;

        public Entry(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Normalizes on every call rather than storing the result, so the key always follows the
         * current rules of SourcePoolManager.normalizeChannelName.
         */
        public String getKey() {
            return SourcePoolManager.normalizeChannelName(displayName);
        }
    }

    /**
     * Pairs a title with the list it was given; the list is stored as passed, so a group may share
     * a static roster.
     */
    public static final class Group {
        public final String name;
        public final List<Entry> entries;

        public Group(String name, List<Entry> entries) {
            this.name = name;
            this.entries = entries;
        }
    }

    /**
     * Wraps each name in an Entry, keeping argument order, which becomes the on-screen order of
     * the fixed groups.
     */
    public static List<Entry> toEntries(String... names) {
        List<Entry> out = new ArrayList<Entry>(names.length);
        for (String name : names) {
            out.add(new Entry(name));
        }
        return out;
    }

    /**
     * Province name to extra name fragments that mark a channel as belonging to that province;
     * insertion order matters because indexOfProvince returns the position in this order.
     */
    private static final Map<String, String[]> LOCAL_WHITELIST = new LinkedHashMap<String, String[]>();

    static {
        // Fragments are matched as substrings, so they need not be city names: a station or brand
        // fragment works too, and a short fragment can claim names from other provinces if its
        // province comes earlier.
        LOCAL_WHITELIST.put("广东", new String[]{"广州", "深圳", "珠海", "汕头", "佛山", "韶关", "湛江", "肇庆", "江门", "茂名", "惠州", "梅州", "汕尾", "河源", "阳江", "清远", "东莞", "中山", "潮州", "揭阳", "云浮", "顺德", "南海", "番禺", "珠江", "南方", "岭南", "信宜", "开平"});
        LOCAL_WHITELIST.put("江苏", new String[]{"南京", "苏州", "无锡", "常州", "徐州", "南通", "扬州", "盐城", "淮安", "连云港", "镇江", "泰州", "宿迁", "荔枝", "城市"});
        LOCAL_WHITELIST.put("浙江", new String[]{"杭州", "宁波", "温州", "嘉兴", "湖州", "绍兴", "金华", "衢州", "舟山", "台州", "丽水", "钱江", "奉化", "上虞", "东阳", "云和", "余姚", "余杭", "兰溪", "嵊州", "嵊泗", "平湖", "庆元", "开化", "文成", "新昌", "普陀", "松阳", "武义", "永嘉", "洞头", "缙云", "苍南", "萧山", "衢江", "诸暨", "象山", "遂昌", "青田", "龙泉", "龙游"});
        LOCAL_WHITELIST.put("山东", new String[]{"济南", "青岛", "淄博", "枣庄", "东营", "烟台", "潍坊", "济宁", "泰安", "威海", "日照", "临沂", "德州", "聊城", "滨州", "菏泽", "齐鲁"});
        LOCAL_WHITELIST.put("河南", new String[]{"郑州", "开封", "洛阳", "平顶山", "安阳", "鹤壁", "新乡", "焦作", "濮阳", "许昌", "漯河", "三门峡", "南阳", "商丘", "信阳", "周口", "驻马店"});
        LOCAL_WHITELIST.put("河北", new String[]{"石家庄", "唐山", "保定", "邯郸", "秦皇岛", "张家口", "承德", "沧州", "廊坊", "衡水", "邢台", "燕赵", "任丘", "兴隆", "平泉", "昌黎", "清河", "滦平"});
        LOCAL_WHITELIST.put("四川", new String[]{"成都", "绵阳", "德阳", "自贡", "攀枝花", "泸州", "广元", "遂宁", "内江", "乐山", "南充", "宜宾", "达州", "雅安", "康巴"});
        LOCAL_WHITELIST.put("湖北", new String[]{"武汉", "黄石", "十堰", "宜昌", "襄阳", "鄂州", "荆门", "孝感", "荆州", "黄冈", "咸宁", "随州", "长江"});
        LOCAL_WHITELIST.put("湖南", new String[]{"长沙", "株洲", "湘潭", "衡阳", "邵阳", "岳阳", "常德", "张家界", "益阳", "郴州", "永州", "怀化", "娄底", "金鹰", "湘西"});
        LOCAL_WHITELIST.put("福建", new String[]{"福州", "厦门", "泉州", "漳州", "莆田", "三明", "南平", "龙岩", "宁德", "海峡"});
        LOCAL_WHITELIST.put("安徽", new String[]{"合肥", "芜湖", "蚌埠", "淮南", "马鞍山", "安庆", "黄山", "阜阳", "宿州", "六安", "亳州", "滁州"});
        LOCAL_WHITELIST.put("辽宁", new String[]{"沈阳", "大连", "鞍山", "抚顺", "本溪", "丹东", "锦州", "营口", "盘锦", "铁岭"});
        LOCAL_WHITELIST.put("陕西", new String[]{"西安", "宝鸡", "咸阳", "渭南", "铜川", "延安", "汉中", "榆林", "安康", "商洛"});
        LOCAL_WHITELIST.put("江西", new String[]{"南昌", "赣州", "九江", "上饶", "抚州", "宜春", "吉安", "景德镇", "萍乡", "新余", "鹰潭", "崇仁", "宁都", "万载", "广丰"});
        LOCAL_WHITELIST.put("广西", new String[]{"南宁", "柳州", "桂林", "梧州", "北海", "玉林", "百色", "钦州", "贵港"});
        LOCAL_WHITELIST.put("云南", new String[]{"昆明", "曲靖", "玉溪", "保山", "昭通", "丽江", "普洱", "临沧"});
        LOCAL_WHITELIST.put("贵州", new String[]{"贵阳", "遵义", "六盘水", "安顺", "毕节", "铜仁"});
        LOCAL_WHITELIST.put("山西", new String[]{"太原", "大同", "临汾", "运城", "长治", "晋城", "阳泉", "朔州", "忻州", "吕梁", "晋中"});
        LOCAL_WHITELIST.put("黑龙江", new String[]{"哈尔滨", "齐齐哈尔", "牡丹江", "佳木斯", "大庆", "鸡西", "双鸭山", "伊春", "甘南县"});
        LOCAL_WHITELIST.put("吉林", new String[]{"长春", "吉林", "四平", "通化", "白山", "松原", "延边", "东丰", "九台", "双辽", "德惠", "敦化", "柳河", "桦甸", "梅河口", "汪清", "珲春", "磐石", "舒兰", "辉南", "靖宇", "龙井"});
        LOCAL_WHITELIST.put("甘肃", new String[]{"兰州", "天水", "嘉峪关", "金昌", "白银", "武威", "张掖", "平凉", "酒泉", "庆阳", "定西", "陇南", "西峰", "金川", "安定", "静宁", "景泰", "西和", "古浪", "永昌", "陇西", "平川", "岷县", "庄浪", "天祝", "靖远", "通渭"});
        LOCAL_WHITELIST.put("内蒙古", new String[]{"呼和浩特", "包头", "赤峰", "鄂尔多斯", "通辽", "呼伦贝尔"});
        LOCAL_WHITELIST.put("新疆", new String[]{"乌鲁木齐", "克拉玛依", "吐鲁番", "哈密", "喀什", "阿克苏", "伊犁"});
        LOCAL_WHITELIST.put("海南", new String[]{"海口", "三亚", "儋州", "三沙"});
        LOCAL_WHITELIST.put("宁夏", new String[]{"银川", "石嘴山", "吴忠", "固原", "中卫"});
        LOCAL_WHITELIST.put("青海", new String[]{"西宁", "海东", "格尔木"});
        LOCAL_WHITELIST.put("西藏", new String[]{"拉萨", "日喀则", "昌都", "林芝"});
    }

    private static final String[] LOCAL_KW = {
            "新闻综合", "新闻", "都市", "公共", "影视", "经济", "经视", "民生", "生活", "文体",
            "纪实", "科教", "法治", "法制", "导视", "乡村", "农村", "都会", "资讯"
    };

    /**
     * Case-sensitive substrings that disqualify a name in isLocalChannel; "mv" and "music"
     * therefore only match lower-case text.
     */
    private static final String[] LOCAL_JUNK = {
            "欢乐购", "养生", "好物", "推荐", "购物", "商城", "轮播", "测试", "颐养",
            "回看", "点播", "预告", "广告", "热门", "直播", "mv", "music"
    };

    /**
     * Genre keyword tables for addKeywordGroup; matching is by substring, so one channel can
     * appear in several genre groups.
     */
    private static final String[] KW_NEWS = {"新闻", "综合", "资讯"};
    private static final String[] KW_MOVIE = {"电影", "影视", "剧场", "电视剧", "影院", "佳片", "影迷"};
    private static final String[] KW_VARIETY = {"综艺", "娱乐", "歌舞", "相声", "音乐"};
    /**
     * Finance shares "新闻" and "资讯" with news; the exclude list drops any name containing "综合", so
     * "CCTV-13 新闻" lands in finance while "CCTV-1 综合" does not.
     */
    private static final String[] KW_FINANCE = {"财经", "新闻", "资讯", "证券", "股市", "经济"};
    private static final String[] KW_FINANCE_EXCLUDE = {"综合"};
    private static final String[] KW_KIDS = {"动漫", "少儿", "卡通", "动画", "儿童", "亲子"};
    private static final String[] KW_OPERA = {"戏曲", "戏剧", "广场舞"};
    /**
     * Used as a required keep-list: an opera candidate must also contain one of these, so "河南戏曲"
     * is dropped while "CCTV-11 戏曲" stays.
     */
    private static final String[] OPERA_ONLY_KEEP = {"CCTV-11", "岭南戏曲"};

    /**
     * Checked against the lower-cased name, which is why Latin entries such as "newtv" are written
     * in lower case; Chinese entries are unaffected by lower-casing.
     */
    private static final String[] JUNK_NAME_KW = {
            "甄子丹","成龙","李连杰","周星驰","周润发","刘德华","吴京","洪金宝","元彪","赵文卓",
            "古天乐","梁朝伟","林正英","李小龙","张国荣","张学友","郭富城","黎明","释小龙","吴孟达","张家辉",
            "刘青云","任达华","黄秋生","曾志伟","谢霆锋","王祖贤","林青霞","张曼玉","巩俐","章子怡","赵薇",
            "周迅","舒淇","徐峥","黄渤","沈腾","王宝强","刀刀影院","昭式影院","句容影院","传媒","妇女儿童",
            "黑莓","大电影","新动漫","爱动漫","靖洋","秀场","newtv","邵式","邵氏","王晶","狄仁杰","罪犯",
            "美亚","淘娱乐","电影导视","周星星","谍战","战争","丧尸","恐怖","惊悚","僵尸","鬼","怪兽",
            "怪物","间谍","枪战","枪","犯罪","违规","违法","赌博","色情","影院娱乐","强森","灾难"
    };

    // Resolution tags such as "(1080p)" mark duplicate feeds
    private static final Pattern JUNK_RES_TAG = Pattern.compile("\\(\\d+p\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Null or empty counts as junk, so callers can skip the name without a separate check.
     */
    public static boolean isJunkName(String name) {
        if (name == null || name.isEmpty()) return true;
        // A bracketed resolution such as "湖南都市 (1080P)" matches regardless of case and rejects the
        // name.
        if (JUNK_RES_TAG.matcher(name).find()) return true;
        String low = name.toLowerCase();
        if (low.contains("geoblock") || low.contains("[geo")) return true;
        for (String kw : JUNK_NAME_KW) {
            if (low.contains(kw)) return true;
        }
        return false;
    }

    /**
     * Answers from the thread's build cache when one is installed; otherwise it scans the
     * channel's sources and stops at the first URL that is usable, has dead level zero and is not
     * cooling down.
     */
    public static boolean hasHealthySource(String key, SourcePoolManager manager) {
        Map<String, Boolean> cache = SMOOTH_CACHE.get();
        if (cache != null) {
            Boolean got = cache.get(key);
            if (got != null) return got.booleanValue();
        }
        boolean result = false;
        try {
            List<String> srcs = manager.getChannelSources(key);
            // An empty source list leaves the result false.
            if (!srcs.isEmpty()) {
                SourceHealthLedger ledger = SourceHealthLedger.getInstance();
                for (String url : srcs) {
                    if (url == null || url.isEmpty()) continue;
                    if (ChannelListBuilder.isUsableUrl(url)
                            && ledger.deadLevel(url) == 0
                            && !ledger.isCoolingDown(url)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // The result is cached even when it is false because of an exception, so a failing lookup
        // is not retried within the same build.
        if (cache != null) cache.put(key, Boolean.valueOf(result));
        return result;
    }

    /**
     * Collapses a null province or any detector failure to "", which every caller treats as
     * "province unknown" and uses to skip province matching.
     */
    public static String getCurrentProvince() {
        try {
            String p = NetworkLocaleDetector.getInstance().getProvince();
            return p != null ? p : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Requires a non-null name; rejects names with the lower-case "cctv" prefix, satellite names
     * and junk fragments before consulting the detected province.
     */
    public static boolean isLocalChannel(String displayName) {
        if (displayName.isEmpty()) return false;
        if (displayName.startsWith("cctv")) return false;
        if (displayName.contains("卫视")) return false;
        for (String junk : LOCAL_JUNK) {
            if (displayName.contains(junk)) return false;
        }
        String currentProv = getCurrentProvince();
        if (currentProv.isEmpty()) return false;
        // A name matches if it contains the province itself or any whitelist fragment of that
        // province; for example, with province "江苏", "南京新闻" matches via "南京".
        if (displayName.contains(currentProv)) return true;
        String[] kws = LOCAL_WHITELIST.get(currentProv);
        if (kws != null) {
            for (String kw : kws) {
                if (displayName.contains(kw)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the first province, in list order, whose name or any fragment occurs
     * in the name, or -1 if none does. With the whitelist order, "深圳都市" gives 0 because 广东 is
     * checked first, and "长春综合" gives the index of 吉林.
     */
    public static int indexOfProvince(String displayName, List<String> provOrder) {
        for (int i = 0; i < provOrder.size(); i++) {
            String prov = provOrder.get(i);
            if (displayName.contains(prov)) return i;
            String[] kws = LOCAL_WHITELIST.get(prov);
            if (kws != null) {
                for (String kw : kws) {
                    if (displayName.contains(kw)) return i;
                }
            }
        }
        return -1;
    }

    /**
     * Null string or null keyword array gives false; null keywords inside the array are skipped.
     */
    public static boolean containsAny(String s, String[] kws) {
        if (s == null || kws == null) return false;
        for (String k : kws) {
            if (k != null && s.contains(k)) return true;
        }
        return false;
    }

    /**
     * Builds one genre group from the whole channel pool and appends it to groups only if at least
     * one channel qualifies. A candidate must contain a keyword, contain no exclude and, when
     * orKeep is given, contain one of orKeep.
     */
    public static void addKeywordGroup(List<Group> groups, String title,
                                  String[] keywords, String[] excludes, String[] orKeep) {
        List<Entry> entries = new ArrayList<Entry>();
        try {
            SourcePoolManager manager = SourcePoolManager.getInstance();

            // Maps normalized keys back to the fixed roster names and tags them 0 for CCTV and 1
            // for satellite; any other key is shown as-is and gets type 2.
            java.util.HashMap<String, String> keyToOriginal = new java.util.HashMap<String, String>();
            java.util.HashMap<String, Integer> keyToType = new java.util.HashMap<String, Integer>();
            for (Entry e : CCTV) {
                keyToOriginal.put(e.getKey(), e.displayName);
                keyToType.put(e.getKey(), Integer.valueOf(0));
            }
            for (Entry e : SATELLITE) {
                keyToOriginal.put(e.getKey(), e.displayName);
                keyToType.put(e.getKey(), Integer.valueOf(1));
            }

            // Province order comes from the whitelist insertion order, so indices stay consistent
            // with indexOfProvince everywhere.
            List<String> provOrder = new ArrayList<String>(LOCAL_WHITELIST.keySet());

            java.util.ArrayList<Object[]> items = new java.util.ArrayList<Object[]>();

            // Each item is {type, display name, province index}; the overseas check runs on both
            // the display name and the raw key because they differ for roster channels.
            for (String key : manager.getChannelNames()) {
                if (key == null || key.isEmpty()) continue;
                String dispName = keyToOriginal.containsKey(key) ? keyToOriginal.get(key) : key;
                if (SourcePoolManager.isOverseaChannelName(dispName)) continue;
                if (SourcePoolManager.isOverseaChannelName(key)) continue;
                if (isJunkName(dispName)) continue;
                if (!containsAny(dispName, keywords)) continue;
                if (excludes != null && containsAny(dispName, excludes)) continue;
                if (orKeep != null && !containsAny(dispName, orKeep)) continue;
                // The health check runs last so that the cheaper name filters avoid source
                // lookups.
                if (!hasHealthySource(key, manager)) continue;
                int chType = keyToType.containsKey(key) ? keyToType.get(key).intValue() : 2;
                // Only type-2 channels get a province index; CCTV and satellite items carry -1 and
                // are sorted by name instead.
                int provIdx = (chType == 2) ? indexOfProvince(dispName, provOrder) : -1;
                items.add(new Object[]{Integer.valueOf(chType), dispName, Integer.valueOf(provIdx)});
            }

            // Counts matched type-2 items per province index so the sort can put provinces with
            // more channels first.
            java.util.HashMap<Integer, Integer> provCount = new java.util.HashMap<Integer, Integer>();
            for (Object[] it : items) {
                if (((Integer) it[0]).intValue() != 2) continue;
                int pi = ((Integer) it[2]).intValue();
                if (pi < 0) continue;
                Integer pc = provCount.get(Integer.valueOf(pi));
                provCount.put(Integer.valueOf(pi), Integer.valueOf(pc == null ? 1 : pc.intValue() + 1));
            }

            // CCTV, then satellite, then other channels grouped by province (larger provinces first)
            Collections.sort(items, new Comparator<Object[]>() {
                // Orders by type, then for type 2 places province-matched items before unmatched
                // ones; among matched items the larger province wins, then the earlier whitelist
                // position, then the name. Example: three 河南 items and one 广东 item put all of 河南
                // first even though 广东 is earlier in the whitelist.
                public int compare(Object[] a, Object[] b) {
                    int ta = ((Integer) a[0]).intValue();
                    int tb = ((Integer) b[0]).intValue();
                    if (ta != tb) return ta - tb;
                    if (ta != 2) return ((String) a[1]).compareTo((String) b[1]);
                    int pa = ((Integer) a[2]).intValue();
                    int pb = ((Integer) b[2]).intValue();
                    boolean noA = pa < 0, noB = pb < 0;
                    if (noA != noB) return noA ? 1 : -1;
                    if (noA) return ((String) a[1]).compareTo((String) b[1]);
                    Integer ca = provCount.get(Integer.valueOf(pa));
                    Integer cb = provCount.get(Integer.valueOf(pb));
                    int na = (ca == null) ? 0 : ca.intValue();
                    int nb = (cb == null) ? 0 : cb.intValue();
                    if (na != nb) return nb - na;
                    if (pa != pb) return pa - pb;
                    return ((String) a[1]).compareTo((String) b[1]);
                }
            });

            // Entries are filled only after the sort, so an exception anywhere earlier leaves the
            // list empty and the group is left out.
            for (Object[] it : items) {
                entries.add(new Entry((String) it[1]));
            }
        } catch (Throwable ignored) {
        }
        if (!entries.isEmpty()) {
            groups.add(new Group(title, entries));
            // Verification log, enabled only by a marker in the developer test file
            try {
                android.content.Context c = org.calravan.play.base.App.context;
                if (c != null) {
                    java.io.File d = c.getExternalCacheDir();
                    if (d != null) {
                        java.io.File f = new java.io.File(d, "zhibo_devtest.txt");
                        if (f.exists()) {
                            byte[] buf = new byte[(int) Math.min(f.length(), 512)];
                            java.io.FileInputStream fis = new java.io.FileInputStream(f);
                            int n;
                            try {
                                n = fis.read(buf);
                            } finally {
                                fis.close();
                            }
                            String flag = n > 0 ? new String(buf, 0, n, "UTF-8") : "";
                            if (flag.contains("catgroup_verify")) {
                                StringBuilder sb = new StringBuilder();
                                // Logs at most the first 15 names, comma-separated.
                                for (int i = 0; i < entries.size() && i < 15; i++) {
                                    if (i > 0) sb.append(",");
                                    sb.append(entries.get(i).displayName);
                                }
                                Log.w("P2P-LIVE", "CATGROUP_VERIFY 组=" + title
                                        + " count=" + entries.size() + " 前15=[" + sb + "]");
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Lighter build that yields CCTV, satellite and, when the province is known and has healthy
     * local channels, a province group.
     */
    public static List<Group> buildPrimaryGroups() {
        Map<String, Boolean> cache = SMOOTH_CACHE.get();
        // Only the call that installed the cache removes it, so a nested build on the same thread
        // keeps using the outer build's cache.
        boolean isOwner = (cache == null);
        if (isOwner) SMOOTH_CACHE.set(new HashMap<String, Boolean>());
        try {
            List<Group> groups = new ArrayList<Group>();
            groups.add(new Group(GROUP_CCTV, CCTV));
            groups.add(new Group(GROUP_SATELLITE, SATELLITE));
            List<Entry> localEntries = findLocalEntries();
            if (!localEntries.isEmpty()) {
                String prov = getCurrentProvince();
                if (!prov.isEmpty()) {
                    groups.add(new Group(prov + "频道", localEntries));
                }
            }
            return groups;
        } finally {
            // Removal in finally keeps results from leaking into a later build on this thread,
            // even when an exception escapes.
            if (isOwner) SMOOTH_CACHE.remove();
        }
    }

    /**
     * Full build wrapped in the per-thread health cache; prefer this over calling buildAllGroups
     * directly, which would recheck health for every group.
     */
    public static List<Group> buildGroups() {
        Map<String, Boolean> cache = SMOOTH_CACHE.get();
        boolean isOwner = (cache == null);
        if (isOwner) SMOOTH_CACHE.set(new HashMap<String, Boolean>());
        try {
            return buildAllGroups();
        } finally {
            if (isOwner) SMOOTH_CACHE.remove();
        }
    }

    /**
     * Assembles the groups in display order: CCTV, satellite, all-province local group,
     * detected-province group, then the six genre groups. Channels can repeat across these groups.
     */
    public static List<Group> buildAllGroups() {
        List<Group> groups = new ArrayList<Group>();

        groups.add(new Group(GROUP_CCTV, CCTV));
        groups.add(new Group(GROUP_SATELLITE, SATELLITE));

        List<Entry> localEntries = new ArrayList<Entry>();
        try {
            Set<String> predefinedKeys = new HashSet<String>();
            for (Entry e : CCTV) {
                predefinedKeys.add(e.getKey());
            }
            for (Entry e : SATELLITE) {
                predefinedKeys.add(e.getKey());
            }

            SourcePoolManager manager = SourcePoolManager.getInstance();
            java.util.List<String> provOrder = new java.util.ArrayList<String>(LOCAL_WHITELIST.keySet());

            java.util.ArrayList<Object[]> items = new java.util.ArrayList<Object[]>();

            for (String key : manager.getChannelNames()) {
                if (key == null || key.isEmpty()) continue;
                // Channels already shown in the fixed rosters, and names that look like CCTV or
                // satellite, never enter the local group.
                if (key.startsWith("cctv") || key.contains("卫视")) continue;
                if (predefinedKeys.contains(key)) continue;
                if (SourcePoolManager.isOverseaChannelName(key)) continue;
                if (isJunkName(key)) continue;
                int provIdx = indexOfProvince(key, provOrder);
                // A name that matches no province is dropped here, so every item below has a valid
                // index and a count.
                if (provIdx < 0) continue;
                if (!hasHealthySource(key, manager)) continue;
                items.add(new Object[]{Integer.valueOf(provIdx), key});
            }

            // Every item is counted, so the lookups in the comparator below never return null.
            java.util.HashMap<Integer, Integer> provCount = new java.util.HashMap<Integer, Integer>();
            for (Object[] it : items) {
                Integer pi = (Integer) it[0];
                Integer c = provCount.get(pi);
                provCount.put(pi, Integer.valueOf(c == null ? 1 : c.intValue() + 1));
            }

            // Provinces with more channels first, then whitelist order, then name
            Collections.sort(items, new Comparator<Object[]>() {
                // Larger provinces first, then whitelist order, then name; with four 四川 channels
                // and two 广东 channels, 四川 comes first.
                public int compare(Object[] a, Object[] b) {
                    int pa = ((Integer) a[0]).intValue();
                    int pb = ((Integer) b[0]).intValue();
                    int ca = provCount.get(Integer.valueOf(pa)).intValue();
                    int cb = provCount.get(Integer.valueOf(pb)).intValue();
                    if (ca != cb) return cb - ca;
                    if (pa != pb) return pa - pb;
                    return ((String) a[1]).compareTo((String) b[1]);
                }
            });

            for (Object[] it : items) {
                localEntries.add(new Entry((String) it[1]));
            }
            // Runs inside the try, so a logging failure cannot add to or remove from the group.
            logLocalGroupVerify(localEntries);
        } catch (Throwable ignored) {
        }
        if (!localEntries.isEmpty()) {
            groups.add(new Group(GROUP_LOCAL, localEntries));
        }

        // Built independently of the local group above; the same channel can appear in both.
        List<Entry> provLocalEntries = findLocalEntries();
        if (!provLocalEntries.isEmpty()) {
            String prov = getCurrentProvince();
            if (!prov.isEmpty()) {
                groups.add(new Group(prov + "频道", provLocalEntries));
            }
        }

        // The genre groups are appended in this order, and each is omitted when nothing in the
        // pool qualifies.
        addKeywordGroup(groups, GROUP_NEWS, KW_NEWS, null, null);
        addKeywordGroup(groups, GROUP_MOVIE, KW_MOVIE, null, null);
        addKeywordGroup(groups, GROUP_VARIETY, KW_VARIETY, null, null);
        addKeywordGroup(groups, GROUP_FINANCE, KW_FINANCE, KW_FINANCE_EXCLUDE, null);
        addKeywordGroup(groups, GROUP_KIDS, KW_KIDS, null, null);
        addKeywordGroup(groups, GROUP_OPERA, KW_OPERA, null, OPERA_ONLY_KEEP);

        return groups;
    }

    /**
     * Returns channels of the detected province in sorted key order; an unknown province returns
     * an empty list.
     */
    public static List<Entry> findLocalEntries() {
        List<Entry> entries = new ArrayList<Entry>();
        try {
            String currentProv = getCurrentProvince();

            Set<String> predefinedKeys = new java.util.HashSet<String>();
            for (Entry e : CCTV) predefinedKeys.add(e.getKey());
            for (Entry e : SATELLITE) predefinedKeys.add(e.getKey());

            // Copied before sorting so the pool's own collection is not reordered; natural String
            // order compares UTF-16 code units.
            List<String> names = new ArrayList<String>(SourcePoolManager.getInstance().getChannelNames());
            java.util.Collections.sort(names);
            for (String key : names) {
                if (key == null || key.isEmpty()) continue;
                if (key.startsWith("cctv") || key.contains("卫视")) continue;
                if (predefinedKeys.contains(key)) continue;
                if (SourcePoolManager.isOverseaChannelName(key)) continue;

                boolean isLocal = false;
                // Matches the key against the province name first and falls back to its whitelist
                // fragments, stopping at the first fragment hit.
                if (!currentProv.isEmpty()) {
                    if (key.contains(currentProv)) {
                        isLocal = true;
                    } else {
                        String[] kws = LOCAL_WHITELIST.get(currentProv);
                        if (kws != null) {
                            for (String kw : kws) {
                                if (key.contains(kw)) { isLocal = true; break; }
                            }
                        }
                    }
                }

                if (!isLocal) continue;
                // Entries are added as they pass, so an exception midway returns the channels
                // found up to that point.
                if (hasHealthySource(key, SourcePoolManager.getInstance())) {
                    entries.add(new Entry(key));
                }
            }
        } catch (Throwable ignored) {
        }
        return entries;
    }

    /**
     * Developer log for the local group, enabled only when the marker file in the external cache
     * directory contains "localgroup_verify"; every failure is swallowed.
     */
    public static void logLocalGroupVerify(List<Entry> entries) {
        try {
            android.content.Context ctx = org.calravan.play.base.App.context;
            if (ctx == null) return;
            java.io.File d = ctx.getExternalCacheDir();
            if (d == null) return;
            java.io.File f = new java.io.File(d, "zhibo_devtest.txt");
            if (!f.exists()) return;
            // Reads at most 512 bytes in one read call; a longer file or a short read can leave
            // the marker unseen.
            byte[] buf = new byte[(int) Math.min(f.length(), 512)];
            java.io.FileInputStream fis = new java.io.FileInputStream(f);
            int n;
            try {
                n = fis.read(buf);
            } finally {
                fis.close();
            }
            String flag = n > 0 ? new String(buf, 0, n, "UTF-8") : "";
            if (!flag.contains("localgroup_verify")) return;

            java.util.List<String> prov = new java.util.ArrayList<String>(LOCAL_WHITELIST.keySet());
            // Insertion-ordered counts keyed by province name; because the local group is already
            // sorted by province size, first-seen order is descending by count.
            java.util.LinkedHashMap<String, Integer> perProv = new java.util.LinkedHashMap<String, Integer>();
            for (Entry e : entries) {
                int pi = indexOfProvince(e.displayName, prov);
                // Entries with no province match are counted under "?".
                String pname = pi >= 0 ? prov.get(pi) : "?";
                Integer c = perProv.get(pname);
                perProv.put(pname, Integer.valueOf(c == null ? 1 : c.intValue() + 1));
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < entries.size() && i < 15; i++) {
                if (i > 0) sb.append(",");
                sb.append(entries.get(i).displayName);
            }
            // Logs the total, the number of provinces, the per-province counts and at most the
            // first 15 names.
            Log.w("P2P-LIVE", "LOCALGROUP_VERIFY 地方频道"
                    + " count=" + entries.size()
                    + " 省份数=" + perProv.size()
                    + " 各省频道数(降序)=" + perProv
                    + " 前15=[" + sb + "]");
        } catch (Throwable ignored) {
        }
    }
}
