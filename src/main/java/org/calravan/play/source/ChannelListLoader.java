/*
 * Builds the channel list in stages on a background thread and reports each usable list through
 * the stored callback. It first loads the source health ledger once per process and waits briefly
 * for a network region. It then hands over a quick list: core groups merged with the cached list,
 * or the roster seed when that fails. After a fixed pause it refreshes the source pool, publishes
 * the full list with a new version number, runs a full rebuild with probing, and finally starts
 * the periodic merge.
 */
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

    public final SourceRepository.LoadCallback callback;

    public ChannelListLoader(SourceRepository.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        final long stageStart = System.currentTimeMillis();
        // compareAndSet flips the flag before loading, so a failed or throwing load is never
        // retried in this process, and a second loader running at the same time skips the load.
        if (LEDGER_LOADED.compareAndSet(false, true)) {
            try {
                SourceHealthLedger.getInstance().load(
                        new java.io.File(org.calravan.play.base.App.instance.getFilesDir(), "source_health.json"));
            } catch (Throwable ignore) {}
        }
        // 地区未知时触发检测，最多等待 2.5s
        try {
            NetworkLocaleDetector localeDetector = NetworkLocaleDetector.getInstance();
            // Detection only starts when no region is known yet. It is then polled every 100 ms
            // until a region appears, 2.5 s pass or the thread is interrupted, and the thread
            // carries on regardless.
            if (android.text.TextUtils.isEmpty(localeDetector.getRegion())) {
                localeDetector.detect();
                long localeDeadline = System.currentTimeMillis() + 2500;
                while (android.text.TextUtils.isEmpty(localeDetector.getRegion()) && System.currentTimeMillis() < localeDeadline) {
                    try { Thread.sleep(100); } catch (InterruptedException ig) { break; }
                }
            }
        } catch (Throwable ignore) {}
        try { VerifyLog.init(org.calravan.play.base.App.instance); } catch (Throwable ignore) {}
        try { StageLog.init(org.calravan.play.base.App.instance); } catch (Throwable ignore) {}

        // Becomes true once any list has reached the callback. Later stages check it so they
        // neither deliver a second first list nor report a failure after a list has gone out.
        boolean seedReady = false;
        try {
            if (!SourcePoolManager.getInstance().hasSources()) {
                SourcePoolManager.getInstance().loadAllLocalSources();
            }
            try {
                OfficialSourceResolver.injectCoreProviders(
                        SourcePoolManager.getInstance());
            } catch (Throwable ignore) { }
            String freshJson;
            String cacheJson = ChannelListCache.readCache();
            boolean hasCache = !android.text.TextUtils.isEmpty(cacheJson);
            // With a cache, only the core groups are built and reranked. They are then merged by
            // name into the cached list, so the callback gets full coverage without first building
            // every group.
            if (hasCache) {
                // 有缓存：用核心分组生成节目单并与缓存合并
                List<ChannelRoster.Group> coreGroups =
                        ChannelRoster.buildPrimaryGroups();
                long freshStart = System.currentTimeMillis();
                java.util.Map<String, List<String>> coreUrls = ChannelListBuilder.buildUrlMap(coreGroups);
                freshJson = ChannelListService.rerankStreams(
                        ChannelListBuilder.buildChannelJson(coreGroups, coreUrls));
                if (StageLog.isEnabled()) {
                    StageLog.log("fresh_core ms=" + (System.currentTimeMillis() - freshStart)
                            + " groups=" + coreGroups.size());
                }
                String mixJson = ChannelListService.mergeChannelJson(freshJson, cacheJson);
                if (!android.text.TextUtils.isEmpty(mixJson)) {
                    freshJson = mixJson;
                    // Passed as already ranked, so deliverChannelList does not rerank it again.
                    // emitMs counts from stageStart, which includes the ledger load and the region
                    // wait.
                    ChannelListService.deliverChannelList(freshJson, "hybrid", callback, true, System.currentTimeMillis() - stageStart);
                    seedReady = true;
                }
            }
            if (!seedReady) {
                String seedJson = ChannelListBuilder.buildChannelJsonFromRoster();
                if (!android.text.TextUtils.isEmpty(seedJson)) {
                    // The seed list is passed as unranked, so deliverChannelList reranks its
                    // stream_urls before parsing.
                    ChannelListService.deliverChannelList(seedJson, "seed", callback, false, System.currentTimeMillis() - stageStart);
                    seedReady = true;
                }
            }
        } catch (Throwable t) {
            Log.e("P2P-LIVE", "STAGE10_CHANNEL_LIST_SEED_FAIL err=" + t.getMessage());
        }

        // 等待后刷新源池并生成完整节目单
        try { Thread.sleep(12000); } catch (InterruptedException ig) {}
        try {
            SourcePoolManager.getInstance().refreshNow();
            String freshJson = ChannelListBuilder.buildChannelJsonFromRoster();
            // The full list goes to the callback only when both earlier attempts failed or
            // produced nothing. Otherwise it is just published below.
            if (!seedReady && !android.text.TextUtils.isEmpty(freshJson)) {
                ChannelListService.deliverChannelList(freshJson, "fresh", callback, false, System.currentTimeMillis() - stageStart);
                seedReady = true;
            }
            // The cache is not overwritten here: rebuildChannelList reads it as its source of cached
            // URLs, merges them with the pool's and writes the result.
            // 发布完整节目单并递增版本号
            if (!android.text.TextUtils.isEmpty(freshJson)) {
                try {
                    // The shared published JSON is replaced before the version is bumped, so code
                    // that sees the new version also finds the new list.
                    PublishedChannelList.json = freshJson;
                    ChannelListService.sListVersion++;
                    if (StageLog.isEnabled()) StageLog.log("progressive phase=done added=full ver=" + ChannelListService.sListVersion);
                } catch (Throwable ignore) { }
            }

            // The merging flag is held for the whole rebuild, so a scheduled merge that fires now
            // returns at once. The finally block clears the flag even when the rebuild throws.
            ChannelListService.setMerging(true);
            try {
                ChannelListService.rebuildChannelList();
            } finally {
                ChannelListService.setMerging(false);
            }
        } catch (Throwable t) {
            Log.e("P2P-LIVE", "STAGE10_CHANNEL_LIST_FRESHGEN_FAIL err=" + t.getMessage());
            // A failure result is sent only when nothing has been delivered yet. The callback is
            // not left waiting, and a good list already shown is not followed by an error.
            if (!seedReady) {
                SourceLoadResult result = new SourceLoadResult();
                result.success = false;
                result.message = "生成节目清单失败: " + t.getMessage();
                callback.onLoaded(result);
            }
        }
        // From here on the list is merged again every MERGE_INTERVAL_MS.
        ChannelListService.scheduleMerge();
    }
}
