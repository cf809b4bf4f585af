/*
 * Plays a live stream in a player view driven by a live controller, and tracks the health of each
 * playback request for logging. startNewRequest closes the previous session through
 * reportSessionEnd, resets every per-request field, cancels the periodic task, numbers the request
 * and hands the work to a worker thread. While it is scheduled, mLogTask calls logPlaybackStatus
 * every 2 seconds. That method reads these shared fields to log progress, stalls and suspected
 * black screens, and on old Android it can retry the local proxy once. fetchRange and
 * bootstrapLegacyProxy block on network I/O, so Android requires them to run off the main thread.
 */
package org.calravan.play.ui.activity;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.base.AdvancedPanelToggle;
import androidx.base.ClipboardPlay;
import androidx.base.DashQuickStart;
import androidx.base.DebugDetailToggle;
import androidx.base.DebugOverlay;
import androidx.base.DebugPanelToggle;
import androidx.base.FlvPrewarmQuickStart;
import androidx.base.FlvQuickStart;
import androidx.base.HlsQuickStart;
import androidx.base.LegacyProxyRetry;
import androidx.base.Mp4QuickStart;
import androidx.base.PlaybackRequestTask;
import androidx.base.PrefetchTask;
import androidx.base.QuickPlayStateListener;
import androidx.base.RtmpPrewarmQuickStart;
import androidx.base.RtmpQuickStart;
import androidx.base.TextBuilder;
import androidx.base.TsPrewarmQuickStart;
import androidx.base.TsQuickStart;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.calravan.play.R;
import org.calravan.play.base.BaseActivity;
import org.calravan.play.bean.LivePlayerManager;
import org.calravan.play.config.AppConfig;
import org.calravan.play.config.JsonConfigRepository;
import org.calravan.play.player.controller.LiveController;
import org.calravan.play.source.SourceDescriptor;
import org.calravan.play.source.SourceType;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * 用途：
 * 直接按固定 HLS 地址（或开发参数指定地址）进入播放页，并定时检查播放状态。
 */
public class QuickPlayActivity extends BaseActivity {

    /**
     * Default stream address. resolveQuickUrl returns it when the dev_quick_hls_url extra is
     * absent or empty.
     */
    private static final String BASE_PLAYBACK_SRC_URL = "http://203.0.113.10:80/wh7f454c46tw130849486_430282812/PLTV/88888973/224/3221225737/10000100000000060000000000334541_0.smil/01.m3u8?fmt=ts2hls,624,01.m3u8,0,2675,0,0&accountinfo=ACCOUNT_INFO_PLACEHOLDER&GuardEncType=2&tenantId=8601";
    public static final int BASE_LOG_COUNTER = 0;

    public VideoView mPlayerView;
    public TextView mTitle;
    public TextView mChatSide;
    public TextView mDebugInfoText;
    public TextView mVersionInfoText;
    public TextView mAdvancedBtn;
    public TextView mSwitchDebugBtn;
    public TextView mDebugToggleBtn;
    public TextView mPasteBtn;
    public LinearLayout mDebugPanel;
    public LinearLayout mAdvancedPanel;
    /**
     * The activity is constructed on the main thread, so this handler posts to the main looper and
     * its runnables may touch views.
     */
    public final Handler mHandler = new Handler();

    public final LivePlayerManager mLivePlayerManager = new LivePlayerManager();
    /**
     * Incremented once per startNewRequest, so the first request gets 1. Each worker receives the
     * value that was current when it started, so the number tells which request the work belongs
     * to.
     */
    public int mRequestSeq = 0;

    /**
     * The fields from here through mReportedOnce describe one playback request. startNewRequest
     * resets all of them, so reportSessionEnd must read them before that reset.
     */
    public String mCurrentChannelName = "";
    public String mCurrentOriginUrl = "";
    public String mCurrentPlayUrl = "";
    public String mCurrentSourceType = "";
    public String mCurrentRoute = "";
    /**
     * A value of 0 means no request has started yet. logPlaybackStatus then uses an elapsed time
     * of -1, so none of its time thresholds can fire.
     */
    public long mPlaybackStartedAt = 0L;
    public boolean mFirstRenderReported = false;
    public long mSeekIgnoreDeadline = 0L;
    public long mIgnoreStartedPositionUntil = 0L;
    /**
     * A value of -1 means no position has been sampled while playing. The first playing sample
     * only records a baseline and counts no progress.
     */
    public long mLastPositionForProbe = -1L;
    public long mLastProgressAt = 0L;
    public boolean mFrozenReported = false;
    /**
     * Cleared means no picture is expected. hasFirstFrame is then always true, the black-screen
     * check is skipped and the prepared check applies instead.
     */
    public boolean mVideoExpected = true;
    public boolean mBlackScreenReported = false;
    public boolean mPreparedReported = false;
    public boolean mReportEnabled = true;
    public String mSessionDetail = "";
    public int mProgressCount = 0;
    public long mMaxPosition = 0L;
    public boolean mLegacyProxyActive = false;
    public boolean mLegacyRetryStarted = false;
    public boolean mStableReported = false;
    public int mRecoverCount = 0;
    public long mRecoverAt = 0L;
    public int mErrorCount = 0;
    public String mErrorMessage = "";
    /**
     * Ensures reportSessionEnd does its work once per request. Only startNewRequest clears it.
     */
    public boolean mReportedOnce = false;
    /**
     * Logs the status and reposts itself 2000 ms later. startNewRequest and onDestroy cancel it by
     * passing this same object to removeCallbacks.
     */
    public final Runnable mLogTask = new Runnable() {
        @Override
        public void run() {
            logPlaybackStatus("periodic");
            if (mPlayerView != null) {
                // Reposting from inside run keeps a single pending instance. This works because
                // removeCallbacks with this object removes that pending post.
                mHandler.postDelayed(this, 2000L);
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.player_activity_quick_play;
    }

    @Override
    public void init() {
        // The optional views are null-checked below. mPlayerView, mTitle and mChatSide are used
        // without checks in init and startNewRequest, so the layout must contain them.
        mPlayerView = findViewById(R.id.mPlayerView);
        mTitle = findViewById(R.id.mTitle);
        mChatSide = findViewById(R.id.mChatSide);
        mDebugInfoText = findViewById(R.id.mDebugInfo);
        mVersionInfoText = findViewById(R.id.mVersionInfo);
        mAdvancedBtn = findViewById(R.id.mAdvancedBtn);
        mSwitchDebugBtn = findViewById(R.id.mSwitchDebugBtn);
        mDebugToggleBtn = findViewById(R.id.mDebugToggleBtn);
        mPasteBtn = findViewById(R.id.mPasteBtn);
        mDebugPanel = findViewById(R.id.mDebugPanel);
        mAdvancedPanel = findViewById(R.id.mAdvancedPanel);

        bindBackView(findViewById(R.id.mBack));
        setupWindow();

        if (mDebugPanel != null) {
            mDebugPanel.setVisibility(View.GONE);
        }
        if (mAdvancedPanel != null) {
            mAdvancedPanel.setVisibility(View.GONE);
        }

        // The manager is given the view before the controller is attached and before any request
        // can reach getLiveChannelPlayer.
        mLivePlayerManager.init(mPlayerView);
        LiveController controller = new LiveController(this);
        controller.setListener(new QuickPlayStateListener(this));

        // The controller is set up for live use: position changes, gestures and double-tap play
        // toggling are all disabled.
        controller.setCanChangePosition(false);
        controller.setEnableInNormal(true);
        controller.setGestureEnabled(false);
        controller.setDoubleTapTogglePlayEnabled(false);
        mPlayerView.setVideoController(controller);
        // No progress manager is set, so the view has none to save or restore a playback position
        // with.
        mPlayerView.setProgressManager(null);

        if (mAdvancedBtn != null) {
            mAdvancedBtn.setOnClickListener(new AdvancedPanelToggle(this));
        }
        if (mSwitchDebugBtn != null) {
            mSwitchDebugBtn.setOnClickListener(new DebugPanelToggle(this));
        }
        if (mDebugToggleBtn != null) {
            mDebugToggleBtn.setOnClickListener(new DebugDetailToggle(this));
        }
        if (mPasteBtn != null) {
            mPasteBtn.setOnClickListener(new ClipboardPlay(this));
        }

        // Fills the debug text, version text and toggle label once at startup, before any delayed
        // start runs.
        refreshDebugInfo();

        // Only the first matching flag posts a start, in this order. HLS wins over DASH, and the
        // prewarm variants win over plain FLV, TS and RTMP. For example, when both dev_quick_flv
        // and dev_quick_flv_prewarm are set, only FlvPrewarmQuickStart is posted. The 800 ms delay means the start
        // always runs after init has returned.
        if (getIntent().getBooleanExtra("dev_quick_hls", false)) {
            mHandler.postDelayed(new HlsQuickStart(this), 800L);
        } else if (getIntent().getBooleanExtra("dev_quick_dash", false) || getIntent().getBooleanExtra("dev_quick_dash_playing", false)) {
            mHandler.postDelayed(new DashQuickStart(this), 800L);
        } else if (getIntent().getBooleanExtra("dev_quick_flv_prewarm", false)) {
            mHandler.postDelayed(new FlvPrewarmQuickStart(this), 800L);
        } else if (getIntent().getBooleanExtra("dev_quick_ts_prewarm", false)) {
            mHandler.postDelayed(new TsPrewarmQuickStart(this), 800L);
        } else if (getIntent().getBooleanExtra("dev_quick_rtmp_prewarm", false)) {
            mHandler.postDelayed(new RtmpPrewarmQuickStart(this), 800L);
        } else if (getIntent().getBooleanExtra("dev_quick_flv", false)) {
            mHandler.postDelayed(new FlvQuickStart(this), 800L);
        } else if (getIntent().getBooleanExtra("dev_quick_ts", false)) {
            mHandler.postDelayed(new TsQuickStart(this), 800L);
        } else if (getIntent().getBooleanExtra("dev_quick_rtmp", false)) {
            mHandler.postDelayed(new RtmpQuickStart(this), 800L);
        } else if (getIntent().getBooleanExtra("dev_quick_mp4", false)) {
            mHandler.postDelayed(new Mp4QuickStart(this), 800L);
        }

        boolean hasQuickPlay = getIntent().getBooleanExtra("dev_quick_mp4", false)
                || getIntent().getBooleanExtra("dev_quick_hls", false)
                || getIntent().getBooleanExtra("dev_quick_dash", false)
                || getIntent().getBooleanExtra("dev_quick_dash_playing", false)
                || getIntent().getBooleanExtra("dev_quick_flv", false)
                || getIntent().getBooleanExtra("dev_quick_flv_prewarm", false)
                || getIntent().getBooleanExtra("dev_quick_ts", false)
                || getIntent().getBooleanExtra("dev_quick_ts_prewarm", false)
                || getIntent().getBooleanExtra("dev_quick_rtmp", false)
                || getIntent().getBooleanExtra("dev_quick_rtmp_prewarm", false);
    }

    /**
     * Returns true when the config fails to load, or when its static peer list is null or empty.
     * It returns false only when the list has at least one entry. The activity argument is not
     * read.
     */
    public static boolean hasNoStaticPeers(QuickPlayActivity activity) {
        AppConfig config = JsonConfigRepository.get().load();
        if (config != null) {
            List<String> staticPeers = config.staticPeers;
            if (staticPeers != null && !staticPeers.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a new thread on every call. Nothing here limits how many can run at once.
     */
    public static void prefetchPlayback(QuickPlayActivity activity, String name, String playUrl) {
        new Thread(new PrefetchTask(activity, name, playUrl)).start();
    }

    /**
     * A quick start: plays the URL the intent gives under urlExtra, prefetching it first when
     * prewarm is set; without that URL nothing starts.
     */
    public static void startFromExtra(QuickPlayActivity activity, String label, String urlExtra, boolean prewarm) {
        String playUrl = activity.getIntent().getStringExtra(urlExtra);
        if (TextUtils.isEmpty(playUrl)) {
            Log.w("P2P-LIVE", "QUICK_START_SKIPPED label=" + label + " reason=no_" + urlExtra);
            return;
        }
        if (prewarm) {
            prefetchPlayback(activity, label, playUrl);
        }
        startNewRequest(activity, label, playUrl);
    }

    /**
     * Touches views and removes handler callbacks, so it must run on the main thread. The order
     * matters: the old session is reported first, then the fields are reset, the player is stopped
     * and set up for the new name, and only then does the worker start.
     */
    public static void startNewRequest(QuickPlayActivity activity, String name, String playUrl) {
        // Runs before the reset, so the previous request's counters and flags are still in place
        // when they are evaluated. Because mReportedOnce is still true after an earlier report, a
        // repeat call does nothing.
        activity.reportSessionEnd("reset_for_new_request");
        activity.mCurrentChannelName = name;
        activity.mCurrentOriginUrl = playUrl;
        activity.mCurrentPlayUrl = "";
        activity.mCurrentSourceType = "";
        activity.mCurrentRoute = "";
        // Timestamp 0 is never used here. elapsed in logPlaybackStatus is measured from this
        // moment.
        activity.mPlaybackStartedAt = System.currentTimeMillis();
        activity.mFirstRenderReported = false;
        activity.mSeekIgnoreDeadline = 0L;
        activity.mIgnoreStartedPositionUntil = 0L;
        activity.mLastPositionForProbe = -1L;
        activity.mLastProgressAt = 0L;
        activity.mFrozenReported = false;
        activity.mVideoExpected = true;
        activity.mBlackScreenReported = false;
        activity.mPreparedReported = false;
        activity.mReportEnabled = true;
        activity.mSessionDetail = "";
        activity.mProgressCount = 0;
        activity.mMaxPosition = 0L;
        activity.mLegacyProxyActive = false;
        activity.mLegacyRetryStarted = false;
        activity.mStableReported = false;
        activity.mRecoverCount = 0;
        activity.mRecoverAt = 0L;
        activity.mErrorCount = 0;
        activity.mErrorMessage = "";
        activity.mReportedOnce = false;
        // Cancels the periodic log so it cannot sample the old player between the reset and the
        // new start.
        activity.mHandler.removeCallbacks(activity.mLogTask);
        activity.mPlayerView.release();
        activity.mLivePlayerManager.getLiveChannelPlayer(activity.mPlayerView, name);
        activity.mChatSide.setVisibility(View.GONE);
        activity.mTitle.setText(name);
        activity.mTitle.setVisibility(View.VISIBLE);
        // Pre-increment, so the worker gets the new number; the final local is captured by value.
        final int seq = ++activity.mRequestSeq;
        new Thread(new PlaybackRequestTask(activity, playUrl, name, seq)).start();
    }

    /**
     * Returns early if it has already run for this request, or if the channel name and origin URL
     * are both empty, as before any request since both start as "". mReportedOnce is set before
     * the evaluation, so a call from onDestroy after one from startNewRequest does nothing.
     */
    public final void reportSessionEnd(String reason) {
        if (mReportedOnce) return;
        if (TextUtils.isEmpty(mCurrentChannelName) && TextUtils.isEmpty(mCurrentOriginUrl)) return;
        mReportedOnce = true;
        if (mReportEnabled) {
            // A session counts as good when the first render was seen, there was real progress and
            // no errors occurred. For example, mMaxPosition 2500 with mProgressCount 2 qualifies,
            // while mMaxPosition 2500 with mProgressCount 1 does not.
            if (mFirstRenderReported && (mMaxPosition >= 3000L || mProgressCount >= 2) && mErrorCount == 0) {
                boolean stable = mStableReported;
            } else if (!mBlackScreenReported) {
                int errors = mErrorCount;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The periodic task is removed before the final report, so it cannot run again against a
        // finished session.
        mHandler.removeCallbacks(mLogTask);
        reportSessionEnd("activity_destroy");
        super.onDestroy();
    }

    /**
     * Samples the player once. It does nothing if the view is missing. While the player is not
     * playing, no progress fields change, so paused time never counts as progress.
     */
    public final void logPlaybackStatus(String reason) {
        if (mPlayerView == null) return;
        long now = System.currentTimeMillis();
        long elapsed = mPlaybackStartedAt > 0 ? (now - mPlaybackStartedAt) : -1;
        long position = mPlayerView.getCurrentPosition();
        boolean isPlaying = mPlayerView.isPlaying();
        String playState = playStateName(mPlayerView.getCurrentPlayState());

        int[] videoSize = mPlayerView.getVideoSize();
        // Missing entries count as 0. For example, null gives 0 by 0 and no first frame, while
        // [1280, 720] counts as a first frame when video is expected.
        int videoWidth = (videoSize != null && videoSize.length > 0) ? videoSize[0] : 0;
        int videoHeight = (videoSize != null && videoSize.length > 1) ? videoSize[1] : 0;
        boolean hasFirstFrame = !mVideoExpected || (videoWidth > 0 && videoHeight > 0);

        // On old devices the local FLV/TS proxy may stall before the first frame; retry it once.
        boolean needsLegacyRetry = false;
        // SDK 19 and below only, and only before the first render. Example: route LOCAL_PROXY_TS,
        // a play URL set, elapsed 4200 ms and state PREPARING lead to a retry. At elapsed 3900 ms
        // there is no retry yet.
        if (Build.VERSION.SDK_INT <= 19 && !mLegacyRetryStarted && mLegacyProxyActive && !mFirstRenderReported) {
            if ("LOCAL_PROXY_FLV".equals(mCurrentRoute) || "LOCAL_PROXY_TS".equals(mCurrentRoute)) {
                if (!TextUtils.isEmpty(mCurrentPlayUrl) && elapsed >= 4000L) {
                    boolean idleOrPreparing = "IDLE".equals(playState) || "PREPARING".equals(playState);
                    boolean notPlaying = !isPlaying && "PREPARED".equals(playState);
                    if (idleOrPreparing || notPlaying) {
                        needsLegacyRetry = true;
                    }
                }
            }
        }
        // The flag is set before the thread starts, so later ticks cannot start a second retry.
        // There is at most one retry per request, because only startNewRequest clears the flag.
        if (needsLegacyRetry && !mLegacyRetryStarted && !TextUtils.isEmpty(mCurrentPlayUrl)) {
            mLegacyRetryStarted = true;
            final String retryPlayUrl = mCurrentPlayUrl;
            Log.w("P2P-LIVE", TextBuilder.builder("LEGACY_PROXY_RETRY_BEGIN label=").append(emptyIfNull(mCurrentChannelName))
                    .append(" route=").append(emptyIfNull(mCurrentRoute))
                    .append(" sdk=").append(Build.VERSION.SDK_INT)
                    .append(" playbackUrl=").append(emptyIfNull(retryPlayUrl)).toString());
            // The URL is copied into a final local, so the retry thread uses the address from this
            // tick even if mCurrentPlayUrl changes later.
            new Thread(new LegacyProxyRetry(this, retryPlayUrl)).start();
        }

        // Logged once per request. Example: video expected, elapsed 6500 ms, state PLAYING and
        // size 0 by 0 produce a warning. The same state at 5000 ms does not.
        if (mVideoExpected && (!mFirstRenderReported || !hasFirstFrame) && elapsed >= 6000L
                && ("PLAYING".equals(playState) || "BUFFERING".equals(playState) || isPlaying) && !mBlackScreenReported) {
            mBlackScreenReported = true;
            StringBuilder builder = TextBuilder.builder("PLAYBACK_BLACK_SCREEN_SUSPECT label=");
            builder.append(emptyIfNull(mCurrentChannelName));
            builder.append(" sourceType=");
            builder.append(emptyIfNull(mCurrentSourceType));
            builder.append(" route=");
            builder.append(emptyIfNull(mCurrentRoute));
            builder.append(" sinceStartMs=");
            builder.append(elapsed);
            builder.append(" currentPositionMs=").append(position).append(" videoWidth=");
            builder.append(videoWidth).append(" videoHeight=").append(videoHeight).append(" playbackUrl=");
            Log.w("P2P-LIVE", builder.append(emptyIfNull(mCurrentPlayUrl)).toString());
        }

        // For sessions that expect no video, this marks once that the player reached prepared or
        // playing after at least 3000 ms.
        if (!mVideoExpected && !mPreparedReported && elapsed >= 3000L
                && ("PREPARED".equals(playState) || "PLAYING".equals(playState) || isPlaying)) {
            mPreparedReported = true;
        }

        // Three cases. Forward movement counts as progress and clears the stall flag. The first
        // sample sets the baseline. An unchanged position for at least 4000 ms since the last
        // progress logs one stall. Example: last 10000 ms, now 12000 ms counts as progress; stuck
        // at 12000 ms from t to t+4000 logs a stall.
        if (isPlaying) {
            long lastPosition = mLastPositionForProbe;
            if (lastPosition >= 0L && position > lastPosition) {
                mProgressCount++;
                mMaxPosition = Math.max(mMaxPosition, position);
                mFrozenReported = false;
                mLastPositionForProbe = position;
                mLastProgressAt = now;
                Log.i("P2P-LIVE", TextBuilder.builder("PLAYBACK_PROGRESS label=").append(emptyIfNull(mCurrentChannelName))
                        .append(" positionMs=").append(position)
                        .append(" progressCount=").append(mProgressCount)
                        .append(" playbackUrl=").append(emptyIfNull(mCurrentPlayUrl)).toString());
                // Marked once per request, when both the position and the time since start reach
                // 5000 ms after the first render.
                if (!mStableReported && mFirstRenderReported && position >= 5000L && elapsed >= 5000L) {
                    mStableReported = true;
                }
            } else if (lastPosition < 0L) {
                mLastPositionForProbe = position;
                mLastProgressAt = now;
                mMaxPosition = Math.max(mMaxPosition, position);
            } else {
                long lastProgressAt = mLastProgressAt;
                if (lastProgressAt > 0L && position == lastPosition && now - lastProgressAt >= 4000L && !mFrozenReported) {
                    mFrozenReported = true;
                    Log.w("P2P-LIVE", TextBuilder.builder("PLAYBACK_STALL_SUSPECT label=").append(emptyIfNull(mCurrentChannelName))
                            .append(" stalledPositionMs=").append(position)
                            .append(" stalledForMs=").append(now - mLastProgressAt)
                            .append(" playbackUrl=").append(emptyIfNull(mCurrentPlayUrl)).toString());
                }
            }
        }
    }

    /**
     * Blocking. It reads the whole response body into memory and returns it. Example: start -5,
     * end 100 sends "bytes=0-100", and start 100, end 50 sends "bytes=100-100". If the server
     * ignores Range and answers 200 with the full body, all of it is read. Each timeout applies
     * separately to connecting and to every read.
     */
    public final byte[] fetchRange(String urlText, long start, long end, int timeoutMs) throws IOException {
        HttpURLConnection connection = null;
        InputStream input = null;
        BufferedInputStream bufferedInput = null;
        ByteArrayOutputStream output = null;
        try {
            URL url = new URL(urlText);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Range", "bytes=" + Math.max(0L, start) + "-" + Math.max(start, end));
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 throws before the body is read. The finally block
            // still disconnects.
            if (code < 200 || code >= 300) {
                throw new IOException("http code=" + code);
            }
            input = connection.getInputStream();
            bufferedInput = new BufferedInputStream(input);
            output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = bufferedInput.read(chunk)) != -1) {
                output.write(chunk, 0, n);
            }
            return output.toByteArray();
        } finally {
            if (bufferedInput != null) try { bufferedInput.close(); } catch (IOException ignored) {}
            if (input != null) try { input.close(); } catch (IOException ignored) {}
            if (output != null) try { output.close(); } catch (IOException ignored) {}
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * An empty or missing dev_quick_hls_url extra falls back to the built-in address. Any
     * non-empty value is used as given.
     */
    public static String resolveQuickUrl(QuickPlayActivity activity) {
        String custom = activity.getIntent().getStringExtra("dev_quick_hls_url");
        return TextUtils.isEmpty(custom) ? BASE_PLAYBACK_SRC_URL : custom;
    }

    public static void bootstrapLegacyProxy(QuickPlayActivity activity, String channelName, SourceDescriptor descriptor, String playUrl) {
        boolean legacyProxy = descriptor.sourceType != null
                && !TextUtils.isEmpty(playUrl)
                && Build.VERSION.SDK_INT <= 19
                && (descriptor.sourceType == SourceType.FLV_HTTP || descriptor.sourceType == SourceType.TS_HTTP)
                && (playUrl.contains("127.0.0.1:9978/p2p/flv") || playUrl.contains("127.0.0.1:9978/p2p/ts.ts"));
        if (!legacyProxy) {
            activity.mLegacyProxyActive = false;
            return;
        }
        activity.mLegacyProxyActive = true;
        try {
            // Bytes 0 to 65535 inclusive is 65536 bytes, with an 8000 ms connect and read timeout.
            // The data itself is not kept.
            activity.fetchRange(playUrl, 0L, 65535L, 8000);
        } catch (Throwable t) {
            StringBuilder builder = TextBuilder.builder("LEGACY_PROXY_BOOTSTRAP_FAIL label=").append(activity.emptyIfNull(channelName))
                    .append(" sourceType=");
            SourceType sourceType = descriptor.sourceType;
            Log.w("P2P-LIVE", builder.append(sourceType == null ? "" : sourceType.name())
                    .append(" route=").append(activity.emptyIfNull(descriptor.route))
                    .append(" sdk=").append(Build.VERSION.SDK_INT)
                    .append(" message=").append(activity.emptyIfNull(t.getMessage()))
                    .append(" playbackUrl=").append(activity.emptyIfNull(playUrl)).toString());
        }
    }

    /**
     * Never returns null: both null and "" give "", and any other string is returned unchanged.
     */
    public final String emptyIfNull(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * An empty result means no known problem. Example: useExoplayer true, a DASH_MPD source and
     * SDK 19 give "dash_video_requires_api21". The same case with useExoplayer false, or on SDK
     * 21, gives "".
     */
    public final String checkDashSupport(SourceDescriptor descriptor, boolean useExoplayer) {
        if (descriptor == null || descriptor.sourceType == null) return "";
        if (useExoplayer && descriptor.sourceType == SourceType.DASH_MPD && Build.VERSION.SDK_INT < 21) {
            return "dash_video_requires_api21";
        }
        return "";
    }

    /**
     * Each view is updated only if it was found, so a layout without these views skips that part.
     * The same isDetail() result selects both the 13 or 10.5 text size and the toggle label, so the two
     * always agree.
     */
    public final void refreshDebugInfo() {
        if (mDebugInfoText != null) {
            DebugOverlay overlay = DebugOverlay.INSTANCE;
            mDebugInfoText.setText(overlay.text());
            mDebugInfoText.setTextColor(overlay.textColor());
            mDebugInfoText.setTextSize(overlay.isDetail() ? 13.0f : 10.5f);
            synchronized (overlay) {
                overlay.addEvent("QuickPlayActivity", "ui_refresh", false);
            }
        }
        if (mVersionInfoText != null) {
            mVersionInfoText.setText(DebugOverlay.INSTANCE.versionText());
            mVersionInfoText.setVisibility(View.VISIBLE);
        }
        if (mDebugToggleBtn != null) {
            mDebugToggleBtn.setText(DebugOverlay.INSTANCE.isDetail() ? "调试详情" : "调试简版");
        }
    }

    /**
     * logPlaybackStatus compares these names as strings. An unknown code such as 8 returns "8",
     * which matches none of its checks, so such a state never triggers a retry, a black-screen log
     * or a prepared mark through the state test.
     */
    public final String playStateName(int state) {
        switch (state) {
            case VideoView.STATE_ERROR:
                return "ERROR";
            case VideoView.STATE_IDLE:
                return "IDLE";
            case VideoView.STATE_PREPARING:
                return "PREPARING";
            case VideoView.STATE_PREPARED:
                return "PREPARED";
            case VideoView.STATE_PLAYING:
                return "PLAYING";
            case VideoView.STATE_PAUSED:
                return "PAUSED";
            case VideoView.STATE_PLAYBACK_COMPLETED:
                return "COMPLETED";
            case VideoView.STATE_BUFFERING:
                return "BUFFERING";
            case VideoView.STATE_BUFFERED:
                return "BUFFERED";
            default:
                return String.valueOf(state);
        }
    }
}
