package androidx.base;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * RTMP prewarm quick start: prefetches dev_quick_rtmp_url, then plays it; without it nothing starts.
 */
public class RtmpPrewarmQuickStart implements Runnable {
    public final QuickPlayActivity activity;

    public RtmpPrewarmQuickStart(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        QuickPlayActivity.startFromExtra(activity, "dev_quick_rtmp_prewarm", "dev_quick_rtmp_url", true);
    }
}
