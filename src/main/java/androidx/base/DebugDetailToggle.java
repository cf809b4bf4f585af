package androidx.base;

import android.view.View;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * Debug toggle button: switches the debug text between detail and short mode.
 */
public class DebugDetailToggle implements View.OnClickListener {
    public final QuickPlayActivity activity;

    public DebugDetailToggle(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        DebugOverlay.INSTANCE.toggleDetail();
        activity.refreshDebugInfo();
    }
}
