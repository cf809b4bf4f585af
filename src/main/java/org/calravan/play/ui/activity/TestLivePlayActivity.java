package org.calravan.play.ui.activity;

// SKELETON (signatures only): the live-screen work replaces this file.
public class TestLivePlayActivity extends LivePlayActivity {
    public static volatile boolean isActive;
}
