/*
 * Runs a one-time background warm-up of channel sources. It primes the resolver for the last
 * remembered channel, then asks both resolvers to warm all their channels, then probes up to six
 * non-known-good URLs for each CCTV and 卫视 channel in the source pool, and finally saves the
 * health ledger to the given file. startPrewarmAsync starts at most one "src-prewarm" thread per
 * process. prewarm can also be called directly, and then it runs on the caller's thread. Each
 * stage catches its own Throwable, so a failing stage does not stop later ones.
 */
package org.calravan.play.source;

import android.text.TextUtils;

import androidx.base.SourcePolicy;

import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calravan.play.source.cctvofficial.CctvOfficialResolver;

/**
 * Warms up the channel resolvers and probes CCTV and satellite channel sources in the background.
 */
public final class SourcePrewarm {
    private static final String TAG = "P2P-LIVE";
    /**
     * Set by the first startPrewarmAsync call and never reset, so every later call returns at once
     * for the life of the process.
     */
    private static final AtomicBoolean KICKED = new AtomicBoolean(false);

    /**
     * At most this many URLs are probed per channel. Each probe reads up to 256 KiB and stops
     * after 3000 ms.
     */
    private static final int PROBE_TOPK = 6;
    private static final int PROBE_BYTES = 262144;
    private static final int PROBE_TIMEOUT_MS = 3000;

    public static void startPrewarmAsync(final File healthFile) {
        // compareAndSet lets exactly one caller win even when several threads call at the same
        // moment.
        if (!KICKED.compareAndSet(false, true)) {
            return;
        }
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Throwable ignored) {
                }
                try {
                    prewarm(healthFile);
                } catch (Throwable ignored) {
                }
            }
        }, "src-prewarm");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public static void prewarm(File healthFile) {
        try {
            // The remembered channel is handled before the bulk warm-ups, so its resolver starts
            // first.
            String lastChannel = getLastPlayableChannel();
            if (lastChannel != null) {
                if (isSatelliteChannel(lastChannel)) {
                    CbnWeishiResolver.resolveAsync(lastChannel);
                } else {
                    CctvOfficialResolver.prewarm(lastChannel);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            CbnWeishiResolver.prewarmAll();
        } catch (Throwable ignored) {
        }
        try {
            CctvOfficialResolver.prewarmAll();
        } catch (Throwable ignored) {
        }

        // Names are bucketed case-insensitively. A name starting with "cctv" goes to cctv,
        // otherwise a name containing 卫视 goes to weishi, and all other names are skipped. A name
        // matching both tests lands only in cctv.
        ArrayList<String> cctv = new ArrayList<String>();
        ArrayList<String> weishi = new ArrayList<String>();
        try {
            for (String name : SourcePoolManager.getInstance().getChannelNames()) {
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                String lower = name.toLowerCase(java.util.Locale.US);
                if (lower.startsWith("cctv")) {
                    cctv.add(name);
                } else if (name.contains("卫视")) {
                    weishi.add(name);
                }
            }
        } catch (Throwable ignored) {
        }

        // All CCTV channels are probed before any 卫视 channel, and each group keeps pool order.
        ArrayList<String> ordered = new ArrayList<String>(cctv.size() + weishi.size());
        ordered.addAll(cctv);
        ordered.addAll(weishi);

        for (String name : ordered) {
            List<String> urls = null;
            try {
                urls = SourcePoolManager.getInstance().getChannelSources(name);
            } catch (Throwable ignored) {
            }
            if (urls == null || urls.isEmpty()) {
                continue;
            }

            ArrayList<MultiSourceFailoverManager.SourceCandidate> candidates =
                    new ArrayList<MultiSourceFailoverManager.SourceCandidate>();
            int seq = 0;
            // seq counts only the URLs actually added, so the six candidates are numbered 0 to 5.
            for (String url : urls) {
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                // URLs for which SourcePolicy.isKnownGood is true are not probed and do not count toward the six-URL
                // limit.
                if (SourcePolicy.isKnownGood(url)) {
                    continue;
                }
                candidates.add(new MultiSourceFailoverManager.SourceCandidate(
                        "prewarm", url, seq++
                ));
                // Example: with ten non-empty URLs, two of them known good, the first six of the
                // remaining eight are probed.
                if (candidates.size() >= PROBE_TOPK) {
                    break;
                }
            }
            if (candidates.isEmpty()) {
                continue;
            }

            try {
                // probeAll blocks until its probes finish or their waits time out, so channels are
                // probed one after another, with up to four URLs of a channel probed at once.
                SourceSpeedProbe.getInstance().probeAll(candidates, PROBE_BYTES, PROBE_TIMEOUT_MS);
            } catch (Throwable ignored) {
            }
        }

        try {
            if (healthFile != null) {
                // The ledger is saved last because each probe records into it, so the file
                // includes this run's results.
                SourceHealthLedger.getInstance().saveTo(healthFile);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns a channel only if the stored name is a 卫视 or CCTV channel. The normalized name is
     * preferred, and the raw value is kept when normalization yields an empty result. Returns null
     * on a missing value or any error.
     */
    public static String getLastPlayableChannel() {
        try {
            String raw = Hawk.get("last_live_channel_name", "");
            if (TextUtils.isEmpty(raw)) {
                return null;
            }
            String normalized = SourcePoolManager.normalizeChannelName(raw);
            String name = TextUtils.isEmpty(normalized) ? raw : normalized;
            if (isSatelliteChannel(name)) {
                return name;
            }
            String lower = name.toLowerCase(java.util.Locale.US);
            if (lower.startsWith("cctv")) {
                return name;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns true when there is no eligible last channel or when the check throws. Otherwise it
     * returns true only if the matching resolver already has a URL: a proxy URL for 卫视, a cached
     * URL for CCTV.
     */
    public static boolean isCurrentChannelResolvable() {
        try {
            String ch = getLastPlayableChannel();
            if (ch == null) return true;
            if (isSatelliteChannel(ch)) {
                return CbnWeishiResolver.buildProxyUrl(ch) != null;
            }
            String id = CctvOfficialResolver.normalizeId(ch);
            return CctvOfficialResolver.getCachedUrl(id) != null;
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static boolean isSatelliteChannel(String name) {
        return name != null && name.contains("卫视");
    }
}
