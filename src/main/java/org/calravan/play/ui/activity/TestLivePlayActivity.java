package org.calravan.play.ui.activity;

/**
 * The live screen SplashActivity opens by default. isActive is true while a live screen shows (this
 * one or LivePlayActivity), and tells LiveService to send its channel broadcasts instead of starting
 * the splash.
 */
public class TestLivePlayActivity extends LivePlayActivity {
    public static volatile boolean isActive;
}
