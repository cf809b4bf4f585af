package androidx.base;

import okhttp3.OkHttpClient;

/**
 * The app's HTTP client holder, OkGo style: {@link #INSTANCE} is the one instance and
 * {@link #client} its OkHttpClient, which App sets at start. Every {@link GetRequest} runs on that
 * client.
 */
public class HttpClientHolder {
    public static final HttpClientHolder INSTANCE = new HttpClientHolder();

    public OkHttpClient client;
}
