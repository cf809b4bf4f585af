package androidx.base;

import android.text.TextUtils;
import android.util.Log;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * FLV quick start: plays dev_quick_flv_url; without it nothing starts.
 */
public class pu implements Runnable {
    public final QuickPlayActivity activity;

    public pu(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String playUrl = activity.getIntent().getStringExtra("dev_quick_flv_url");
        if (TextUtils.isEmpty(playUrl)) {
            Log.w("P2P-LIVE", "QUICK_START_SKIPPED label=dev_quick_flv reason=no_dev_quick_flv_url");
            return;
        }
        QuickPlayActivity.startNewRequest(activity, "dev_quick_flv", playUrl);
    }
}
