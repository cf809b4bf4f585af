package androidx.base;

import android.content.Context;

import org.calravan.play.source.ChannelRoster;
import org.calravan.play.source.SourcePoolManager;
import org.calravan.play.ui.activity.LivePlayActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Maps spoken channel names onto the names the app plays. The table holds the roster's and the
 * published channel list's names, keyed by their normalised form.
 */
public class ChannelAliases {
    /** Null until load has run. */
    public static volatile HashMap<String, String> aliases;

    public static final Pattern overseaNamePattern = SourcePoolManager.OVERSEA_HMT_PATTERN;

    public static final Pattern overseaKeywordPattern = SourcePoolManager.FOREIGN_COUNTRY_PATTERN;

    public static String normalizeKey(String name) {
        return SourcePoolManager.normalizeChannelName(name);
    }

    /**
     * Rebuilds the table: roster names first, then the names of the channel list the live screen
     * reads, which win on the same key since they are the names the live screen holds.
     */
    public static void load(Context context) {
        HashMap<String, String> map = new HashMap<>();
        try {
            for (ChannelRoster.Group group : ChannelRoster.buildPrimaryGroups()) {
                for (ChannelRoster.Entry entry : group.entries) {
                    map.put(entry.getKey(), entry.displayName);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            String json = LivePlayActivity.channelListJson();
            if (json != null) {
                JSONArray groups = new JSONObject(json).optJSONArray("channels");
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    JSONArray channels = groups.getJSONObject(i).optJSONArray("channels");
                    for (int j = 0; channels != null && j < channels.length(); j++) {
                        String name = channels.getJSONObject(j).optString("name");
                        if (!name.isEmpty()) {
                            map.put(normalizeKey(name), name);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        aliases = map;
    }
}
