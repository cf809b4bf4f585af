/*
 * Persists the channel list JSON as a file in the app's files directory and keeps its write time
 * and app version code in the "data" shared preferences. readCache returns the file content only
 * when the stored version equals the current one, the timestamp is positive and no older than the
 * TTL, and the content passes isValidCache. Otherwise it logs a reason and returns null.
 * writeCache validates the JSON, writes a temp file, renames it over the target (falling back to a
 * direct write), then updates the metadata.
 */
package org.calravan.play.source;

import android.text.TextUtils;

import androidx.base.StageLog;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;

import org.calravan.play.base.App;

/**
 * Disk cache for the channel list JSON (48h TTL, app-version invalidation).
 */
public final class ChannelListCache {

    public static final String MARKER = "STAGE10_CHANNEL_LIST_CACHE";

    /** 48 hours. */
    private static final long TTL_MS = 2 * 24L * 60 * 60 * 1000;
    private static final String PREF = "data";
    private static final String KEY_TS = "channel_list_cache_ts";
    private static final String KEY_VER = "channel_list_cache_ver";
    private static final String FILE_NAME = "channel_list_cache.json";

    /**
     * Returns -1 on any failure, which is also the default read for a missing stored version. If
     * the lookup fails both when writing and when reading, the version check still passes.
     */
    public static int getAppVersionCode() {
        try {
            android.content.Context ctx = App.instance;
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * @return cached channel_list JSON, or null if missing/expired/invalid
     */
    public static String readCache() {
        try {
            File cacheF = new File(App.instance.getFilesDir(), FILE_NAME);
            if (!cacheF.exists()) {
                if (StageLog.isEnabled()) {
                    StageLog.log("cache_reject reason=none ageMs=-1");
                }
                return null;
            }
            android.content.Context ctx = App.instance;
            android.content.SharedPreferences prefs = ctx.getSharedPreferences(PREF, android.content.Context.MODE_PRIVATE);
            long savedTs = prefs.getLong(KEY_TS, 0L);
            int savedVer = prefs.getInt(KEY_VER, -1);
            long ageMs = System.currentTimeMillis() - savedTs;
            // The version is checked before age, so a cache that is both stale and from another
            // version is logged as "version".
            if (savedVer != getAppVersionCode()) {
                if (StageLog.isEnabled()) {
                    StageLog.log("cache_reject reason=version ageMs=" + ageMs);
                }
                return null;
            }
            // A missing timestamp reads as 0 and is rejected here. Example: written 49 h ago gives
            // an age of 176,400,000, which is greater than 172,800,000, so it is rejected. A
            // negative age, from a timestamp ahead of the clock, passes.
            if (savedTs <= 0 || ageMs > TTL_MS) {
                if (StageLog.isEnabled()) {
                    StageLog.log("cache_reject reason=ttl ageMs=" + ageMs);
                }
                return null;
            }
            String json = FileIOUtils.readFile2String(cacheF);
            if (!isValidCache(json)) {
                if (StageLog.isEnabled()) {
                    StageLog.log("cache_reject reason=corrupt ageMs=" + ageMs);
                }
                return null;
            }
            if (StageLog.isEnabled()) {
                StageLog.log("cache_read hit=Y ageMs=" + ageMs + " bytes=" + json.length());
            }
            return json;
        } catch (Throwable t) {
            // Any exception, such as a file read failure, is reported as corrupt with age -1.
            if (StageLog.isEnabled()) {
                StageLog.log("cache_reject reason=corrupt ageMs=-1");
            }
            return null;
        }
    }

    public static boolean isValidCache(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        // The JSON must parse and hold a "channels" array, so a truncated file is rejected.
        try {
            // optJSONArray returns null when "channels" is missing or not an array, so
            // {"channels":{}} is rejected. The builder's fallback {"channels":[]} passes, so an
            // empty list can be cached.
            return new org.json.JSONObject(json).optJSONArray("channels") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Writes validated JSON through a temp file and updates TTL metadata.
     */
    public static void writeCache(String json) {
        // Invalid JSON is ignored silently, leaving the existing file and metadata untouched.
        if (!isValidCache(json)) {
            return;
        }
        try {
            long writeStart = System.currentTimeMillis();
            File tmp = new File(App.instance.getFilesDir(), FILE_NAME + ".tmp");
            // The target is touched only after the temp file has been fully written.
            FileIOUtils.writeFileFromString(tmp, json, false);
            File target = new File(App.instance.getFilesDir(), FILE_NAME);
            if (target.exists()) {
                try {
                    target.delete();
                } catch (Throwable deleteErr) {
                }
            }
            boolean renamed = tmp.renameTo(target);
            if (!renamed) {
                FileIOUtils.writeFileFromString(target, json, false);
                try {
                    tmp.delete();
                } catch (Throwable unused) {
                }
            }
            // The timestamp is taken after the file is in place, and apply() persists
            // asynchronously.
            App.instance.getSharedPreferences(PREF, android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_TS, System.currentTimeMillis())
                    .putInt(KEY_VER, getAppVersionCode())
                    .apply();
            if (StageLog.isEnabled()) {
                StageLog.log("cache_write ms=" + (System.currentTimeMillis() - writeStart)
                        + " bytes=" + json.length() + " ver=" + getAppVersionCode());
            }
        } catch (Throwable t) {
        }
    }
}
