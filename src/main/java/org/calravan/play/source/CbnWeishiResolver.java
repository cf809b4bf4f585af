package org.calravan.play.source;

/**
 * Resolver of satellite (卫视) channels to playable proxy URLs. The service it resolves against is
 * not named in this tree, so no channel resolves: buildProxyUrl gives null and the warm-ups have
 * nothing to do.
 */
public final class CbnWeishiResolver {

    public static void resolveAsync(String channelName) {
    }

    public static void prewarmAll() {
    }

    /** The proxy URL of a resolved channel, or null while it is not resolved. */
    public static String buildProxyUrl(String channelName) {
        return null;
    }
}
