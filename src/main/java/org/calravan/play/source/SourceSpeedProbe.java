/*
 * Measures stream URLs over HttpURLConnection on a four-thread background pool. probeAll submits
 * one probeSource per candidate. probeSource guesses a missing bitrate, calls measure with an
 * ExoPlayer-style user agent and retries once with an OkHttp one. It then stores the result by
 * origin id, records it in SourceHealthLedger and, for large media reads, adds a
 * NetworkQualityGate sample. measure reads up to a byte limit, detects playlists and HTML, and
 * follows a playlist's first entry at most two hops deep. pickBest chooses the highest-bitrate
 * result whose throughput covers its bitrate with margin, and otherwise the fastest reachable one.
 */
package org.calravan.play.source;

import androidx.base.SourcePolicy;
import androidx.base.VerifyLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Probes stream URLs for reachability, first-byte latency and throughput.
 */
public final class SourceSpeedProbe {

    public static final String MARKER = "STAGE10_SOURCE_SPEED_PROBE";
    public static final String SELECT_MARKER = "STAGE10_SOURCE_ADAPTIVE_TIER";

    private static final String UA_EXOPLAYER =
            "Mozilla/5.0 (Linux; Android 9) ExoPlayerLib/2";
    private static final String UA_OKHTTP = "okhttp/3.12.5";

    /**
     * pickBest calls a source smooth only if its throughput is at least this factor times its
     * bitrate in KB/s.
     */
    public static final double SMOOTH_SAFETY_FACTOR = 1.4;

    private static final SourceSpeedProbe INSTANCE = new SourceSpeedProbe();

    /**
     * A fixed pool of four threads, so at most four probes run at once and further submissions
     * queue.
     */
    private final ExecutorService probeExecutor = Executors.newFixedThreadPool(
            4,
            new java.util.concurrent.ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    return new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Each worker lowers its own Android thread priority before
                                // running the task.
                                android.os.Process.setThreadPriority(
                                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            } catch (Throwable ignored) {
                            }
                            r.run();
                        }
                    }, "speed-probe");
                }
            }
    );

    /**
     * One probe outcome. firstByteMs is -1 when no byte arrived. throughputKBps is 0 when the
     * status failed, nothing was read, the body was a playlist or the read threw.
     */
    public static final class ProbeResult {
        public final String originId;
        public final String url;
        public final int bitrateKbps;
        public final long firstByteMs;
        public final double throughputKBps;
        public final boolean reachable;

        public ProbeResult(String originId,
                           String url,
                           int bitrateKbps,
                           long firstByteMs,
                           double throughputKBps,
                           boolean reachable) {
            this.originId = originId;
            this.url = url;
            this.bitrateKbps = bitrateKbps;
            this.firstByteMs = firstByteMs;
            this.throughputKBps = throughputKBps;
            this.reachable = reachable;
        }
    }

    /**
     * Keyed by originId, so a newer probe with the same id replaces the older one. All prewarm
     * candidates share one id.
     */
    private final ConcurrentHashMap<String, ProbeResult> lastResults =
            new ConcurrentHashMap<String, ProbeResult>();

    public static SourceSpeedProbe getInstance() {
        return INSTANCE;
    }

    public ProbeResult probeSource(String originId,
                                   String url,
                                   int bitrateKbps,
                                   int probeBytes,
                                   int timeoutMs) {
        // Without a known bitrate, guess the tier requirement from the URL.
        if (bitrateKbps <= 0) {
            bitrateKbps = 0;
            if (url != null) {
                String lower = url.toLowerCase();
                // Example: a URL containing fmt=ts2hls,2500 yields 2500 kbps. Without that tag,
                // keywords are tried in order, so a URL containing both 1080 and hd gets 3000.
                Matcher tierMatcher = Pattern.compile("fmt=ts2hls,(\\d+)").matcher(lower);
                boolean parsed = false;
                if (tierMatcher.find()) {
                    try {
                        bitrateKbps = Integer.parseInt(tierMatcher.group(1));
                        parsed = true;
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (!parsed) {
                    if (lower.contains("4k") || lower.contains("2160")) {
                        bitrateKbps = 8000;
                    } else if (lower.contains("1080")) {
                        bitrateKbps = 3000;
                    } else if (lower.contains("hd") || lower.contains("720")) {
                        bitrateKbps = 1500;
                    } else if (lower.contains("sd") || lower.contains("480") || lower.contains("360")) {
                        bitrateKbps = 800;
                    } else {
                        // With no hint the bitrate stays 0, and pickBest never treats a 0 bitrate
                        // as smooth.
                        bitrateKbps = 0;
                    }
                }
            }
        }
        // Both attempts share this start time, so the retry's first-byte time and loop deadline
        // also count from the first attempt.
        long started = System.currentTimeMillis();

        Measure m = measure(url, probeBytes, timeoutMs, started, 0, UA_EXOPLAYER);
        if (!m.reachable) {
            // The retry replaces the first measurement only if it reached media; otherwise the
            // first attempt's numbers stay.
            Measure retry = measure(url, probeBytes, timeoutMs, started, 0, UA_OKHTTP);
            if (retry.reachable) {
                m = retry;
            }
        }

        ProbeResult result = new ProbeResult(
                originId,
                url,
                bitrateKbps,
                m.firstByteMs,
                m.throughputKBps,
                m.reachable
        );
        lastResults.put(originId, result);

        // Every probe is recorded, whether reachable or not.
        SourceHealthLedger.getInstance()
                .record(url, m.reachable, m.throughputKBps, m.firstByteMs, 0);

        // Only reachable media reads of at least 100000 bytes feed the gate. Example: 200 KB/s is
        // passed on as 1600.
        if (m.reachable && !m.playlistOnly && m.readBytes >= 100000L) {
            // The gate takes kbps; the probe measures KB/s.
            NetworkQualityGate.addSample(m.throughputKBps * 8.0);
        }

        return result;
    }

    /**
     * Results come back in candidate order and skip any probe that threw or wasn't done within
     * timeoutMs plus 1000 ms of its wait. Waits run one after another, and a timed-out task is not
     * cancelled, so it keeps running on the pool.
     */
    public List<ProbeResult> probeAll(List<MultiSourceFailoverManager.SourceCandidate> candidates,
                                      int probeBytes,
                                      int timeoutMs) {
        final int probeBytesF = probeBytes;
        final int timeoutMsF = timeoutMs;
        List<Future<ProbeResult>> futures = new ArrayList<Future<ProbeResult>>();
        for (final MultiSourceFailoverManager.SourceCandidate c : candidates) {
            futures.add(probeExecutor.submit(new Callable<ProbeResult>() {
                @Override
                public ProbeResult call() {
                    return probeSource(c.originId, c.url, c.bitrateKbps, probeBytesF, timeoutMsF);
                }
            }));
        }

        List<ProbeResult> results = new ArrayList<ProbeResult>();
        for (Future<ProbeResult> f : futures) {
            try {
                ProbeResult r = f.get(timeoutMsF + 1000L, TimeUnit.MILLISECONDS);
                if (r != null) {
                    results.add(r);
                }
            } catch (Throwable ignored) {
            }
        }
        return results;
    }

    /**
     * results must not be null. One pass tracks two picks: the fastest reachable result and the
     * highest-bitrate smooth one. Unreachable results are ignored by both.
     */
    public ProbeResult pickBest(List<ProbeResult> results) {
        if (results.isEmpty()) return null;

        ProbeResult best = null;
        ProbeResult fastest = null;
        for (ProbeResult r : results) {
            if (!r.reachable) continue;
            if (fastest == null) {
                fastest = r;
            } else {
                boolean rHasTp = r.throughputKBps > 0;
                boolean fHasTp = fastest.throughputKBps > 0;
                // If either result has throughput, the higher throughput wins. Only when neither
                // has any does the earlier first byte win, with -1 treated as slowest.
                if (rHasTp || fHasTp) {
                    if (r.throughputKBps > fastest.throughputKBps) fastest = r;
                } else {
                    long rMetric = r.firstByteMs >= 0 ? r.firstByteMs : Long.MAX_VALUE;
                    long fMetric = fastest.firstByteMs >= 0 ? fastest.firstByteMs : Long.MAX_VALUE;
                    if (rMetric < fMetric) fastest = r;
                }
            }
            int rbk = r.bitrateKbps;
            // Example: 3000 kbps needs 3000 / 8 × 1.4 = 525 KB/s, so a result measured at 500 KB/s
            // is not smooth.
            double needKBps = rbk <= 0 ? 0d
                    : ((double) rbk / 8.0) * SMOOTH_SAFETY_FACTOR;
            boolean smooth = rbk <= 0 ? false : r.throughputKBps >= needKBps;
            if (!smooth) continue;
            // Among smooth results the higher bitrate wins, and a tie keeps the earlier one.
            if (best == null || rbk > best.bitrateKbps) {
                best = r;
            }
        }
        // The result is null when no result is reachable.
        if (best == null) best = fastest;
        return best;
    }

    /**
     * Bodies shorter than 16 KiB never count as real media.
     */
    private static final long MIN_VALID_MEDIA_BYTES = 16L * 1024L;

    /**
     * readBytes and playlistOnly let probeSource decide whether a reading is fit to feed the
     * quality gate.
     */
    public static final class Measure {
        public final boolean reachable;
        public final long firstByteMs;
        public final double throughputKBps;
        public final long readBytes;
        public final boolean playlistOnly;

        public Measure(boolean reachable, long firstByteMs, double throughputKBps,
                       long readBytes, boolean playlistOnly) {
            this.reachable = reachable;
            this.firstByteMs = firstByteMs;
            this.throughputKBps = throughputKBps;
            this.readBytes = readBytes;
            this.playlistOnly = playlistOnly;
        }
    }

    /**
     * t0Ms is shared across retries and playlist hops, so the first-byte time and the loop
     * deadline count from the first request. depth counts playlist hops already followed.
     */
    public final Measure measure(String url, int maxBytes, int timeoutMs, long t0Ms,
                                 int depth, String ua) {
        long firstByteMs = -1L;
        long tReadStart = System.currentTimeMillis();
        long readBytes = 0L;
        boolean sawPlaylist = false;
        boolean htmlBody = false;
        InputStream ins = null;
        java.net.HttpURLConnection conn = null;
        ByteArrayOutputStream sniff = new ByteArrayOutputStream();
        boolean statusOk = false;
        String finalUrl = url;
        try {
            URL u = new URL(url);
            conn = (java.net.HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", ua != null ? ua : UA_EXOPLAYER);
            conn.setRequestProperty("Connection", "close");

            // When SourcePolicy.requestHeaders returns an array, element 0 becomes the Referer and element 1 replaces the
            // User-Agent.
            final String[] refUa = SourcePolicy.requestHeaders(url);
            if (refUa != null) {
                if (refUa[0] != null) conn.setRequestProperty("Referer", refUa[0]);
                if (refUa[1] != null) conn.setRequestProperty("User-Agent", refUa[1]);
            }
            conn.connect();

            final int code = conn.getResponseCode();
            // Logging happens only when policy headers were sent and VerifyLog is on. For codes
            // 400 and above, up to 256 bytes of the error body are added with whitespace
            // collapsed.
            if (refUa != null && VerifyLog.enabled) {
                String snippet = "";
                if (code >= 400) {
                    try {
                        InputStream es = conn.getErrorStream();
                        if (es != null) {
                            byte[] eb = new byte[256];
                            int en = es.read(eb);
                            if (en > 0) {
                                snippet = new String(eb, 0, en, "UTF-8")
                                        .replaceAll("\\s+", " ");
                            }
                            es.close();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                VerifyLog.log("probe host=" + VerifyLog.host(url)
                        + " http=" + code
                        + " reach=" + (code >= 200 && code < 400 ? "Y" : "N")
                        + " ref=" + refUa[0]
                        + " body=" + snippet);
            }
            String ct = conn.getContentType();
            // finalUrl is the URL after redirects, used for playlist detection and for resolving
            // relative entries.
            if (conn.getURL() != null) {
                finalUrl = conn.getURL().toString();
            }
            // Any 2xx or 3xx code counts as success. Other codes return unreachable with no first
            // byte.
            statusOk = code >= 200 && code < 400;
            if (!statusOk) {
                return new Measure(false, -1L, 0d, 0L, false);
            }
            ins = conn.getInputStream();
            // A playlist is detected from a content type containing mpegurl or .m3u8 in either
            // URL. The body sniff below can also detect one.
            if ((ct != null && ct.toLowerCase().contains("mpegurl"))
                    || url.contains(".m3u8") || finalUrl.contains(".m3u8")) {
                sawPlaylist = true;
            }

            byte[] buf = new byte[8192];
            int n;
            while ((n = ins.read(buf)) > 0) {
                // The first-byte time counts from t0Ms, while the throughput window restarts here,
                // so connect and wait time don't lower throughput.
                if (firstByteMs < 0) {
                    firstByteMs = System.currentTimeMillis() - t0Ms;
                    tReadStart = System.currentTimeMillis();
                }
                readBytes += n;

                // Only the first 64 KiB is kept, which is enough for the head check and for
                // finding a playlist's first entry.
                if (sniff.size() < 65536) {
                    sniff.write(buf, 0, n);
                }

                // The check runs while no more than 8 KiB has been read and looks at the first 64
                // trimmed bytes. #EXTM3U marks a playlist and a leading < marks HTML.
                if (readBytes <= 8192L && sniff.size() >= 8) {
                    String head = new String(sniff.toByteArray(), 0,
                            Math.min(sniff.size(), 64)).trim();
                    if (!sawPlaylist && head.startsWith("#EXTM3U")) {
                        sawPlaylist = true;
                    }
                    if (head.startsWith("<")) {
                        htmlBody = true;
                    }
                }
                // Playlists ignore the byte cap and are read until the end or the deadline; media
                // stops at maxBytes. The next check applies the deadline to both.
                if (sawPlaylist) {
                    if (System.currentTimeMillis() - t0Ms > timeoutMs) break;
                } else if (readBytes >= maxBytes) {
                    break;
                }
                if (System.currentTimeMillis() - t0Ms > timeoutMs) break;
            }
        } catch (Throwable t) {
            // A failed read keeps what was measured up to that point.
            return new Measure(false, firstByteMs, 0d, readBytes, sawPlaylist || htmlBody);
        } finally {
            try {
                if (ins != null) ins.close();
            } catch (Throwable ignored) {
            }
            try {
                if (conn != null) conn.disconnect();
            } catch (Throwable ignored) {
            }
        }

        // Follow the first entry of a playlist, resolved against the final (redirected) URL.
        if (sawPlaylist && statusOk && depth < 2) {
            String child = null;
            byte[] body = sniff.toByteArray();
            // Only the first non-blank line that isn't a # tag is followed. Because depth must be
            // below 2, a third-level playlist is not followed and reads as unreachable.
            if (body != null && body.length != 0) {
                try {
                    String text = new String(body, "UTF-8");
                    String[] lines = text.split("\\r?\\n");
                    for (String line : lines) {
                        String t = line.trim();
                        if (t.isEmpty() || t.startsWith("#")) continue;
                        child = new URL(new URL(finalUrl), t).toString();
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            // If no entry is found, the playlist falls through with throughput 0 and reachable
            // false.
            if (child != null) {
                return measure(child, maxBytes, timeoutMs, t0Ms, depth + 1, ua);
            }
        }

        // The 1 ms floor prevents division by zero. Example: 262144 bytes in 2000 ms give 262144 ×
        // 1000 / 2000 / 1024 = 128 KB/s.
        long readWindow = Math.max(System.currentTimeMillis() - tReadStart, 1L);
        double throughput = 0d;
        if (statusOk && readBytes > 0 && !sawPlaylist) {
            throughput = readBytes * 1000.0 / (double) readWindow / 1024.0;
        }

        // Example: a 200 response with a 10 KiB body gets a throughput but is marked unreachable.
        boolean realMedia = statusOk && !htmlBody && !sawPlaylist
                && readBytes >= MIN_VALID_MEDIA_BYTES;
        return new Measure(realMedia, firstByteMs, throughput, readBytes, sawPlaylist || htmlBody);
    }
}
