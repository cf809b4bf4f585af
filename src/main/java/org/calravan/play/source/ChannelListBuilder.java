/*
 * Turns channel roster groups plus a channel-key-to-URL map into a JSON string shaped as
 * {"channels":[{"name","channels":[{"name","channelId","stream_urls"}]}]}. buildUrlMap fills that
 * map by merging curated URLs before pooled URLs for each entry key, with duplicates and unusable
 * URLs removed. The roster-based convenience methods fetch groups from ChannelRoster and pass
 * them, with either a given map or one built here, to buildChannelJson. Any throwable during the
 * build yields an empty channels array instead of an exception.
 */
package org.calravan.play.source;

import android.util.Log;

import androidx.base.VerifyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds full-roster channel JSON.
 */
public final class ChannelListBuilder {

    public static final String MARKER = "STAGE10_CHANNEL_LIST_BUILT";

    /**
     * Entries whose display name SourcePoolManager flags as oversea are skipped in every group. A
     * null urlMap means no entry has URLs, so strict groups come out empty, while the two named
     * groups keep every entry with an empty stream_urls array.
     */
    public static String buildChannelJson(List<ChannelRoster.Group> groups, Map<String, List<String>> urlMap) {
        try {
            JSONArray groupArray = new JSONArray();
            for (ChannelRoster.Group group : groups) {
                JSONObject groupObj = new JSONObject();
                groupObj.put("name", group.name);
                JSONArray channels = new JSONArray();
                // Groups other than CCTV and satellite drop channels that have no URLs
                boolean strictGroup = !"央视频道".equals(group.name) && !"卫视频道".equals(group.name);
                // These lists only collect display names for the verify log below and do not
                // change the JSON output.
                List<String> keptNonHttp = new ArrayList<>();
                List<String> droppedNonHttp = new ArrayList<>();
                for (ChannelRoster.Entry entry : group.entries) {
                    if (SourcePoolManager.isOverseaChannelName(entry.displayName)) {
                        continue;
                    }
                    List<String> urls = urlMap != null ? urlMap.get(entry.getKey()) : null;
                    // True when some URL uses a scheme other than http(s)
                    boolean nonHttpSeen = false;
                    if (urls != null) {
                        for (String src : urls) {
                            if (src != null && src.contains("://") && !src.startsWith("http")) {
                                nonHttpSeen = true;
                                break;
                            }
                        }
                    }
                    // An entry is dropped only in a strict group with a null or empty URL list. A
                    // list holding only null or empty strings is kept but ends up with an empty
                    // stream_urls array.
                    boolean keepEntry = !(strictGroup && (urls == null || urls.isEmpty()));
                    if (!keepEntry) {
                        if (nonHttpSeen) {
                            droppedNonHttp.add(entry.displayName);
                        }
                        continue;
                    }
                    JSONObject chItem = new JSONObject();
                    chItem.put("name", entry.displayName);
                    chItem.put("channelId", "");
                    JSONArray streamUrls = new JSONArray();
                    if (urls != null) {
                        for (String u : urls) {
                            if (u != null && !u.isEmpty()) {
                                streamUrls.put(u);
                            }
                        }
                    }
                    chItem.put("stream_urls", streamUrls);
                    channels.put(chItem);
                    if (nonHttpSeen) {
                        keptNonHttp.add(entry.displayName);
                    }
                }
                // Logging happens only for strict groups that saw at least one non-http URL,
                // whether the entry was kept or dropped.
                if (strictGroup && VerifyLog.enabled && (!keptNonHttp.isEmpty() || !droppedNonHttp.isEmpty())) {
                    VerifyLog.log("list_build group=" + group.name
                            + " weallIn=" + keptNonHttp
                            + " weallFltSourceless=" + droppedNonHttp);
                }
                groupObj.put("channels", channels);
                groupArray.put(groupObj);
            }
            JSONObject root = new JSONObject();
            root.put("channels", groupArray);
            return root.toString();
        } catch (Throwable e) {
            // The fallback keeps the same root shape, so consumers see zero groups rather than a
            // parse failure.
            Log.e("P2P-LIVE", "STAGE10_CHANNEL_LIST_BUILT_FAIL err=" + e.getMessage());
            return "{\"channels\":[]}";
        }
    }

    public static String buildChannelJsonFromMap(Map<String, List<String>> urlMap) {
        return buildChannelJson(ChannelRoster.buildGroups(), urlMap);
    }

    /** Builds channel JSON from the full roster with curated and pooled source URLs. */
    public static String buildChannelJsonFromRoster() {
        List<ChannelRoster.Group> groups = ChannelRoster.buildGroups();
        return buildChannelJson(groups, buildUrlMap(groups));
    }

    public static Map<String, List<String>> buildUrlMapFromRoster() {
        return buildUrlMap(ChannelRoster.buildGroups());
    }

    /**
     * The first occurrence of a key wins, so a key repeated across groups is looked up only once.
     * Curated URLs come first and the LinkedHashSet keeps first-seen order: curated [a,b] plus
     * pooled [b,c] gives [a,b,c]. Every key gets an entry, even if it is an empty list.
     */
    public static Map<String, List<String>> buildUrlMap(List<ChannelRoster.Group> groups) {
        Map<String, List<String>> map = new HashMap<>();
        for (ChannelRoster.Group group : groups) {
            for (ChannelRoster.Entry entry : group.entries) {
                String key = entry.getKey();
                if (map.containsKey(key)) {
                    continue;
                }
                LinkedHashSet<String> merged = new LinkedHashSet<>();
                for (String url : CuratedSources.getChannelSources(key)) {
                    if (isUsableUrl(url)) {
                        merged.add(url);
                    }
                }
                for (String url : SourcePoolManager.getInstance().getChannelSources(key)) {
                    if (isUsableUrl(url)) {
                        merged.add(url);
                    }
                }
                map.put(key, new ArrayList<>(merged));
            }
        }
        return map;
    }

    /**
     * Rejects null and any URL containing either substring anywhere, with case-sensitive matching.
     */
    public static boolean isUsableUrl(String url) {
        return url != null && !url.contains("catvod") && !url.contains("gdsztw");
    }

}
