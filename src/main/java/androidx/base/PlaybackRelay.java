package androidx.base;

import org.calravan.play.source.SourceDescriptor;

/**
 * Gives the URL a channel plays from. The local P2P relay that AppConfig describes is not part of
 * this app, so every route plays the descriptor's resolved URL directly.
 */
public class PlaybackRelay {
    private static final PlaybackRelay INSTANCE = new PlaybackRelay();

    public static PlaybackRelay getInstance() {
        return INSTANCE;
    }

    /** The URL to play for this channel's planned route. */
    public String playbackUrl(String channel, SourceDescriptor descriptor) {
        return descriptor.resolvedUrl;
    }

    /** Readies the relay for a URL; without the relay there is nothing to ready. */
    public void prepare(String url) {
    }
}
