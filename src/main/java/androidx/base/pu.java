package androidx.base;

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
        QuickPlayActivity.startFromExtra(activity, "dev_quick_flv", "dev_quick_flv_url", false);
    }
}
