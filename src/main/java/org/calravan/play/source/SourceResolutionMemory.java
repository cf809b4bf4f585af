/*
 * Maps a remembered video width to a sort tier and a score multiplier. The width is stored in Hawk
 * under a prefix plus the ledger-normalized URL. URLs containing 4k, 2160, 1440 or uhd count as
 * ultra-HD whatever their width.
 */
package org.calravan.play.source;

import androidx.base.SourcePolicy;

import com.orhanobut.hawk.Hawk;

public final class SourceResolutionMemory {

    private static final String KEY_PREFIX = "src_res_w_";
    public static final int HD_WIDTH_THRESHOLD = 1280;

    /**
     * Returns 0 for an empty URL, a missing entry or any read error, and callers treat 0 as
     * unknown width.
     */
    public static int getStoredWidth(String url) {
        if (url == null || url.isEmpty()) return 0;
        try {
            String key = KEY_PREFIX + SourceHealthLedger.normalizeKey(url);
            Integer w = Hawk.get(key, 0);
            return w == null ? 0 : w;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static boolean isUltraHd(String url, int width) {
        if (width >= 2400) return true;
        if (url != null) {
            String lower = url.toLowerCase();
            return lower.contains("4k") || lower.contains("2160")
                    || lower.contains("1440") || lower.contains("uhd");
        }
        return false;
    }

    /**
     * Example: width 1920 gives tier 1, 1280 gives 0, 1000 gives 4 and 640 gives 5. Unknown width
     * gives 0 for known-good URLs and 3 otherwise.
     */
    public static int getResolutionTier(String url) {
        int w = getStoredWidth(url);
        if (isUltraHd(url, w)) return 6;
        if (w <= 0) return SourcePolicy.isKnownGood(url) ? 0 : 3;
        if (w >= 2400) return 6;
        if (w >= 1800) return 1;
        if (w >= 1180) return 0;
        if (w >= 900) return 4;
        return 5;
    }

    /**
     * Example: a 1280-wide stream gets 2.0 and a 720-wide one gets 0.4. An unknown width gets 2.0
     * if SourcePolicy.isKnownGood holds, else 1.0.
     */
    public static double getResolutionPenalty(String url) {
        int w = getStoredWidth(url);
        if (isUltraHd(url, w)) return 0.05;
        if (w <= 0) return SourcePolicy.isKnownGood(url) ? 2.0 : 1.0;
        if (w >= 2400) return 0.05;
        if (w >= 1800) return 1.7;
        if (w >= 1180) return 2.0;
        if (w >= 900)  return 0.9;
        return 0.4;
    }
}
