package androidx.base;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * TS quick start: plays dev_quick_ts_url; without it nothing starts.
 */
public class TsQuickStart implements Runnable {
    public final QuickPlayActivity activity;

    public TsQuickStart(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        QuickPlayActivity.startFromExtra(activity, "dev_quick_ts", "dev_quick_ts_url", false);
    }
}
