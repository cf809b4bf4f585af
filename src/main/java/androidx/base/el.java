package androidx.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A type token: an anonymous subclass such as {@code new el<List<String>>() {}} gives its type
 * argument through {@link #getType}.
 */
public abstract class el<T> {
    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
