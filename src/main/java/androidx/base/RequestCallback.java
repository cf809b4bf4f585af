package androidx.base;

import android.util.Log;

import okhttp3.Response;

/**
 * The callback of a {@link GetRequest}: {@link #convertResponse} converts the response body, then
 * {@link #onSuccess} gets the success or {@link #onError} the failure. All three run on the
 * client's worker thread.
 */
public abstract class RequestCallback<T> {
    public abstract T convertResponse(Response response) throws Throwable;

    public abstract void onSuccess(RequestResult<T> response);

    /** Logs the error; subclasses call it first and then handle the failure. */
    public void onError(RequestResult<T> response) {
        Log.w("OkGo", "request failed", response.error);
    }
}
