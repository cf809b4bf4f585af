/*
 * Plays web video full screen in a TV-style activity. It builds a black FrameLayout that holds a
 * WebView, with a channel-name tip laid over it, then picks one source from the launching intent:
 * a direct stream URL wrapped in a generated video page, a page URL, or a channel index looked up
 * in WebChannels. After each page load, injectPlayScript runs several times through the shared
 * main-thread handler to click play controls, unmute the first video and stretch it to fill the
 * screen. In channel mode, up and down keys step through channels via loadChannel, and onDestroy
 * tears down the WebView and clears every pending handler task.
 */
package org.calravan.play.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.base.PlayScriptRerun;
import androidx.base.WebChannels;
import androidx.base.WebViewContext;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebPlayActivity extends Activity {
    /**
     * Created in setupWebView and set to null in onDestroy; injectPlayScript reads it on every run
     * and skips the script once it is null.
     */
    public WebView webView;
    public FrameLayout container;
    /**
     * The full-screen view handed over by onShowCustomView, kept so onHideCustomView can remove it
     * from the container.
     */
    public View customView;
    public IX5WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Sets up the window and root container before building the WebView; the tip view is added
     * here first so that the WebView, inserted later at index 0, sits beneath it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView on the line further down, or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        QbSdk.getTbsVersion(getApplicationContext());
        QbSdk.canLoadX5(getApplicationContext());

        container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(container);

        // 换台提示 TextView（叠在 WebView 上方）
        tipView = new TextView(this);
        tipView.setTextColor(0xFFFFFFFF);
        tipView.setTextSize(20f);
        tipView.setPadding(40, 20, 40, 20);
        tipView.setBackgroundColor(0xCC000000);
        tipView.setVisibility(View.GONE);
        FrameLayout.LayoutParams tipLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tipLp.leftMargin = 60; tipLp.topMargin = 50;
        container.addView(tipView, tipLp);

        setupWebView();
    }

    /**
     * Builds and configures the WebView, attaches its clients, then chooses what to load: hls_url
     * takes precedence over url, and the channel list is used only when both are null or empty.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void setupWebView() {
        webView = new WebView(WebViewContext.of(this));
        webView.setBackgroundColor(0xFF000000);
        // Index 0 puts the WebView at the bottom of the container, so the tip view and any
        // full-screen custom view draw above it.
        container.addView(webView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 查询 X5 扩展及内核版本
        webView.getX5WebViewExtension();
        QbSdk.getTbsVersion(getApplicationContext());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 9; TV BOX) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.0.0 Mobile Safari/537.36");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Lets video start without a tap, which the injected play() calls and the autoplay
        // attribute rely on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // 接受 Cookie
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
        } catch (Throwable ignored) {}

        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView follow every link and redirect itself instead of
            // handing it to another app.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return false; }
            @Override public void onPageFinished(WebView view, String url) {
                // 首次注入
                injectPlayScript(WebPlayActivity.this);
                // 后续多次补注入（间隔 1.5s × 6次）
                for (int i = 1; i <= 6; i++) {
                    // Each page finish runs the script at once, then again at 1.5, 3.0, 4.5, 6.0,
                    // 7.5 and 9.0 seconds. Every later page finish adds six more; onDestroy removes
                    // those still pending.
                    handler.postDelayed(() -> injectPlayScript(WebPlayActivity.this), 1500L * i);
                }
                // 特定路由原因下追加多次延时任务
                String routeReason = (getIntent() != null) ? getIntent().getStringExtra("route_reason") : null;
                if ("gdy_p3".equals(routeReason) || "hb_p3".equals(routeReason)) {
                    for (int i = 3; i <= 8; i++) {
                        // For these two route reasons, six PlayScriptRerun tasks run at 3.6, 4.8, 6.0, 7.2, 8.4
                        // and 9.6 seconds after each page finish.
                        handler.postDelayed(new PlayScriptRerun(WebPlayActivity.this), 1200L * i);
                    }
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // X5 视频全屏回调
            @Override public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback cb) {
                // Keeps the callback so onHideCustomView can report that the custom view was
                // hidden.
                customView = view; customViewCallback = cb;
                container.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                view.setBackgroundColor(0xFF000000);
            }
            @Override public void onHideCustomView() {
                // The view is removed before the callback is notified, and customView is cleared
                // so a second hide call does nothing to the layout.
                if (customView != null) container.removeView(customView);
                customView = null;
                if (customViewCallback != null) customViewCallback.onCustomViewHidden();
            }
            // 控制台消息不做输出，直接消费
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                // Returning true marks every console message as handled, including the ones logged
                // by the injected scripts.
                return true;
            }
        });

        // 读取播放参数：直链、页面地址或频道序号
        String hlsUrl = (getIntent() != null) ? getIntent().getStringExtra("hls_url") : null;
        String page   = (getIntent() != null) ? getIntent().getStringExtra("url") : null;
        if (hlsUrl != null && !hlsUrl.isEmpty()) {
            // 直链：用 X5 原生 video 全屏播放
            channelMode = false;
            if (tipView != null) tipView.setVisibility(View.GONE);
            // 内嵌播放页，黑底全屏
            String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                    + "<style>html,body{margin:0;width:100%;height:100%;background:#000;overflow:hidden;}"
                    + "video{width:100vw;height:100vh;background:#000;object-fit:contain;}</style></head><body>"
                    + "<video id='v' src='" + TextUtils.htmlEncode(hlsUrl) + "' autoplay playsinline webkit-playsinline"
                    + " x5-playsinline x5-video-player-type='h5' x5-video-player-fullscreen='true'"
                    + " preload='auto'></video>"
                    + "<script>var v=document.getElementById('v');function p(){var r=v.play();if(r&&r.catch)r.catch(function(e){console.log('play_fail '+e);});}"
                    + "v.addEventListener('loadedmetadata',p);v.addEventListener('canplay',p);"
                    + "v.addEventListener('playing',function(){console.log('video_playing w='+v.videoWidth+' h='+v.videoHeight);});"
                    + "v.addEventListener('waiting',function(){console.log('video_waiting');});"
                    + "v.addEventListener('stalled',function(){console.log('video_stalled');});"
                    + "v.addEventListener('error',function(){console.log('video_error '+(v.error?v.error.code:'?'));});"
                    + "setTimeout(p,300);setTimeout(p,1200);</script>"
                    + "</body></html>";
            if (webView != null) {
                // 以直链的 scheme://host/ 作为 baseURL
                String base = "https://ldncctvwbcdbyte.volcfcdn.com/";
                try {
                    int sch = hlsUrl.indexOf("://");
                    int slash = sch > 0 ? hlsUrl.indexOf('/', sch + 3) : -1;
                    if (slash > 0) base = hlsUrl.substring(0, slash + 1);
                } catch (Throwable ignored) {}
                webView.loadDataWithBaseURL(base, html, "text/html", "UTF-8", null);
            }
        } else if (page != null && !page.isEmpty()) {
            channelMode = false;
            if (tipView != null) tipView.setVisibility(View.GONE);
            webView.loadUrl(page);
        } else {
            // 频道模式：上下键换台 + 4 秒信息条
            channelMode = true;
            // A missing ch_index extra starts at channel 0.
            channelIndex = (getIntent() != null) ? getIntent().getIntExtra("ch_index", 0) : 0;
            loadChannel(channelIndex);
        }
    }

    /**
     * Looks up a channel, shows its name in the tip, and loads its URL.
     */
    public final void loadChannel(int index) {
        WebChannels.Channel ch = WebChannels.get(index);
        // When WebChannels.get returns null, channelIndex and the loaded page stay unchanged, so stepping
        // past either end does nothing.
        if (ch == null) return;
        channelIndex = index;
        if (tipView != null) {
            tipView.setText(ch.name);
            tipView.setVisibility(View.VISIBLE);
            // Removing the pending hide before posting a new one means rapid switching keeps the
            // tip up for four seconds after the last switch.
            handler.removeCallbacks(hideTipRunnable);
            handler.postDelayed(hideTipRunnable, 4000L);   // 4 秒后自动隐藏信息条
        }
        if (webView != null) webView.loadUrl(ch.url);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events in channel mode are consumed; key-up events and every key in the
        // other modes go to the default dispatch.
        if (channelMode && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) { // DPAD_UP / CHANNEL_UP
                // Up moves to the previous index (minus one) and down to the next (plus one);
                // loadChannel ignores an index that has no channel.
                loadChannel(channelIndex - 1); return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) { // DPAD_DOWN / CHANNEL_DOWN
                loadChannel(channelIndex + 1); return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onDestroy() {
        // The WebView is detached from the container before it is destroyed, and any failure
        // during teardown is swallowed so super.onDestroy still runs.
        try { if (webView != null) { container.removeView(webView); webView.destroy(); webView = null; } } catch (Throwable ignored) {}
        // Pending script runs, PlayScriptRerun tasks and the tip hide would otherwise hold this activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public TextView tipView;
    /**
     * Bound to the main looper, so every delayed script run and tip hide executes on the UI
     * thread, where the WebView must be used.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only in setupWebView, and true only when neither hls_url nor url is given; it gates
     * channel switching in dispatchKeyEvent.
     */
    public boolean channelMode = false;
    public int channelIndex = 0;
    /**
     * A single shared instance, so loadChannel's removeCallbacks can find and cancel the hide that
     * is already pending.
     */
    public final Runnable hideTipRunnable = new Runnable() {
        @Override public void run() { if (tipView != null) tipView.setVisibility(View.GONE); }
    };

    /** 注入播放脚本：点击指定元素 + 点击播放按钮 + 全屏铺满 + video.play()
     *  @param activity 当前 WebPlayActivity */
    public static void injectPlayScript(WebPlayActivity activity) {
        WebView wv = activity.webView;
        String clickSel = (activity.getIntent() != null) ? activity.getIntent().getStringExtra("click_sel") : null;
        // Backslashes are doubled before single quotes are escaped, so the selector stays inside
        // its single-quoted JS string. Escaping the quotes first would let the backslash pass
        // double the backslashes it had just added.
        String js = "(function(){try{"
                // 点击指定元素，若带 stream 属性则将其设为 video 源并播放
                + (clickSel != null && !clickSel.isEmpty() ? "try{var _t=document.querySelector('" + clickSel.replace("\\", "\\\\").replace("'", "\\'") + "');if(_t){_t.click();var _s=_t.getAttribute('stream')||_t.getAttribute('data-stream');if(_s){var _v=document.querySelector('video');if(!_v){_v=document.createElement('video');_v.setAttribute('playsinline','');_v.setAttribute('autoplay','');_v.setAttribute('webkit-playsinline','');(document.body||document.documentElement).appendChild(_v);}if((_v.src||'')!==_s){_v.src=_s;_v.load&&_v.load();}var _pp=_v.play();if(_pp&&_pp.catch)_pp.catch(function(e){console.log('[wp] li_play_rej '+e);});console.log('[wp] li_stream='+_s.slice(0,60));}else console.log('[wp] li_no_stream');}}catch(e){console.log('[wp] clicksel_err '+e);}" : "")
                // 先尝试点击常见播放按钮
                + "try{var _pb=document.querySelector('.vjs-big-play-button,.prism-big-play-btn,.play-btn,.playbtn,.dplayer-play-icon,[class*=\"big-play\"],[class*=\"playBtn\"],[class*=\"play-icon\"],[class*=\"vjs-play\"]');if(_pb){var _r=_pb.getBoundingClientRect(),_x=_r.left+_r.width/2,_y=_r.top+_r.height/2;['pointerdown','mousedown','touchstart','pointerup','mouseup','touchend','click'].forEach(function(_t){try{_pb.dispatchEvent(new Event(_t,{bubbles:true}));}catch(e){}});try{_pb.click();}catch(e){}console.log('[wp] play_btn_hit');}}catch(e){}"
                + "var vs=document.getElementsByTagName('video');if(!vs||vs.length===0){console.log('[wp] no_video_yet');return;}var v=vs[0];"
                // 取消静音并自动播放
                + "v.muted=false;v.volume=1.0;v.autoplay=true;v.setAttribute('playsinline','');"
                // 清黑框：强制全屏铺满
                + "v.style.cssText='position:fixed!important;top:0!important;left:0!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;object-fit:contain!important;background:#000!important;margin:0!important;';"
                + "document.documentElement.style.background='#000';"
                + "if(document.body){document.body.style.background='#000';document.body.style.overflow='hidden';}"
                + "v.removeAttribute('controls');"
                + "var p=v.play();if(p&&p.catch){p.catch(function(e){console.log('[wp] play_rejected '+e);});}"
                // video 仍暂停：再点击播放按钮，没有按钮则点击屏幕中心
                + "if(v.paused){var pb=document.querySelector('.vjs-big-play-button,.prism-big-play-btn,.play-btn,.playbtn,.dplayer-play-icon,[class*=\"big-play\"],[class*=\"playBtn\"],[class*=\"play-icon\"]');if(pb){try{pb.click();console.log('[wp] play_btn_clicked');}catch(e){}}else{try{var _el=document.elementFromPoint((window.innerWidth||360)/2,(window.innerHeight||640)/2);if(_el){_el.click();console.log('[wp] center_clicked '+(_el.className||_el.tagName));}}catch(e){}}}"
                // 输出视频状态
                + "console.log('[wp] video rs='+v.readyState+' w='+v.videoWidth+' h='+v.videoHeight+' paused='+v.paused+' cur='+v.currentTime+' src='+(v.currentSrc||v.src||'').slice(0,80));"
                + "}catch(e){console.log('[wp] err '+e);}})();";
        // evaluateJavascript is tried first; if it throws, the same script is loaded as a
        // javascript: URL instead.
        if (wv != null) {
            try { wv.evaluateJavascript(js, null); }
            catch (Throwable t) { wv.loadUrl("javascript:" + js); }
        }
    }
}
