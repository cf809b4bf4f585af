package androidx.base;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * HLS quick start: plays dev_quick_hls_url, or the built-in address when that extra is empty.
 */
public class HlsQuickStart implements Runnable {
    public final QuickPlayActivity activity;

    public HlsQuickStart(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        QuickPlayActivity.startNewRequest(activity, "dev_quick_hls", QuickPlayActivity.resolveQuickUrl(activity));
    }
}
