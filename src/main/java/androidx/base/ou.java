package androidx.base;

import android.text.TextUtils;
import android.util.Log;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * RTMP prewarm quick start: prefetches dev_quick_rtmp_url, then plays it; without it nothing starts.
 */
public class ou implements Runnable {
    public final QuickPlayActivity activity;

    public ou(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String playUrl = activity.getIntent().getStringExtra("dev_quick_rtmp_url");
        if (TextUtils.isEmpty(playUrl)) {
            Log.w("P2P-LIVE", "QUICK_START_SKIPPED label=dev_quick_rtmp_prewarm reason=no_dev_quick_rtmp_url");
            return;
        }
        QuickPlayActivity.prefetchPlayback(activity, "dev_quick_rtmp_prewarm", playUrl);
        QuickPlayActivity.startNewRequest(activity, "dev_quick_rtmp_prewarm", playUrl);
    }
}
