package androidx.base;

import android.util.Log;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * Legacy-proxy retry: fetches the first 64 KiB through the local proxy again, then restarts the
 * player on the same URL if it is still the one playing. Runs on its own thread.
 */
public class LegacyProxyRetry implements Runnable {
    public final QuickPlayActivity activity;
    public final String playUrl;

    public LegacyProxyRetry(QuickPlayActivity activity, String playUrl) {
        this.activity = activity;
        this.playUrl = playUrl;
    }

    @Override
    public void run() {
        try {
            activity.fetchRange(playUrl, 0L, 65535L, 8000);
        } catch (Throwable t) {
            Log.w("P2P-LIVE", "LEGACY_PROXY_RETRY_FAIL message=" + activity.emptyIfNull(t.getMessage())
                    + " playbackUrl=" + activity.emptyIfNull(playUrl));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A newer request plays another URL; leave it alone.
                if (!playUrl.equals(activity.mCurrentPlayUrl)) return;
                Log.w("P2P-LIVE", "LEGACY_PROXY_RETRY_RESTART playbackUrl=" + playUrl);
                activity.mPlayerView.release();
                activity.mPlayerView.setUrl(playUrl);
                activity.mPlayerView.start();
            }
        });
    }
}
