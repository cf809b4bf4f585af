package org.calravan.play.source;

/**
 * Failover between the sources of one channel; holds the candidates that are probed.
 */
public final class MultiSourceFailoverManager {

    public static class SourceCandidate {
        public final String originId;
        public final String url;
        /** Unknown (0): SourceSpeedProbe guesses it from the URL. */
        public final int bitrateKbps;
        /** Position of the candidate in its channel's list. */
        public final int seq;

        public SourceCandidate(String originId, String url, int seq) {
            this.originId = originId;
            this.url = url;
            this.bitrateKbps = 0;
            this.seq = seq;
        }
    }
}
