/*
 * Mirrors one configuration payload as nested plain holders: live channel groups, jar entries,
 * several kinds of ad settings and an update notice. Nothing is computed or validated. Each getter
 * returns the stored reference, so lists are shared with callers, and fields left unset stay null,
 * false or 0. Every nested class is static, so each can be created and filled on its own without a
 * LiveChannelModel instance.
 */
package org.calravan.play.bean;

import java.util.ArrayList;
import java.util.List;

public class LiveChannelModel {
    /**
     * Top-level channel groups. Each group carries its own category list and channel item list, so
     * a channel is reached by group first, then item.
     */
    private List<ItemLiveChannelModel> channels;
    /**
     * The name fristPlayList is used as it stands by the getter and setter. No code in this class
     * reads its entries.
     */
    private List<String> fristPlayList;
    /**
     * Jar entries, each one described by a JarModel.
     */
    private List<JarModel> jarList;
    /**
     * Top-level launch names, kept apart from the blackLaunchNameList that each ad model holds for
     * itself.
     */
    private List<String> launchNameList;
    /**
     * Live ads are held as a list, while the marquee, open-screen and teaser ads are each held as
     * a single object.
     */
    private List<LiveAdsModel> liveAdsList;
    private MarqueeAdsModel marqueeAds;
    private OpenScreenAdsModel openScreenAds;
    private TeaserAdsModel teaserAds;
    private UpdateModel update;

    /**
     * One named channel group holding two lists: categories, each with exactly one stream_url, and
     * channel items, each with a list of stream_urls.
     */
    public static class ItemLiveChannelModel {
        private List<Category> categories;
        private List<ChannelItem> channels;
        private String name;

        /**
         * Pairs a name with a single stream URL string. The snake_case name stream_url is kept in
         * the field, getter and setter alike.
         */
        public static class Category {
            private String name;
            private String stream_url;

            public String getName() {
                return this.name;
            }

            public String getStream_url() {
                return this.stream_url;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setStream_url(String stream_url) {
                this.stream_url = stream_url;
            }
        }

        /**
         * A channel with an id, a name and zero or more stream URLs. stream_urls is declared as
         * ArrayList rather than List, so the setter only accepts that concrete type.
         */
        public static class ChannelItem {
            private String channelId;
            private String name;
            private ArrayList<String> stream_urls;

            public String getChannelId() {
                return this.channelId;
            }

            public String getName() {
                return this.name;
            }

            /**
             * Returns the stored list itself, so additions or removals made by the caller appear
             * in this item.
             */
            public ArrayList<String> getStream_urls() {
                return this.stream_urls;
            }

            public void setChannelId(String channelId) {
                this.channelId = channelId;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setStream_urls(ArrayList<String> stream_urls) {
                this.stream_urls = stream_urls;
            }
        }

        public List<Category> getCategories() {
            return this.categories;
        }

        public List<ChannelItem> getChannels() {
            return this.channels;
        }

        public String getName() {
            return this.name;
        }

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        public void setChannels(List<ChannelItem> channels) {
            this.channels = channels;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Holds the fields that describe one jar entry: a download url, a jar name, an md5 string, a
     * class name, a method name with its parameter strings, and an on/off flag. Values are stored
     * exactly as given.
     */
    public static class JarModel {
        private String className;
        private String jarName;
        private String md5;
        private String method;
        /**
         * Primitive boolean, so isOnOff returns false until setOnOff(true) is called.
         */
        private boolean onOff;
        private List<String> paramsList;
        private String url;

        public String getClassName() {
            return this.className;
        }

        public String getJarName() {
            return this.jarName;
        }

        public String getMd5() {
            return this.md5;
        }

        public String getMethod() {
            return this.method;
        }

        public List<String> getParamsList() {
            return this.paramsList;
        }

        public String getUrl() {
            return this.url;
        }

        public boolean isOnOff() {
            return this.onOff;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setJarName(String jarName) {
            this.jarName = jarName;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public void setOnOff(boolean onOff) {
            this.onOff = onOff;
        }

        public void setParamsList(List<String> paramsList) {
            this.paramsList = paramsList;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * One live ad entry: an image URL with an int height, an on/off flag, a sign string, a start
     * time and a list of blacklisted launch names.
     */
    public static class LiveAdsModel {
        private List<String> blackLaunchNameList;
        private int height;
        private String imgurl;
        private boolean onoff;
        private String sign;
        /**
         * The explicit 0 equals Java's default for a long, so an unset startTime reads 0 either
         * way.
         */
        private long startTime = 0;

        public List<String> getBlackLaunchNameList() {
            return this.blackLaunchNameList;
        }

        public int getHeight() {
            return this.height;
        }

        public String getImgurl() {
            return this.imgurl;
        }

        public String getSign() {
            return this.sign;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public boolean isOnoff() {
            return this.onoff;
        }

        public void setBlackLaunchNameList(List<String> blackLaunchNameList) {
            this.blackLaunchNameList = blackLaunchNameList;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setImgurl(String imgurl) {
            this.imgurl = imgurl;
        }

        public void setOnoff(boolean onoff) {
            this.onoff = onoff;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }

    /**
     * Scrolling text settings: a list of title strings, a position string, an int play count and
     * an on/off flag.
     */
    public static class MarqueeAdsModel {
        private boolean onOff;
        private int playCount;
        private String position;
        private List<String> title;

        public int getPlayCount() {
            return this.playCount;
        }

        public String getPosition() {
            return this.position;
        }

        public List<String> getTitle() {
            return this.title;
        }

        public boolean isOnOff() {
            return this.onOff;
        }

        public void setOnOff(boolean onOff) {
            this.onOff = onOff;
        }

        public void setPlayCount(int playCount) {
            this.playCount = playCount;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        /**
         * Takes a raw List, so the compiler does not check that its elements are Strings. A
         * non-String element would fail only when it is later read through getTitle as a String.
         */
        public void setTitle(List title) {
            this.title = title;
        }
    }

    /**
     * Image URL, int time, on/off flag and start time, plus two string lists, noShowAds and
     * blackLaunchNameList. The fields match TeaserAdsModel one for one.
     */
    public static class OpenScreenAdsModel {
        private List<String> blackLaunchNameList;
        private String imgUrl;
        private List<String> noShowAds;
        private boolean onOff;
        private int time;
        /**
         * Starts at 0, the same value an unset long gets by default.
         */
        private long startTime = 0;

        public List<String> getBlackLaunchNameList() {
            return this.blackLaunchNameList;
        }

        public String getImgUrl() {
            return this.imgUrl;
        }

        public List<String> getNoShowAds() {
            return this.noShowAds;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public int getTime() {
            return this.time;
        }

        public boolean isOnOff() {
            return this.onOff;
        }

        public void setBlackLaunchNameList(List<String> blackLaunchNameList) {
            this.blackLaunchNameList = blackLaunchNameList;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public void setNoShowAds(List<String> noShowAds) {
            this.noShowAds = noShowAds;
        }

        public void setOnOff(boolean onOff) {
            this.onOff = onOff;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setTime(int time) {
            this.time = time;
        }
    }

    /**
     * Same fields as OpenScreenAdsModel, but declared as a separate type, so an instance of one
     * cannot be passed where the other is expected.
     */
    public static class TeaserAdsModel {
        private List<String> blackLaunchNameList;
        private String imgUrl;
        private List<String> noShowAds;
        private boolean onOff;
        private int time;
        private long startTime = 0;

        public List<String> getBlackLaunchNameList() {
            return this.blackLaunchNameList;
        }

        public String getImgUrl() {
            return this.imgUrl;
        }

        public List<String> getNoShowAds() {
            return this.noShowAds;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public int getTime() {
            return this.time;
        }

        public boolean isOnOff() {
            return this.onOff;
        }

        public void setBlackLaunchNameList(List<String> blackLaunchNameList) {
            this.blackLaunchNameList = blackLaunchNameList;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public void setNoShowAds(List<String> noShowAds) {
            this.noShowAds = noShowAds;
        }

        public void setOnOff(boolean onOff) {
            this.onOff = onOff;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setTime(int time) {
            this.time = time;
        }
    }

    /**
     * Update notice: candidate APK URLs as a list, an int code number, text content, a version
     * name and two flags, forceUpdate and onOff.
     */
    public static class UpdateModel {
        private List<String> apkUrl;
        private int codeNumber;
        private String content;
        private boolean forceUpdate;
        private boolean onOff;
        private String versionName;

        /**
         * A list, so more than one download URL can be held for the same update.
         */
        public List<String> getApkUrl() {
            return this.apkUrl;
        }

        /**
         * Reads 0 when never set.
         */
        public int getCodeNumber() {
            return this.codeNumber;
        }

        public String getContent() {
            return this.content;
        }

        public String getVersionName() {
            return this.versionName;
        }

        public boolean isForceUpdate() {
            return this.forceUpdate;
        }

        public boolean isOnOff() {
            return this.onOff;
        }

        public void setApkUrl(List<String> apkUrl) {
            this.apkUrl = apkUrl;
        }

        public void setCodeNumber(int codeNumber) {
            this.codeNumber = codeNumber;
        }

        public void setOnOff(boolean onOff) {
            this.onOff = onOff;
        }
    }

    /**
     * Returns the stored group list itself, or null until setChannels is called.
     */
    public List<ItemLiveChannelModel> getChannels() {
        return this.channels;
    }

    public List<String> getFristPlayList() {
        return this.fristPlayList;
    }

    public List<JarModel> getJarList() {
        return this.jarList;
    }

    public List<String> getLaunchNameList() {
        return this.launchNameList;
    }

    public List<LiveAdsModel> getLiveAdsList() {
        return this.liveAdsList;
    }

    /**
     * Returns null until setMarqueeAds is called. The same holds for the other single ad objects
     * and for the update block.
     */
    public MarqueeAdsModel getMarqueeAds() {
        return this.marqueeAds;
    }

    public OpenScreenAdsModel getOpenScreenAds() {
        return this.openScreenAds;
    }

    public TeaserAdsModel getTeaserAds() {
        return this.teaserAds;
    }

    /**
     * Returns null until setUpdate is called, so isOnOff cannot be read from it before then.
     */
    public UpdateModel getUpdate() {
        return this.update;
    }

    public void setChannels(List<ItemLiveChannelModel> channels) {
        this.channels = channels;
    }

    public void setFristPlayList(List<String> fristPlayList) {
        this.fristPlayList = fristPlayList;
    }

    public void setJarList(List<JarModel> jarList) {
        this.jarList = jarList;
    }

    public void setLaunchNameList(List<String> launchNameList) {
        this.launchNameList = launchNameList;
    }

    public void setLiveAdsList(List<LiveAdsModel> liveAdsList) {
        this.liveAdsList = liveAdsList;
    }

    public void setMarqueeAds(MarqueeAdsModel marqueeAds) {
        this.marqueeAds = marqueeAds;
    }

    public void setOpenScreenAds(OpenScreenAdsModel openScreenAds) {
        this.openScreenAds = openScreenAds;
    }

    public void setTeaserAds(TeaserAdsModel teaserAds) {
        this.teaserAds = teaserAds;
    }

    public void setUpdate(UpdateModel update) {
        this.update = update;
    }
}
