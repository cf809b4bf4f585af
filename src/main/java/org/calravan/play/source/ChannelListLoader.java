package org.calravan.play.source;

import android.util.Log;

import androidx.base.PublishedChannelList;
import androidx.base.StageLog;
import androidx.base.VerifyLog;

import java.util.List;

/**
 * 启动时分阶段生成节目单：先用缓存或种子节目单尽快回调，等待后再刷新源池、生成完整节目单并合并测速。
 */
public class ChannelListLoader implements Runnable {

    /** The ledger file is read back once per process, before the first list is ranked. */
    private static final java.util.concurrent.atomic.AtomicBoolean LEDGER_LOADED =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    public final org.calravan.play.source.SourceRepository.LoadCallback callback;

    public ChannelListLoader(SourceRepository.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        final long _stageStart = System.currentTimeMillis();
        if (LEDGER_LOADED.compareAndSet(false, true)) {
            try {
                org.calravan.play.source.SourceHealthLedger.getInstance().load(
                        new java.io.File(org.calravan.play.base.App.instance.getFilesDir(), "source_health.json"));
            } catch (Throwable ignore) {}
        }
        // 地区未知时触发检测，最多等待 2.5s
        try {
            org.calravan.play.source.NetworkLocaleDetector _ld = org.calravan.play.source.NetworkLocaleDetector.getInstance();
            if (android.text.TextUtils.isEmpty(_ld.getRegion())) {
                _ld.detect();
                // The loop polls every 100 ms, about 25 checks; an interrupt ends the wait early.
                long _localeDeadline = System.currentTimeMillis() + 2500;
                while (android.text.TextUtils.isEmpty(_ld.getRegion()) && System.currentTimeMillis() < _localeDeadline) {
                    try { Thread.sleep(100); } catch (InterruptedException ig) { break; }
                }
                _ld.getRegion();
                System.currentTimeMillis();
            }
        } catch (Throwable ignore) {}
        try { VerifyLog.init(org.calravan.play.base.App.instance); } catch (Throwable ignore) {}
        try { StageLog.init(org.calravan.play.base.App.instance); } catch (Throwable ignore) {}

        boolean seedReady = false;
        try {
            if (!org.calravan.play.source.SourcePoolManager.getInstance().hasSources()) {
                org.calravan.play.source.SourcePoolManager.getInstance().loadAllLocalSources();
            }
            try {
                org.calravan.play.source.OfficialSourceResolver.injectCoreProviders(
                        org.calravan.play.source.SourcePoolManager.getInstance());
            } catch (Throwable ignore) { }
            String freshJson;
            String cacheJson = org.calravan.play.source.ChannelListCache.readCache();
            boolean hasCache = !android.text.TextUtils.isEmpty(cacheJson);
            if (hasCache) {
                // 有缓存：用核心分组生成节目单并与缓存合并
                List<org.calravan.play.source.ChannelRoster.Group> coreGroups =
                        org.calravan.play.source.ChannelRoster.buildPrimaryGroups();
                long _freshStart = System.currentTimeMillis();
                java.util.Map<String, List<String>> coreUrls = org.calravan.play.source.ChannelListBuilder.buildUrlMap(coreGroups);
                freshJson = org.calravan.play.source.ChannelListService.rerankStreams(
                        org.calravan.play.source.ChannelListBuilder.buildChannelJson(coreGroups, coreUrls));
                if (StageLog.isEnabled()) {
                    StageLog.log("fresh_core ms=" + (System.currentTimeMillis() - _freshStart)
                            + " groups=" + coreGroups.size());
                }
                // Fresh core entries replace same-named cache entries in cache order, and entries
                // found only in the fresh list go first.
                String mixJson = org.calravan.play.source.ChannelListService.mergeChannelJson(freshJson, cacheJson);
                if (!android.text.TextUtils.isEmpty(mixJson)) {
                    freshJson = mixJson;
                    // This is passed as ranked because the fresh part was already reranked;
                    // entries kept from the cache keep their stored order.
                    org.calravan.play.source.ChannelListService.deliverChannelList(freshJson, "hybrid", callback, true, System.currentTimeMillis() - _stageStart);
                    seedReady = true;
                }
            }
            if (!seedReady) {
                String seedJson = org.calravan.play.source.ChannelListBuilder.buildChannelJsonFromRoster();
                if (!android.text.TextUtils.isEmpty(seedJson)) {
                    org.calravan.play.source.ChannelListService.deliverChannelList(seedJson, "seed", callback, false, System.currentTimeMillis() - _stageStart);
                    seedReady = true;
                }
            }
        } catch (Throwable t) {
            Log.e("P2P-LIVE", "STAGE10_CHANNEL_LIST_SEED_FAIL err=" + t.getMessage());
        }

        // 等待后刷新源池并生成完整节目单
        try { Thread.sleep(12000); } catch (InterruptedException ig) {}
        try {
            org.calravan.play.source.SourcePoolManager.getInstance().refreshNow();
            String freshJson = org.calravan.play.source.ChannelListBuilder.buildChannelJsonFromRoster();
            // The callback fires at most once across all phases, since every delivery and the
            // failure report check seedReady.
            if (!seedReady && !android.text.TextUtils.isEmpty(freshJson)) {
                org.calravan.play.source.ChannelListService.deliverChannelList(freshJson, "fresh", callback, false, System.currentTimeMillis() - _stageStart);
                seedReady = true;
            }
            // The cache is not overwritten here: rebuildChannelList reads it as its source of cached
            // URLs, merges them with the pool's and writes the result.
            // 发布完整节目单并递增版本号
            if (!android.text.TextUtils.isEmpty(freshJson)) {
                try {
                    PublishedChannelList.json = freshJson;
                    // The version is bumped only when a non-empty full list was assigned.
                    org.calravan.play.source.ChannelListService.sListVersion++;
                    if (StageLog.isEnabled()) StageLog.log("progressive phase=done added=full ver=" + org.calravan.play.source.ChannelListService.sListVersion);
                } catch (Throwable ignore) { }
            }

            org.calravan.play.source.ChannelListService.setMerging(true);
            try {
                org.calravan.play.source.ChannelListService.rebuildChannelList();
            } finally {
                // The flag is cleared in finally so a failed rebuild cannot leave it set.
                org.calravan.play.source.ChannelListService.setMerging(false);
            }
        } catch (Throwable t) {
            Log.e("P2P-LIVE", "STAGE10_CHANNEL_LIST_FRESHGEN_FAIL err=" + t.getMessage());
            if (!seedReady) {
                SourceLoadResult r2 = new SourceLoadResult();
                r2.success = false;
                r2.message = "生成节目清单失败: " + t.getMessage();
                callback.onLoaded(r2);
            }
        }
        // From here on the list is merged again every MERGE_INTERVAL_MS.
        org.calravan.play.source.ChannelListService.scheduleMerge();
    }
}
