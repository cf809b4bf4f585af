package androidx.base;

import android.text.TextUtils;
import android.util.Log;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * FLV prewarm quick start: prefetches dev_quick_flv_url, then plays it; without it nothing starts.
 */
public class fv implements Runnable {
    public final QuickPlayActivity activity;

    public fv(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String playUrl = activity.getIntent().getStringExtra("dev_quick_flv_url");
        if (TextUtils.isEmpty(playUrl)) {
            Log.w("P2P-LIVE", "QUICK_START_SKIPPED label=dev_quick_flv_prewarm reason=no_dev_quick_flv_url");
            return;
        }
        QuickPlayActivity.prefetchPlayback(activity, "dev_quick_flv_prewarm", playUrl);
        QuickPlayActivity.startNewRequest(activity, "dev_quick_flv_prewarm", playUrl);
    }
}
