package org.calravan.play.source.cctvofficial;

import org.calravan.play.source.SourcePoolManager;

/**
 * Resolver of CCTV channels to official stream URLs. The official service it resolves against is
 * not named in this tree, so nothing is cached: getCachedUrl gives null and the warm-ups have
 * nothing to do.
 */
public final class CctvOfficialResolver {

    public static void prewarm(String channelName) {
    }

    public static void prewarmAll() {
    }

    /** The channel id, e.g. "CCTV-5+ 体育" gives "cctv5+". */
    public static String normalizeId(String channelName) {
        return SourcePoolManager.normalizeChannelName(channelName);
    }

    /** The cached official URL of a channel id, or null. */
    public static String getCachedUrl(String id) {
        return null;
    }
}
