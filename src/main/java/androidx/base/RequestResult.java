package androidx.base;

/**
 * The outcome of a {@link GetRequest}: {@link #body} the converted body on success, {@link #error}
 * the error on failure.
 */
public class RequestResult<T> {
    public T body;
    public Throwable error;
}
