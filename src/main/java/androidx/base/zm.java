package androidx.base;

/**
 * The outcome of an {@link an} request: {@link #a} the converted body on success, {@link #b} the
 * error on failure.
 */
public class zm<T> {
    public T a;
    public Throwable b;
}
