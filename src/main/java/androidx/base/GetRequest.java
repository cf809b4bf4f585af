package androidx.base;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A GET request, OkGo style, sent on the client of {@link HttpClientHolder}.
 */
public class GetRequest<T> {
    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    /**
     * Sends the request without blocking. A network error, a non-2xx status or a failed
     * conversion goes to the callback's failure, anything else to its success.
     */
    public void execute(final RequestCallback<T> callback) {
        Request request = new Request.Builder().url(url).get().build();
        HttpClientHolder.INSTANCE.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RequestResult<T> result = new RequestResult<>();
                result.error = e;
                callback.onError(result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                RequestResult<T> result = new RequestResult<>();
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + url);
                    }
                    result.body = callback.convertResponse(response);
                } catch (Throwable t) {
                    result.error = t;
                    callback.onError(result);
                    return;
                } finally {
                    response.close();
                }
                callback.onSuccess(result);
            }
        });
    }
}
