package androidx.base;

import android.util.Log;

import org.calravan.play.source.PlaybackRoutePlanner;
import org.calravan.play.source.SourceDescriptor;
import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * Request worker: plans the route and the playback URL off the main thread, bootstraps the
 * legacy proxy when needed, then starts playback and the 2 s status task on the UI thread. A
 * result whose number is no longer mRequestSeq belongs to a superseded request and is dropped.
 */
public class PlaybackRequestTask implements Runnable {
    public final QuickPlayActivity activity;
    public final String playUrl;
    public final String name;
    public final int seq;

    public PlaybackRequestTask(QuickPlayActivity activity, String playUrl, String name, int seq) {
        this.activity = activity;
        this.playUrl = playUrl;
        this.name = name;
        this.seq = seq;
    }

    @Override
    public void run() {
        final SourceDescriptor descriptor = PlaybackRoutePlanner.getInstance().planRoute(playUrl);
        final String resolvedUrl = PlaybackRelay.getInstance().playbackUrl(name, descriptor);
        QuickPlayActivity.bootstrapLegacyProxy(activity, name, descriptor, resolvedUrl);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (seq != activity.mRequestSeq) {
                    Log.i("P2P-LIVE", "PLAYBACK_REQUEST_STALE label=" + activity.emptyIfNull(name)
                            + " seq=" + seq + " current=" + activity.mRequestSeq);
                    return;
                }
                DebugOverlay.INSTANCE.setSource(descriptor);
                activity.mCurrentPlayUrl = activity.emptyIfNull(resolvedUrl);
                activity.mCurrentSourceType = descriptor.sourceType == null ? "" : descriptor.sourceType.name();
                activity.mCurrentRoute = activity.emptyIfNull(descriptor.route);
                Log.i("P2P-LIVE", "PLAYBACK_START label=" + activity.emptyIfNull(name)
                        + " sourceType=" + activity.mCurrentSourceType
                        + " route=" + activity.mCurrentRoute
                        + " playbackUrl=" + activity.mCurrentPlayUrl);
                activity.mPlayerView.setUrl(resolvedUrl);
                activity.mPlayerView.start();
                activity.mHandler.removeCallbacks(activity.mLogTask);
                activity.mHandler.postDelayed(activity.mLogTask, 2000L);
            }
        });
    }
}
