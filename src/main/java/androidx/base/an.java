package androidx.base;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A GET request, OkGo style, sent on the client of {@link tl}.
 */
public class an<T> {
    private final String url;

    public an(String url) {
        this.url = url;
    }

    /**
     * Sends the request without blocking. A network error, a non-2xx status or a failed
     * conversion goes to the callback's failure, anything else to its success.
     */
    public void execute(final hm<T> callback) {
        Request request = new Request.Builder().url(url).get().build();
        tl.a.b.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                zm<T> result = new zm<>();
                result.b = e;
                callback.a(result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                zm<T> result = new zm<>();
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + url);
                    }
                    result.a = callback.d(response);
                } catch (Throwable t) {
                    result.b = t;
                    callback.a(result);
                    return;
                } finally {
                    response.close();
                }
                callback.b(result);
            }
        });
    }
}
