package org.calravan.play.source;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.calravan.play.base.App;
import org.calravan.play.source.miguofficial.MiguConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built-in curated channel sources loader.
 * Data asset: assets/curated_channel_sources.enc,
 * decrypted on demand through SourceVault.
 */
public final class CuratedSources {
    /**
     * Prefix for the load-failure log message.
     */
    public static final String MARKER = "STAGE10_CURATED_SOURCES";
    private static final String ASSET = "curated_channel_sources.enc";
    /** channelName -> ordered list of source URIs */
    private static volatile Map<String, List<String>> cache;

    /**
     * Double-checked locking on the volatile cache runs the load once, even when several threads
     * make the first call at the same time. A failed load still stores whatever partial map it
     * built, so the load is never retried. A known name returns the cached list instance itself,
     * and an unknown name gets a fresh empty list.
     */
    public static List<String> getChannelSources(String channelName) {
        if (cache == null) {
            synchronized (CuratedSources.class) {
                if (cache == null) cache = loadChannelSources();
            }
        }
        List<String> list = cache.get(channelName);
        return list == null ? new ArrayList<String>() : list;
    }

    public static Map<String, List<String>> loadChannelSources() {
        Map<String, List<String>> out = new HashMap<String, List<String>>();
        try {
            String json = SourceVault.decryptAsset(App.appContext, ASSET);
            JSONObject channels = (json == null) ? null : new JSONObject(json).optJSONObject("channels");
            if (channels != null) {
                Iterator<String> it = channels.keys();
                while (it.hasNext()) {
                    String raw = it.next();
                    // Raw keys that normalize to the same name merge into one list, in
                    // key-iteration order; null or empty names are dropped.
                    String nm = SourcePoolManager.normalizeChannelName(raw);
                    if (nm == null || nm.isEmpty()) continue;
                    JSONArray arr = channels.optJSONArray(raw);
                    if (arr == null) continue;
                    List<String> list = out.get(nm);
                    if (list == null) { list = new ArrayList<String>(); out.put(nm, list); }
                    for (int i = 0; i < arr.length(); i++) {
                        String uri = arr.optString(i);
                        if (uri != null && !uri.isEmpty()) list.add(uri);
                    }
                }
            }
            // Every MiguConfig channel also gets a migu:// source, unless it already has one.
            for (Map.Entry<String, String> e : MiguConfig.CHANNELS.entrySet()) {
                String nm = e.getKey();
                if (nm == null || nm.isEmpty()) continue;
                List<String> list = out.get(nm);
                if (list == null) { list = new ArrayList<String>(); out.put(nm, list); }
                String uri = "migu://" + nm;
                if (!list.contains(uri)) list.add(uri);
            }
        } catch (Throwable t) {
            // Entries added before the failure remain in the returned map.
            Log.e("P2P-LIVE", MARKER + "_LOAD_FAIL err=" + t.getMessage());
        }
        return out;
    }
}
