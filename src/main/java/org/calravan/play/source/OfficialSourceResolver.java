package org.calravan.play.source;

import android.util.Log;

import org.calravan.play.source.cctvofficial.CctvOfficialResolver;

/**
 * Puts the official URLs the resolvers hold (CCTV official, satellite proxy) at the front of the
 * pool, tagged "官方源".
 */
public final class OfficialSourceResolver {

    public static final String ORIGIN = "官方源";

    /** Injects the resolved URL of every CCTV and satellite roster channel; returns the count. */
    public static int injectCoreProviders(SourcePoolManager pool) {
        int added = 0;
        for (ChannelRoster.Group group : ChannelRoster.buildPrimaryGroups()) {
            boolean cctv = ChannelRoster.GROUP_CCTV.equals(group.name);
            if (!cctv && !ChannelRoster.GROUP_SATELLITE.equals(group.name)) continue;
            for (ChannelRoster.Entry entry : group.entries) {
                String url = cctv
                        ? CctvOfficialResolver.getCachedUrl(CctvOfficialResolver.normalizeId(entry.displayName))
                        : CbnWeishiResolver.buildProxyUrl(entry.getKey());
                if (url == null || url.isEmpty()) continue;
                pool.addSource(entry.getKey(), url, true);
                pool.recordOrigin(url, ORIGIN);
                added++;
            }
        }
        return added;
    }

    public static void injectAllAndLogStats(SourcePoolManager pool) {
        Log.i("P2P-LIVE", "OFFICIAL_SOURCES injected=" + injectCoreProviders(pool));
    }
}
