package androidx.base;

import android.view.View;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * Debug toggle button: switches the debug text between detail and short mode.
 */
public class bv implements View.OnClickListener {
    public final QuickPlayActivity activity;

    public bv(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        xq.a.toggleDetail();
        activity.refreshDebugInfo();
    }
}
