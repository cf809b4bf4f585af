package androidx.base;

import android.text.TextUtils;
import android.util.Log;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * TS quick start: plays dev_quick_ts_url; without it nothing starts.
 */
public class qu implements Runnable {
    public final QuickPlayActivity activity;

    public qu(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String playUrl = activity.getIntent().getStringExtra("dev_quick_ts_url");
        if (TextUtils.isEmpty(playUrl)) {
            Log.w("P2P-LIVE", "QUICK_START_SKIPPED label=dev_quick_ts reason=no_dev_quick_ts_url");
            return;
        }
        QuickPlayActivity.startNewRequest(activity, "dev_quick_ts", playUrl);
    }
}
