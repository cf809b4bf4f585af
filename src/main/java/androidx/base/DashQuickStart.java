package androidx.base;

import android.text.TextUtils;
import android.util.Log;

import org.calravan.play.source.PlaybackRoutePlanner;
import org.calravan.play.source.SourceDescriptor;
import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * DASH quick start (dev_quick_dash or dev_quick_dash_playing): plays dev_quick_dash_url unless
 * checkDashSupport finds the device cannot play it; without the URL nothing starts.
 */
public class DashQuickStart implements Runnable {
    public final QuickPlayActivity activity;

    public DashQuickStart(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String playUrl = activity.getIntent().getStringExtra("dev_quick_dash_url");
        if (TextUtils.isEmpty(playUrl)) {
            Log.w("P2P-LIVE", "QUICK_START_SKIPPED label=dev_quick_dash reason=no_dev_quick_dash_url");
            return;
        }
        // A .mpd URL is classified from its text; only an http URL of unknown type is probed.
        SourceDescriptor descriptor = PlaybackRoutePlanner.getInstance().planRoute(playUrl);
        // Player type 3 is the Exo player (pl 2).
        String unsupported = activity.checkDashSupport(descriptor,
                activity.mLivePlayerManager.getLivePlayerType() == 3);
        if (!unsupported.isEmpty()) {
            Log.w("P2P-LIVE", "QUICK_START_SKIPPED label=dev_quick_dash reason=" + unsupported);
            return;
        }
        QuickPlayActivity.startNewRequest(activity, "dev_quick_dash", playUrl);
    }
}
