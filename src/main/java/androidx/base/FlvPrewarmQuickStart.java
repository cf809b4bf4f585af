package androidx.base;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * FLV prewarm quick start: prefetches dev_quick_flv_url, then plays it; without it nothing starts.
 */
public class FlvPrewarmQuickStart implements Runnable {
    public final QuickPlayActivity activity;

    public FlvPrewarmQuickStart(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        QuickPlayActivity.startFromExtra(activity, "dev_quick_flv_prewarm", "dev_quick_flv_url", true);
    }
}
