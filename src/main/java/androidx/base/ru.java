package androidx.base;

import android.text.TextUtils;
import android.util.Log;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * RTMP quick start: plays dev_quick_rtmp_url; without it nothing starts.
 */
public class ru implements Runnable {
    public final QuickPlayActivity activity;

    public ru(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String playUrl = activity.getIntent().getStringExtra("dev_quick_rtmp_url");
        if (TextUtils.isEmpty(playUrl)) {
            Log.w("P2P-LIVE", "QUICK_START_SKIPPED label=dev_quick_rtmp reason=no_dev_quick_rtmp_url");
            return;
        }
        QuickPlayActivity.startNewRequest(activity, "dev_quick_rtmp", playUrl);
    }
}
