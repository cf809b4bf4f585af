package androidx.base;

import android.util.Log;

import org.calravan.play.source.PlaybackRoutePlanner;
import org.calravan.play.source.SourceDescriptor;
import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * Prefetch worker: plans the route of a URL and warms the local proxy for it ahead of the
 * request, the way a channel switch does. Runs on its own thread.
 */
public class PrefetchTask implements Runnable {
    public final QuickPlayActivity activity;
    public final String name;
    public final String playUrl;

    public PrefetchTask(QuickPlayActivity activity, String name, String playUrl) {
        this.activity = activity;
        this.name = name;
        this.playUrl = playUrl;
    }

    @Override
    public void run() {
        SourceDescriptor descriptor = PlaybackRoutePlanner.getInstance().planRoute(playUrl);
        String resolvedUrl = PlaybackRelay.getInstance().playbackUrl(name, descriptor);
        PlaybackRelay.getInstance().prepare(descriptor.resolvedUrl);
        Log.i("P2P-LIVE", "PREFETCH_DONE label=" + activity.emptyIfNull(name)
                + " route=" + activity.emptyIfNull(descriptor.route)
                + " playbackUrl=" + activity.emptyIfNull(resolvedUrl));
    }
}
