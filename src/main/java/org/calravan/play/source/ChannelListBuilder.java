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
     * Returns {"channels":[{name, channels:[{name, channelId, stream_urls}]}]} with groups in list
     * order. Any exception gives {"channels":[]} instead of throwing. A null urlMap leaves every
     * entry without URLs, so only the two exempt groups keep channels.
     */
    public static String buildChannelJson(List<ChannelRoster.Group> groups, Map<String, List<String>> urlMap) {
        try {
            JSONArray groupArray = new JSONArray();
            for (ChannelRoster.Group group : groups) {
                JSONObject chObj = new JSONObject();
                chObj.put("name", group.name);
                JSONArray channels = new JSONArray();
                // Groups other than CCTV and satellite drop channels that have no URLs
                boolean strictListBuild = !"央视频道".equals(group.name) && !"卫视频道".equals(group.name);
                List<String> listBuildWe = new ArrayList<>();
                List<String> listBuildCo = new ArrayList<>();
                for (ChannelRoster.Entry entry : group.entries) {
                    // Entries whose display name SourcePoolManager classes as overseas are skipped
                    // in every group, before any URL lookup.
                    if (SourcePoolManager.isOverseaChannelName(entry.displayName)) {
                        continue;
                    }
                    List<String> getListBuildUrls = urlMap != null ? urlMap.get(entry.getKey()) : null;
                    // True when some URL uses a scheme other than http(s)
                    boolean anyHttpSeen = false;
                    if (getListBuildUrls != null) {
                        for (String probeSrc : getListBuildUrls) {
                            if (probeSrc != null && probeSrc.contains("://") && !probeSrc.startsWith("http")) {
                                anyHttpSeen = true;
                                break;
                            }
                        }
                    }
                    // An entry is dropped only in a strict group, and only when its URL list is
                    // missing or empty. In the two exempt groups it is kept with an empty
                    // stream_urls array.
                    boolean emitListUrls = !(strictListBuild && (getListBuildUrls == null || getListBuildUrls.isEmpty()));
                    if (!emitListUrls) {
                        if (anyHttpSeen) {
                            listBuildCo.add(entry.displayName);
                        }
                        continue;
                    }
                    JSONObject chItem = new JSONObject();
                    chItem.put("name", entry.displayName);
                    chItem.put("channelId", "");
                    JSONArray ccs = new JSONArray();
                    if (getListBuildUrls != null) {
                        for (String u : getListBuildUrls) {
                            // Null and empty strings are skipped, so stream_urls can be shorter
                            // than the list, or empty when every URL is blank.
                            if (u != null && !u.isEmpty()) {
                                ccs.put(u);
                            }
                        }
                    }
                    chItem.put("stream_urls", ccs);
                    channels.put(chItem);
                    if (anyHttpSeen) {
                        listBuildWe.add(entry.displayName);
                    }
                    ccs.length();
                    ccs.length();
                }
                if (strictListBuild && VerifyLog.enabled && (!listBuildWe.isEmpty() || !listBuildCo.isEmpty())) {
                    VerifyLog.log("list_build group=" + group.name
                            + " weallIn=" + listBuildWe
                            + " weallFltSourceless=" + listBuildCo);
                }
                chObj.put("channels", channels);
                groupArray.put(chObj);
            }
            JSONObject root = new JSONObject();
            root.put("channels", groupArray);
            groupArray.length();
            return root.toString();
        } catch (Throwable e) {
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
     * Each distinct key gets one URL list. The first entry with a key wins, and later duplicates
     * across groups are skipped. Curated URLs come before pool URLs, and the LinkedHashSet drops
     * repeats while keeping that order: curated [a,b] plus pool [b,c] gives [a,b,c].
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
                for (String c6 : CuratedSources.getChannelSources(key)) {
                    if (isUsableUrl(c6)) {
                        merged.add(c6);
                    }
                }
                for (String idol : SourcePoolManager.getInstance().getChannelSources(key)) {
                    if (isUsableUrl(idol)) {
                        merged.add(idol);
                    }
                }
                map.put(key, new ArrayList<>(merged));
            }
        }
        return map;
    }

    /**
     * Rejects null and any URL containing either substring anywhere, not only in the host. Empty
     * strings pass.
     */
    public static boolean isUsableUrl(String url) {
        return url != null && !url.contains("catvod") && !url.contains("gdsztw");
    }

}
