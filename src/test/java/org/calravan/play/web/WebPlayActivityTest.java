/*
 * Robolectric tests that start WebPlayActivity from intent extras or key events, then check what
 * its WebView was told to load or run by reading the shadow of the system WebView behind the X5
 * view. Each test builds the activity through start, then moves the main looper's clock with idle
 * so that delayed work fires. Tests fill the static channel table WebChannels.channels, and
 * clearTable empties it after each one, so every test begins with an empty table.
 */
package org.calravan.play.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.base.WebChannels;

import com.tencent.smtt.sdk.QbSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebPlayActivityTest {

    /**
     * Tests pass a bare Intent, so the target class is set here; setup() takes the activity
     * through create, start and resume, so its views and first load exist before any assert.
     */
    private ActivityController<WebPlayActivity> start(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), WebPlayActivity.class);
        return Robolectric.buildActivity(WebPlayActivity.class, intent).setup();
    }

    /** The system WebView the X5 WebView falls back to, read through its shadow. */
    private static ShadowWebView web(WebPlayActivity activity) {
        return shadowOf((android.webkit.WebView) activity.webView.getView());
    }

    private static void idle(long ms) {
        // Delayed posts on the main looper run only when its clock is moved; idleFor runs every
        // task due within the given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** X5 posts usage reports to its vendor's host; the runs here must not reach it. */
    @Before
    public void turnOffX5Reports() {
        // The cast types the map as Map<String, Object> rather than Map<String, String>.
        QbSdk.initTbsSettings(Collections.singletonMap(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, (Object) "false"));
    }

    @After
    public void clearTable() {
        // The table is static and outlives a test, so entries added here would otherwise leak into
        // the next test.
        WebChannels.channels.clear();
    }

    @Test
    public void hlsUrlLoadsInlineVideoPageOnTheStreamHost() {
        WebPlayActivity activity = start(new Intent()
                .putExtra("hls_url", "http://127.0.0.1:8081/live/index.m3u8")
                .putExtra("url", "http://127.0.0.1:8081/page.html")).get();

        // An HLS URL makes the activity write its own page around a video tag instead of opening
        // the page URL.
        ShadowWebView.LoadDataWithBaseURL page = web(activity).getLastLoadDataWithBaseURL();
        // The base is the stream's origin, scheme, host and port, so the written page runs on the
        // stream host.
        assertEquals("http://127.0.0.1:8081/", page.baseUrl);
        assertTrue(page.data.contains("<video id='v' src='http://127.0.0.1:8081/live/index.m3u8'"));
        assertTrue(page.data.contains("v.play()"));
        // The page URL given alongside is never loaded when hls_url is set.
        assertNull(web(activity).getLastLoadedUrl());
    }

    @Test
    public void pageUrlLoadsAndInjectsScriptThenExtraRunsForRouteReason() {
        ActivityController<WebPlayActivity> controller = start(new Intent()
                .putExtra("url", "http://127.0.0.1:8081/page.html")
                .putExtra("route_reason", "gdy_p3")
                .putExtra("click_sel", "#live"));
        WebPlayActivity activity = controller.get();
        android.webkit.WebView system = (android.webkit.WebView) activity.webView.getView();
        ShadowWebView shadow = shadowOf(system);
        assertEquals("http://127.0.0.1:8081/page.html", shadow.getLastLoadedUrl());

        // Robolectric does not finish page loads by itself, so the test calls the client to start
        // the script injection.
        shadow.getWebViewClient().onPageFinished(system, "http://127.0.0.1:8081/page.html");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("document.querySelector('#live')"));
        // The six plain runs end at 9.0 s; only the route-reason runs go on to 9.6 s.
        idle(9100);
        // A known marker shows whether any later script runs: by 9.1 s every plain run is over, so
        // a script holding "video" 600 ms later can come only from a route-reason run.
        system.evaluateJavascript("marker", null);
        idle(600);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("video"));

        // Runs still queued when the screen goes away do nothing.
        shadow.getWebViewClient().onPageFinished(system, "http://127.0.0.1:8081/page.html");
        idle(9100);
        system.evaluateJavascript("marker", null);
        // The screen is destroyed before the 9.6 s run comes due.
        controller.pause().stop().destroy();
        idle(600);
        // The marker is still the last script, so the queued run evaluated nothing.
        assertEquals("marker", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void channelModeKeysStepThroughTableAndShowTip() {
        WebChannels.channels.add(new WebChannels.Channel("One", "http://127.0.0.1:8081/one.html"));
        WebChannels.channels.add(new WebChannels.Channel("Two", "http://127.0.0.1:8081/two.html"));
        WebPlayActivity activity = start(new Intent().putExtra("ch_index", 1)).get();
        assertEquals("http://127.0.0.1:8081/two.html", web(activity).getLastLoadedUrl());
        assertEquals("Two", activity.tipView.getText().toString());

        // Up goes from index 1 to 0, and channel-down goes from 0 back to 1.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("http://127.0.0.1:8081/one.html", web(activity).getLastLoadedUrl());
        assertEquals("One", activity.tipView.getText().toString());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals("http://127.0.0.1:8081/two.html", web(activity).getLastLoadedUrl());
        // Stepping past the end keeps the page and index.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("http://127.0.0.1:8081/two.html", web(activity).getLastLoadedUrl());
        assertEquals(1, activity.channelIndex);
        assertEquals(View.VISIBLE, activity.tipView.getVisibility());
        // The tip hides itself within 4 s of the last key.
        idle(4000);
        assertEquals(View.GONE, activity.tipView.getVisibility());
    }

    @Test
    public void startIndexPastTableEndLoadsNothing() {
        WebChannels.channels.add(new WebChannels.Channel("One", "http://127.0.0.1:8081/one.html"));
        // With only one channel in the table, index 1 lies past its end.
        WebPlayActivity activity = start(new Intent().putExtra("ch_index", 1)).get();
        assertNull(web(activity).getLastLoadedUrl());
        assertEquals(View.GONE, activity.tipView.getVisibility());
    }
}
