package androidx.base;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * FLV quick start: plays dev_quick_flv_url; without it nothing starts.
 */
public class FlvQuickStart implements Runnable {
    public final QuickPlayActivity activity;

    public FlvQuickStart(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        QuickPlayActivity.startFromExtra(activity, "dev_quick_flv", "dev_quick_flv_url", false);
    }
}
