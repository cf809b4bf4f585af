package androidx.base;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * TS prewarm quick start: prefetches dev_quick_ts_url, then plays it; without it nothing starts.
 */
public class TsPrewarmQuickStart implements Runnable {
    public final QuickPlayActivity activity;

    public TsPrewarmQuickStart(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        QuickPlayActivity.startFromExtra(activity, "dev_quick_ts_prewarm", "dev_quick_ts_url", true);
    }
}
