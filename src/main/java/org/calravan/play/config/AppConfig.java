/*
 * Holds the app's settings and runtime status as one mutable object of public fields, each
 * carrying its default in its initializer. createDefault just calls the implicit no-argument
 * constructor, so those initializers are the whole default configuration. Every String field
 * starts non-null (mostly empty) and every List field starts as its own empty ArrayList, so
 * readers need no null checks on a fresh instance. Nothing here validates ranges or links related
 * fields, so any holder of the object can read or overwrite any value at any time. The object and
 * its lists are shared by reference with whoever holds it.
 */
package org.calravan.play.config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AppConfig {
    /**
     * Each call builds a new instance, so two callers never share state through this factory. Each
     * call also draws a fresh random nodeId, so two default configs never carry the same id unless
     * one is overwritten.
     */
    public static AppConfig createDefault() {
        return new AppConfig();
    }

    /**
     * A plain String, not an enum: no check here limits it to particular values, and the default
     * is the literal "LOCAL".
     */
    public String sourceMode = "LOCAL";
    /**
     * Only a file name with a .json extension is stored; how it is located and parsed is left to
     * the code that reads this field.
     */
    public String localAssetName = "xhtv_config.json";
    /**
     * This is one of the few switches that start on. Most feature flags in this class default to
     * false.
     */
    public boolean p2pEnabled = true;
    /**
     * This default is the same number, 9978, as peerServerPort further down. Changing one does not
     * change the other.
     */
    public int localProxyPort = 9978;
    /**
     * The two timeouts differ a lot: 8000 ms for the origin is about 6.7 times the 1200 ms allowed
     * for a peer (8000 / 1200 ≈ 6.67).
     */
    public int peerTimeoutMs = 1200;
    public int originTimeoutMs = 8000;
    /**
     * Like most toggles here, this flag pairs with a millisecond value. Both start off and at 0,
     * so a default config carries no wait budget unless a loader sets both.
     */
    public boolean hlsSegmentPrimeOnHasBoundedWaitEnabled = false;
    public int hlsSegmentPrimeOnHasBoundedWaitMs = 0;
    /**
     * A segment count rather than a time. At 0 no extra lag segments are configured.
     */
    public int hlsLiveEdgeLagSegments = 0;
    /**
     * Every field in the stage10 tuning block that starts here defaults to false or 0, with three
     * exceptions. stage10UrgentRelayPrewarmRequireUrgency and stage10PublicRelayPeerStreamEnabled
     * start true, and stage10PublicRelayPlayerEngine starts as an empty string. A default config
     * therefore has nearly all of these behaviours switched off.
     */
    public boolean stage10PeerServeOriginPrimeEnabled = false;
    public int stage10PeerServeOriginPrimeWaitMs = 0;
    public boolean stage10SegmentReadinessCooldownEnabled = false;
    public int stage10SegmentReadinessCooldownMs = 0;
    public boolean stage10PublicRelayBufferMitigationEnabled = false;
    /**
     * Both the byte cap and the minimum frame count default to 0. Enabling the mitigation flag
     * alone therefore leaves these limits at zero unless they are also set.
     */
    public int stage10PublicRelayBufferMaxBytes = 0;
    public int stage10PublicRelayBufferMinFrames = 0;
    public boolean stage10PublicRelayAdaptiveBufferCapEnabled = false;
    public int stage10PublicRelayAdaptiveBufferMaxBytes = 0;
    public int stage10PublicRelayAdaptiveBufferMinFrames = 0;
    public boolean stage10PublicRelayStreamStartupBufferEnabled = false;
    public int stage10PublicRelayStreamStartupBufferBytes = 0;
    public int stage10PublicRelayStreamStartupBufferTimeoutMs = 0;
    public boolean stage10PublicRelayStreamSlowGuardEnabled = false;
    public int stage10PublicRelayStreamSlowGuardMinBytes = 0;
    public int stage10PublicRelayStreamSlowGuardTimeoutMs = 0;
    /**
     * Several guards in this group share one pattern: an enable flag, a threshold (bytes or
     * timeout), and a cooldown in milliseconds. All of them default to false or 0.
     */
    public int stage10PublicRelayStreamSlowGuardCooldownMs = 0;
    public boolean stage10PublicRelayStreamCompleteGuardEnabled = false;
    public int stage10PublicRelayStreamCompleteGuardTimeoutMs = 0;
    public int stage10PublicRelayStreamCompleteGuardMaxBytes = 0;
    public int stage10PublicRelayStreamCompleteGuardCooldownMs = 0;
    public boolean stage10PublicRelayStreamBodyProgressGuardEnabled = false;
    public int stage10PublicRelayStreamBodyProgressGuardWindowMs = 0;
    public int stage10PublicRelayStreamBodyProgressGuardMinBytes = 0;
    public int stage10PublicRelayStreamBodyProgressGuardCooldownMs = 0;
    public boolean stage10PublicRelaySlowPeerDemotionEnabled = false;
    public int stage10PublicRelaySlowPeerDemotionMs = 0;
    public int stage10PublicRelaySlowPeerDemotionCooldownMs = 0;
    public boolean stage10PublicRelayAntiStallLagEnabled = false;
    public int stage10PublicRelayAntiStallExtraLagSegments = 0;
    public boolean stage10PublicRelayPlaylistCacheFallbackEnabled = false;
    public int stage10PublicRelayPlaylistCacheFallbackMaxAgeMs = 0;
    public boolean stage10PublicRelayPlaylistCacheFallbackFaultAfterRememberEnabled = false;
    public boolean stage10PublicRelayPlaylistRefreshRecoveryEnabled = false;
    /**
     * The refresh deadline, prefetch interval and prefetch round count are independent ints.
     * Nothing here ties them together; for example, a round count is not bounded by the interval.
     */
    public int stage10PublicRelayPlaylistRefreshDeadlineMs = 0;
    public int stage10PublicRelayPlaylistPrefetchIntervalMs = 0;
    public int stage10PublicRelayPlaylistPrefetchRounds = 0;
    public boolean stage10PublicRelayFirstPlaylistBootstrapEnabled = false;
    public int stage10PublicRelayFirstPlaylistBootstrapMaxAgeMs = 0;
    public int stage10PublicRelayFirstPlaylistPrepareDeadlineMs = 0;
    public boolean stage10PublicRelayFirstPlaylistStaleWhileRefreshEnabled = false;
    public boolean stage10PublicRelayPostBootstrapPlaylistRefreshEnabled = false;
    public int stage10PublicRelayPostBootstrapPlaylistMaxAgeMs = 0;
    public boolean stage10PublicRelayPostBootstrapPlaylistStaleWhileRefreshEnabled = false;
    public int stage10PublicRelayPostBootstrapPlaylistRefreshIntervalMs = 0;
    public int stage10PublicRelayPostBootstrapPlaylistRefreshRetryCount = 0;
    public boolean stage10PublicRelayPlaylistWindowCapEnabled = false;
    /**
     * The window cap carries two limits, a segment count and a duration in milliseconds, stored
     * side by side. Both default to 0.
     */
    public int stage10PublicRelayPlaylistWindowCapSegmentCount = 0;
    public int stage10PublicRelayPlaylistWindowCapDurationMs = 0;
    public boolean stage10PublicRelayLiveWindowCacheReadyGateEnabled = false;
    public int stage10PublicRelayLiveWindowCacheReadyHoldbackMs = 0;
    public boolean stage10TimelineGovernorEnabled = false;
    public boolean stage10RouteSwitchSmoothnessGuardEnabled = false;
    public int stage10TimelineSafePointWindowMs = 0;
    public int stage10RouteSwitchBlockDuringPlaylistRefreshMs = 0;
    public int stage10RouteSwitchBlockDuringSegmentBoundaryMs = 0;
    public boolean stage10RouteSwitchAllowUrgentFallbackDuringPlaylistRefresh = false;
    public boolean stage10RouteSwitchAllowHardFailFallback = false;
    public boolean stage10RouteSwitchDiagnosticRouteNeverWins = false;
    public int stage10RouteSwitchSafePointWindowMs = 0;
    public boolean stage10RelayReadinessGateEnabled = false;
    public int stage10RelayReadinessDeadlineMs = 0;
    public boolean stage10RelayReadinessPrewarmEnabled = false;
    public int stage10RelayReadinessPrewarmLookahead = 0;
    public int stage10RelayReadinessPrewarmCacheTtlMs = 0;
    public boolean stage10UrgentRelayReadinessGateEnabled = false;
    public boolean stage10UrgentRelayPrewarmBeforeHasEnabled = false;
    public boolean stage10UrgentRelayPrewarmPlayerRequestPathEnabled = false;
    /**
     * An exception in the stage10 block: this flag defaults to true while its neighbouring
     * urgent-relay switches default to false.
     */
    public boolean stage10UrgentRelayPrewarmRequireUrgency = true;
    public boolean stage10UrgentRelayPrewarmKeyAlignmentCheckEnabled = false;
    public int stage10RelayPrewarmDeadlineMs = 0;
    public boolean stage10RelayPrewarmDeadlineV1Enabled = false;
    public boolean stage10RelayReadinessBoardCommitEnabled = false;
    public boolean stage10RelayReadinessBoardProviderSyncEnabled = false;
    public boolean stage10SegmentReadinessBoardV1Enabled = false;
    public boolean stage10FallbackOnPrewarmMissEnabled = false;
    public boolean stage10FallbackOnRemoteNotFoundEnabled = false;
    public boolean stage10FallbackOnPrewarmTimeoutEnabled = false;
    public boolean stage10ProviderServeReadyRepairEnabled = false;
    public boolean stage10FallbackFreshnessStabilizerEnabled = false;
    public boolean stage10FallbackEarlyStartOnProviderNotReadyEnabled = false;
    public boolean stage10FallbackFirstUsableDeadlineEnabled = false;
    public int stage10FallbackFirstUsableDeadlineMs = 0;
    public boolean stage10FallbackPreconnectEnabled = false;
    public boolean stage10FallbackStatusWaitCutoffEnabled = false;
    public int stage10FallbackStatusWaitCutoffMs = 0;
    public boolean stage10FallbackFirstUsableProgressiveEnabled = false;
    public boolean stage10FallbackDeadlineSplitEnabled = false;
    /**
     * These four budgets (connect, status, first byte, first usable) are separate fields, all 0 by
     * default. No sum of them is checked against stage10FallbackFirstUsableDeadlineMs.
     */
    public int stage10FallbackConnectBudgetMs = 0;
    public int stage10FallbackStatusBudgetMs = 0;
    public int stage10FallbackFirstByteBudgetMs = 0;
    public int stage10FallbackFirstUsableBudgetMs = 0;
    public boolean stage10RelayHasFallbackOnRemoteNotFoundEnabled = false;
    public boolean stage10RelayHasFallbackOnBeforeHasMissEnabled = false;
    public int stage10RelayHasFallbackDeadlineMs = 0;
    public boolean stage10UrgencyMappingDeadlineFallbackEnabled = false;
    public boolean stage10UrgencyMappingPlayerRequestFallbackEnabled = false;
    public boolean stage10UrgencyMappingSequenceFallbackEnabled = false;
    public boolean stage10BeforeHasAllowNearAsUrgent = false;
    public boolean stage10BeforeHasUnknownUrgencyFallbackEnabled = false;
    public boolean stage10SegmentBodyAfterFirstByteCutoverEnabled = false;
    public int stage10SegmentBodyAfterFirstByteCutoverMs = 0;
    public boolean stage10SegmentTimestampDiscontinuityInsertEnabled = false;
    public int stage10SegmentTimestampDiscontinuityGapThresholdMs = 0;
    public boolean stage10RecoveryWindowEnabled = false;
    public int stage10RecoveryWindowDurationMs = 0;
    public boolean stage10PlayerRecoveryCoordinatorEnabled = false;
    public boolean stage10PlayerRecoveryAfterFallbackEnabled = false;
    public int stage10PlayerRecoveryBufferingThresholdMs = 0;
    public boolean stage10PlaylistPacerEnabled = false;
    public boolean stage10PlaylistPacerV1Enabled = false;
    public boolean stage10PlaylistPacerFastRefreshAfterFallback = false;
    public boolean stage10PlaylistPacerSwrFastReturnEnabled = false;
    public boolean stage10PostFallbackPlaylistPacerV1Enabled = false;
    public int stage10PostFallbackPlaylistPacerWindowMs = 0;
    public boolean stage10PostFallbackSegmentCadenceGuardEnabled = false;
    public int stage10PostFallbackSegmentCadenceWindowMs = 0;
    public boolean stage10PostFallbackRouteSwitchGuardEnabled = false;
    public boolean stage10SmoothnessParserBoundarySyncEnabled = false;
    public boolean stage10LocalSegmentReservoirEnabled = false;
    /**
     * A segment count, not a duration. With the default of 0 no minimum number of ready segments
     * is configured.
     */
    public int stage10ReservoirMinReadySegments = 0;
    public boolean stage10ReservoirAllowProgressiveFirstUsable = false;
    public boolean stage10ReservoirBackedPlaylistEnabled = false;
    public boolean stage10ReservoirProducerRaceEnabled = false;
    public boolean stage10ReservoirHoldPlaylistWhenNotReady = false;
    public int stage10ReservoirPostFallbackWindowMs = 0;
    public boolean stage10ReservoirPlayerBlockRemoteWaitEnabled = false;
    public boolean stage10ReservoirOriginUrlRevalidateEnabled = false;
    public boolean stage10ReservoirCleanPassGateEnabled = false;
    public boolean stage10ReservoirBootstrapEnabled = false;
    public boolean stage10ReservoirBootstrapCurrentRequired = false;
    public boolean stage10ReservoirBootstrapNextRequired = false;
    public int stage10ReservoirBootstrapDeadlineMs = 0;
    public boolean stage10ReservoirBootstrapAllowProgressiveCurrent = false;
    public boolean stage10ReservoirProducerBootstrapDeadlineEnabled = false;
    public int stage10ReservoirProducerBootstrapDeadlineMs = 0;
    public boolean stage10ReservoirFirstPlaylistBootstrapRequired = false;
    public int stage10ReservoirFirstPlaylistHoldTimeoutMs = 0;
    public boolean stage10ReservoirAntiBlackScreenEnabled = false;
    public boolean stage10ReservoirBootstrapV2Enabled = false;
    public boolean stage10ReservoirBootstrapRequireNextReady = false;
    public boolean stage10ReservoirNextReadinessDeadlineEnabled = false;
    public int stage10ReservoirNextReadinessMarginMs = 0;
    public boolean stage10ReservoirNextParallelProducerEnabled = false;
    public int stage10ReservoirNextProducerMaxDelayMs = 0;
    public boolean stage10ReservoirNextFallbackOnDeadlineMissEnabled = false;
    public boolean stage10ReservoirPlaylistRequireNextVisibleBeforeCurrentEnd = false;
    public boolean stage10ReservoirCurrentNextCadenceGuardEnabled = false;
    public boolean stage10ReservoirNextPendingWatchdogEnabled = false;
    public int stage10ReservoirNextPendingWatchdogMs = 0;
    public boolean stage10ReservoirNextProducerReselectEnabled = false;
    /**
     * An upper count for reselection attempts, defaulting to 0 like the other stage10 counters.
     */
    public int stage10ReservoirNextProducerReselectMax = 0;
    public boolean stage10ReservoirFreshOriginNextFillEnabled = false;
    public int stage10ReservoirFreshOriginNextStatusCutoffMs = 0;
    public boolean stage10ReservoirNextReadyBeforeCurrentEndEnabled = false;
    public int stage10ReservoirNextReadySafetyMarginMs = 0;
    public boolean stage10ReservoirCurrentToNextGapRepairEnabled = false;
    public int stage10ReservoirCurrentToNextGapThresholdMs = 0;
    public boolean stage10ReservoirFreshOriginFillCutoffEnabled = false;
    public int stage10ReservoirFreshOriginFillCutoffMs = 0;
    /**
     * The fresh-origin fill cutoff is followed by five separate budgets: revalidation, connect,
     * status, first byte and first usable. All default to 0, and none is derived from another
     * here.
     */
    public int stage10ReservoirFreshOriginRevalidationBudgetMs = 0;
    public int stage10ReservoirFreshOriginConnectBudgetMs = 0;
    public int stage10ReservoirFreshOriginStatusBudgetMs = 0;
    public int stage10ReservoirFreshOriginFirstByteBudgetMs = 0;
    public int stage10ReservoirFreshOriginFirstUsableBudgetMs = 0;
    public boolean stage10ReservoirFirstPlaylistErrorRecoveryEnabled = false;
    public boolean stage10ReservoirFirstPlaylistCurrentOnlyAllowed = false;
    public boolean stage10ReservoirNextBackgroundModeEnabled = false;
    public boolean stage10ReservoirFirstFramePriorityEnabled = false;
    public boolean stage10ReservoirPostFirstFrameNextCatchupEnabled = false;
    public boolean stage10ReservoirAntiTerminalErrorEnabled = false;
    public boolean stage10ReservoirFreshOriginCutoffBackgroundEnabled = false;
    public boolean stage10ReservoirFreshOriginLateDiagnosticOnlyDisabled = false;
    public boolean stage10ReservoirCurrentFirstPreparePriorityEnabled = false;
    public boolean stage10ReservoirCurrentOnlyFirstPlaylistEnabled = false;
    public boolean stage10ReservoirFirstPlaylistDeadlineEnabled = false;
    public int stage10ReservoirFirstPlaylistDeadlineMs = 0;
    public boolean stage10ReservoirPostFirstFrameNextBackgroundEnabled = false;
    public int stage10ReservoirPostFirstFrameNextCatchupDeadlineMs = 0;
    public boolean stage10ReservoirFirstPlaylistNoSilentHoldEnabled = false;
    public boolean stage10ChunkReservoirEnabled = false;
    /**
     * A byte size that defaults to 0 like the other stage10 numerics. The class does not compute
     * any chunk count from it.
     */
    public int stage10ChunkSizeBytes = 0;
    public boolean stage10ChunkSchedulerEnabled = false;
    public int stage10ChunkSchedulerMaxSources = 0;
    public boolean stage10ChunkSchedulerTailHedgeEnabled = false;
    public int stage10ChunkSchedulerTailHedgeDelayMs = 0;
    public boolean stage10P2pRangeEndpointEnabled = false;
    public boolean stage10ChunkAssemblerEnabled = false;
    public boolean stage10ChunkReservoirPlayerFacingEnabled = false;
    public boolean stage10ChunkIntegrityEnabled = false;
    public boolean stage10ChunkReservoirAllowProgressiveFirstUsable = false;
    public int stage10ChunkReservoirHeadChunkDeadlineMs = 0;
    public int stage10ChunkReservoirSegmentFirstUsableDeadlineMs = 0;
    public boolean stage10P2pRangeServeReadyEnabled = false;
    public boolean stage10P2pRangeGetEnabled = false;
    public boolean stage10ProviderFullSegmentRangeAdapterEnabled = false;
    public boolean stage10ChunkSourceDiscoveryEnabled = false;
    public boolean stage10OriginChunkTailHedgeEnabled = false;
    public boolean stage10OriginFullSegmentForChunkEnabled = false;
    public boolean stage10HeadChunkDeadlineEnabled = false;
    public boolean stage10ChunkIntegritySyncEnabled = false;
    public boolean stage10ChunkAssemblerV1Enabled = false;
    public boolean stage10VpsSuperSeedChunkCacheEnabled = false;
    public boolean stage10VpsSuperSeedPlaylistPollEnabled = false;
    public boolean stage10VpsRangeEndpointEnabled = false;
    public boolean stage10HeadChunkFastLaneEnabled = false;
    public boolean stage10ProviderHeadChunkPreReadyEnabled = false;
    public boolean stage10HelperHeadChunkPreReadyEnabled = false;
    public boolean stage10HeadChunkDeadlineRescueV2Enabled = false;
    public boolean stage10OriginHeadSliceFastPathEnabled = false;
    public boolean stage10ChunkAssemblerV2Enabled = false;
    public boolean stage10ChunkIntegrityRepairEnabled = false;
    public boolean stage10HeadFastLaneWinnerGateEnabled = false;
    public boolean stage10VpsCacheHotPathEnabled = false;
    public boolean stage10ProviderCacheHotPathEnabled = false;
    public boolean stage10HelperCacheHotPathEnabled = false;
    public boolean stage10HeadDeadlineRescueV3Enabled = false;
    /**
     * Only a margin in milliseconds is stored here. It defaults to 0 alongside the boolean rescue
     * switches.
     */
    public int stage10HeadDeadlineRescueMarginMs = 0;
    public boolean stage10OriginHeadSliceV2Enabled = false;
    public boolean stage10ChunkIntegrityRootCauseEnabled = false;
    public boolean stage10ChunkAssemblerFlushV3Enabled = false;
    public boolean stage10FirstPlaylistMetadataReservoirEnabled = false;
    public boolean stage10VpsPlaylistSuperSeedEnabled = false;
    public boolean stage10PrePrepareChunkActivationEnabled = false;
    public boolean stage10FirstPlaylistHeadChunkJointDeadlineEnabled = false;
    public boolean stage10HeadFastLanePlayerPathActivationEnabled = false;
    public boolean stage10ChunkIntegrityEarlyGateEnabled = false;
    public boolean stage10FirstPlaylistAntiTerminalErrorEnabled = false;
    public boolean stage10HeadCandidateByteValidationEnabled = false;
    public boolean stage10IntegrityGatedHeadWinnerEnabled = false;
    public boolean stage10ReadySourcePromotionEnabled = false;
    public boolean stage10Head500msBoundaryRescueEnabled = false;
    public boolean stage10BackgroundToPlayerPromotionEnabled = false;
    public boolean stage10ChunkIntegrityGapRootCauseEnabled = false;
    public boolean stage10ChunkAssemblerFlushV4Enabled = false;
    public boolean stage10ReadySourceMaterializationEnabled = false;
    public boolean stage10RealRangeGetCandidateEnabled = false;
    public boolean stage10IntegrityGatedWinnerV2Enabled = false;
    public boolean stage10Rescue500msV2Enabled = false;
    public boolean stage10BackgroundToPlayerPromotionV2Enabled = false;
    public boolean stage10ChunkIntegrityRootCauseV3Enabled = false;
    public boolean stage10ChunkAssemblerFlushV5Enabled = false;
    public boolean stage10ProviderRangeHotPathV1Enabled = false;
    public boolean stage10PreMaterializedHeadCandidateEnabled = false;
    public boolean stage10ReadySourceMaterializationV2Enabled = false;
    public boolean stage10ChunkIntegrityWindowAttributionEnabled = false;
    public boolean stage10Rescue500msV3Enabled = false;
    public boolean stage10ChunkAssemblerFlushV6Enabled = false;
    public boolean stage10VisibleFastForwardSmoothnessAttributionEnabled = false;
    public boolean stage10CanonicalSegmentKeyEnabled = false;
    public boolean stage10ProviderRangeEndpointFixEnabled = false;
    public boolean stage10VpsRangeEndpointFixEnabled = false;
    public boolean stage10NonzeroRangeCandidateEnabled = false;
    public boolean stage10RangeHasGetConsistencyEnabled = false;
    public boolean stage10IntegrityGatedWinnerV3Enabled = false;
    public boolean stage10ChunkAssemblerFlushV7Enabled = false;
    public boolean stage10ActiveIntegrityV2Enabled = false;
    public boolean stage10SlicePipeEnabled = false;
    public boolean stage10SliceProducerRegistryEnabled = false;
    public boolean stage10SliceSchedulerEnabled = false;
    public boolean stage10SlicePushPullEnabled = false;
    public boolean stage10SliceAssemblerEnabled = false;
    public boolean stage10SliceIntegrityGateEnabled = false;
    public boolean stage10SlicePipeWatermarkEnabled = false;
    public boolean stage10PlayerFacingPipeInvariantEnabled = false;
    public boolean stage10SlicePipeGapDetectorEnabled = false;
    public boolean stage10GapRecoverySchedulerEnabled = false;
    public boolean stage10LateValidCandidatePromotionEnabled = false;
    public boolean stage10ContiguousBoundaryStabilityEnabled = false;
    public boolean stage10ActivePipeIntegrityWindowEnabled = false;
    public boolean stage10OrderedAssemblerGapFlushEnabled = false;
    public boolean stage10PipeWatermarkRecoveryEnabled = false;
    public boolean stage10SmoothnessContinuityPipeAttributionEnabled = false;
    public boolean stage10LocalSelfProducerEnabled = false;
    public boolean stage10LocalSelfProducerMemoryCacheEnabled = false;
    public boolean stage10LocalSelfProducerDiskCacheEnabled = false;
    public boolean stage10LocalSelfProducerOriginEnabled = false;
    public boolean stage10LocalSelfProducerRelayEnabled = false;
    public boolean stage10LocalSelfProducerPrefetchEnabled = false;
    public boolean stage10LocalSelfProducerGapRecoveryEnabled = false;
    public boolean stage10LocalSelfProducerLatePromotionEnabled = false;
    public boolean stage10SliceGapRecoveryV2Enabled = false;
    public boolean stage10ContiguousBoundaryV2Enabled = false;
    public boolean stage10OrderedAssemblerFlushV8Enabled = false;
    public boolean stage10PipeWatermarkRecoveryV2Enabled = false;
    public boolean stage10PlayerFacingInvariantV2Enabled = false;
    public boolean stage10OriginProgressiveLateRetrySuppressionEnabled = false;
    /**
     * This is the only String among the stage10 tuning fields. It starts as an empty string rather
     * than null, so it can be compared without a null check.
     */
    public String stage10PublicRelayPlayerEngine = "";
    public boolean stage10PublicRelayExoCacheEnabled = false;
    /**
     * The second exception in the stage10 block: peer streaming defaults to true while its
     * coalesce, prefetch and hedged-origin options default to false and 0.
     */
    public boolean stage10PublicRelayPeerStreamEnabled = true;
    public boolean stage10PublicRelayPeerStreamCoalesceEnabled = false;
    public int stage10PublicRelayPeerStreamCoalesceWaitMs = 0;
    public boolean stage10PublicRelayPeerStreamFullPrefetchEnabled = false;
    public int stage10PublicRelayPeerStreamFullPrefetchMaxBytes = 0;
    public boolean stage10PublicRelayPeerStreamHedgedOriginEnabled = false;
    public int stage10PublicRelayPeerStreamHedgedOriginDelayMs = 0;
    /**
     * The hedged-origin option stores both a delay in milliseconds and a byte cap. Both start at
     * 0.
     */
    public int stage10PublicRelayPeerStreamHedgedOriginMaxBytes = 0;
    public boolean stage10ProgressiveDeliveryEnabled = false;
    public boolean stage10PublicRelayStreamConcurrencyLimitEnabled = false;
    public int stage10PublicRelayStreamConcurrencyMax = 0;
    public int stage10PublicRelayStreamConcurrencyWaitMs = 0;
    public boolean stage10SchedulerDecisionRecordEnabled = false;
    public boolean stage10SchedulerDeadlineAwareScoringEnabled = false;
    public int stage10SchedulerUrgencyWindowMs = 0;
    public boolean stage10SchedulerDeadlinePlanEnabled = false;
    /**
     * The urgent and near segment counts and their two origin hedge delays are four independent
     * ints, all 0 by default.
     */
    public int stage10SchedulerUrgentSegmentCount = 0;
    public int stage10SchedulerNearSegmentCount = 0;
    public int stage10SchedulerUrgentOriginHedgeDelayMs = 0;
    public int stage10SchedulerNearOriginHedgeDelayMs = 0;
    public boolean stage10SchedulerMultiSourceStandbyEnabled = false;
    public int stage10SchedulerMultiSourceStandbyMax = 0;
    public boolean stage10SchedulerWarmStandbyRaceEnabled = false;
    public int stage10SchedulerWarmStandbyRaceMaxBytes = 0;
    public boolean stage10SchedulerWarmStandbyPrewarmEnabled = false;
    public int stage10SchedulerWarmStandbyPrewarmLookahead = 0;
    public boolean stage10DirectMissCircuitBreakerEnabled = false;
    /**
     * The circuit breaker is described by a miss threshold, a window in milliseconds and a
     * cooldown in milliseconds. All three start at 0 with the breaker disabled.
     */
    public int stage10DirectMissCircuitBreakerMissThreshold = 0;
    public int stage10DirectMissCircuitBreakerWindowMs = 0;
    public int stage10DirectMissCircuitBreakerCooldownMs = 0;
    public boolean stage10UrgentRelayOriginImmediateFallbackEnabled = false;
    public int stage10UrgentRelayOriginImmediateDelayMs = 0;
    /**
     * Segment limits for the two cache tiers: 96 disk segments is four times the 24 memory
     * segments.
     */
    public int maxMemorySegments = 24;
    public int maxDiskSegments = 96;
    /**
     * The same default, 9978, as localProxyPort above, kept as a separate field.
     */
    public int peerServerPort = 9978;
    /**
     * A random UUID with its hyphens removed, so the 36-character canonical form becomes 32
     * hexadecimal characters. The value is generated when the object is constructed, so it differs
     * for every instance.
     */
    public String nodeId = UUID.randomUUID().toString().replace("-", "");
    /**
     * Endpoints are kept as plain Strings. The empty string, not null, stands for "none yet".
     */
    public String previousPeerEndpoint = "";
    public String currentPeerEndpoint = "";
    public String publishedPeerHost = "";
    /**
     * The pending-rebind fields form a set: old endpoint, new endpoint, reason and an active flag.
     * By default all strings are empty and the flag is false, and nothing in this class keeps them
     * consistent with each other.
     */
    public String pendingRebindOldEndpoint = "";
    public String pendingRebindNewEndpoint = "";
    public String pendingRebindReason = "";
    public boolean pendingRebindActive = false;
    public boolean nodeRegistryEnabled = true;
    /**
     * With these defaults, the stale timeout equals three heartbeat intervals (12,000 / 4,000 = 3)
     * and the offline timeout equals four and a half (18,000 / 4,000 = 4.5). The stale limit is
     * therefore reached before the offline limit.
     */
    public int nodeHeartbeatIntervalMs = 4_000;
    public int nodeStaleTimeoutMs = 12_000;
    public int nodeOfflineTimeoutMs = 18_000;
    /**
     * Role and capability summary are free-form Strings that default to empty.
     */
    public String nodeRole = "";
    public String nodeCapabilitySummary = "";
    /**
     * 96 × 1024 × 1024 = 100,663,296 bytes (96 MiB), computed in long because of the L suffixes.
     * The low threshold is larger than the danger threshold of 67,108,864 bytes (64 MiB).
     */
    public long nodeEligibilityLowStorageThresholdBytes = 96L * 1024L * 1024L;
    public long nodeEligibilityDangerStorageThresholdBytes = 64L * 1024L * 1024L;
    /**
     * The debug health states are free-form Strings and default to empty, not null.
     */
    public String nodeEligibilityDebugPathHealthState = "";
    public String nodeEligibilityDebugStorageHealthState = "";
    public boolean nodeEligibilityDebugLowStorageSignalSeen = false;
    /**
     * An empty but non-null list of paths, owned by this instance and modifiable in place by any
     * holder.
     */
    public List<String> cacheBackendCandidatePaths = new ArrayList<>();
    /**
     * -1 is not a valid index into a Java list, so by default this index refers to no element of
     * cacheBackendCandidatePaths.
     */
    public int cacheBackendDebugUnhealthyCandidateIndex = -1;
    public boolean cacheBackendDebugAllCandidatesUnavailable = false;
    /**
     * The three debug failure switches for migration, GC and repair all default to false.
     */
    public boolean cacheMigrationDebugFail = false;
    public boolean cacheGcDebugFail = false;
    public boolean cacheRepairDebugFail = false;
    /**
     * Limited scanning starts on with two caps: 16 objects and 120 milliseconds, the latter stored
     * as a long. The per-object debug delay defaults to 0.
     */
    public boolean cacheLimitedScanEnabled = true;
    public int cacheLimitedScanMaxObjects = 16;
    public long cacheLimitedScanMaxMillis = 120L;
    public int cacheLimitedScanDebugDelayPerObjectMillis = 0;
    /**
     * Empty by default; a path string, not a File or Path object.
     */
    public String cacheLimitedScanRecentFailurePath = "";
    /**
     * Observer endpoints and static peers are lists of Strings; staticPeerNodes holds
     * StaticPeerNodeConfig entries instead. All three start empty.
     */
    public List<String> nodeRegistryObserverEndpoints = new ArrayList<>();
    public List<String> staticPeers = new ArrayList<>();
    public List<StaticPeerNodeConfig> staticPeerNodes = new ArrayList<>();
    /**
     * recentErrors is a plain mutable list with no size limit applied in this class.
     */
    public List<String> recentErrors = new ArrayList<>();
    /**
     * This field has no initializer, so Java gives it false. The stage9 ints below likewise start
     * at 0, while the stage9 Strings are set to empty explicitly.
     */
    public boolean stage9ConfigApplied;
    public String stage9ConfigSource = "";
    public String stage9ConfigVersion = "";
    public String stage9ConfigChecksum = "";
    public String stage9ServiceConfigUrl = "";
    public String stage9ConfigSignatureAlgorithm = "";
    public String stage9ConfigSignatureKeyId = "";
    /**
     * The minimum and maximum Android API and app version codes all start at 0. In a default
     * config each minimum therefore equals its maximum.
     */
    public int stage9ConfigMinAndroidApi;
    public int stage9ConfigMaxAndroidApi;
    public int stage9ConfigMinAppVersionCode;
    public int stage9ConfigMaxAppVersionCode;
    /**
     * Channel, enabled-channel, origin and P2P-enabled-channel counts are stored separately, all 0
     * by default. No relation between them, such as enabled channels not exceeding total channels,
     * is checked here.
     */
    public int stage9ConfigChannelCount;
    public int stage9ConfigEnabledChannelCount;
    public int stage9ConfigOriginCount;
    public int stage9ConfigP2pEnabledChannelCount;
    public String stage9TrackerMode = "";
    /**
     * The control-plane URL, reachability and per-step statuses are Strings defaulting to empty.
     * The last peer count is an int that starts at 0.
     */
    public String stage9PublicControlPlaneUrl = "";
    public String stage9PublicControlPlaneReachability = "";
    public String stage9PublicControlPlaneRegistrationStatus = "";
    public String stage9PublicControlPlaneHeartbeatStatus = "";
    public String stage9PublicControlPlanePeerListStatus = "";
    public String stage9PublicControlPlaneLastError = "";
    public int stage9PublicControlPlaneLastPeerCount;
    public String stage9RollbackTargetConfigVersion = "";
    /**
     * The rollback booleans carry no initializer and so start false. The rollback target version
     * and reason start as empty strings.
     */
    public boolean stage9RollbackEmergencyDisableP2p;
    public boolean stage9RollbackApplied;
    public String stage9RollbackReason = "";
    /**
     * The playback fields mix Strings (empty by default), booleans (false) and an int maximum peer
     * count (0).
     */
    public String stage9PlaybackChannelId = "";
    public String stage9PlaybackDisplayName = "";
    public String stage9PlaybackProtocol = "";
    public String stage9PlaybackOriginUrl = "";
    public String stage9PlaybackOriginId = "";
    public String stage9PlaybackOriginRole = "";
    public boolean stage9PlaybackP2pEnabled;
    public boolean stage9PlaybackOriginFallback;
    public String stage9PlaybackRoomId = "";
    public int stage9PlaybackMaxPeers;
    /**
     * The stage10 status fields below are Strings defaulting to empty, plus int counts defaulting
     * to 0. The endpoint candidates are held as one String, separate from the candidate count that
     * sits beside it.
     */
    public String stage10NatReachability = "";
    public String stage10RouteDecision = "";
    public String stage10RouteDecisionReason = "";
    public String stage10RelayPolicy = "";
    public String stage10RelayEndpoint = "";
    public String stage10DefaultSuperSeedEndpoint = "";
    public String stage10RelayEndpointCandidates = "";
    public int stage10RelayEndpointCandidateCount;
    public String stage10RelayEndpointScopePolicy = "";
    /**
     * A rejected-candidate counter that starts at 0; nothing here updates it together with
     * stage10RelayEndpointCandidateCount.
     */
    public int stage10RelayEndpointScopeRejectedCount;
    public String stage10OriginFallbackPolicy = "";
    public int stage10CandidatePeerCount;
    public String stage10LastProbeStatus = "";
    public String stage10LastProbeError = "";
    public String stage10RoutePeerFingerprint = "";
    public String stage10ReachabilityClass = "";
    public String stage10ReachabilityReason = "";
    public String stage10ReachabilityConsistency = "";
    /**
     * The last-load status, error, source and service config URL close the class. Like every other
     * String field, they start as empty strings, not null.
     */
    public String stage9LastLoadStatus = "";
    public String stage9LastLoadError = "";
    public String stage9LastLoadSource = "";
    public String stage9LastServiceConfigUrl = "";
}
