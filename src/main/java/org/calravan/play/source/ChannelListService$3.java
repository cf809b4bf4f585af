package org.calravan.play.source;

import android.util.Log;

/**
 * 定时合并：刷新源池后重建节目单，结束时清除合并标志。
 */
public class ChannelListService$3 implements Runnable {

    @Override
    public void run() {
        try {
            SourcePoolManager.getInstance().refreshNow();
            ChannelListService.rebuildChannelList();
        } catch (Throwable t) {
            Log.e("P2P-LIVE", "STAGE10_CHANNEL_LIST_MERGE_FAIL err=" + t.getMessage());
        } finally {
            // The flag is cleared even when refresh or rebuild throws.
            ChannelListService.setMerging(false);
        }
    }
}
