/*
 * When run, it calls QuickPlayActivity.startFromExtra with the RTMP extra keys and false, where
 * the prewarm variant passes true.
 */
package androidx.base;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * RTMP quick start: plays dev_quick_rtmp_url; without it nothing starts.
 */
public class RtmpQuickStart implements Runnable {
    public final QuickPlayActivity activity;

    public RtmpQuickStart(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        QuickPlayActivity.startFromExtra(activity, "dev_quick_rtmp", "dev_quick_rtmp_url", false);
    }
}
