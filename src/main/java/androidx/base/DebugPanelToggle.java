package androidx.base;

import android.view.View;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * Debug switch button: turns the debug panel on (with fresh debug text) or off.
 */
public class DebugPanelToggle implements View.OnClickListener {
    public final QuickPlayActivity activity;

    public DebugPanelToggle(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.mDebugPanel == null) return;
        if (activity.mDebugPanel.getVisibility() == View.VISIBLE) {
            activity.mDebugPanel.setVisibility(View.GONE);
        } else {
            activity.refreshDebugInfo();
            activity.mDebugPanel.setVisibility(View.VISIBLE);
        }
    }
}
