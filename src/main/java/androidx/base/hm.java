package androidx.base;

import android.util.Log;

import okhttp3.Response;

/**
 * The callback of an {@link an} request: {@link #d} converts the response body, then {@link #b}
 * gets the success or {@link #a} the failure. All three run on the client's worker thread.
 */
public abstract class hm<T> {
    public abstract T d(Response response) throws Throwable;

    public abstract void b(zm<T> response);

    /** Logs the error; subclasses call it first and then handle the failure. */
    public void a(zm<T> response) {
        Log.w("OkGo", "request failed", response.b);
    }
}
