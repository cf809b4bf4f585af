package androidx.base;

import okhttp3.OkHttpClient;

/**
 * The app's HTTP client holder, OkGo style: {@link #a} is the one instance and {@link #b} its
 * OkHttpClient, which App sets at start. Every {@link an} request runs on that client.
 */
public class tl {
    public static final tl a = new tl();

    public OkHttpClient b;
}
