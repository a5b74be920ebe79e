/*
 * Base for requests whose cache key is always null.
 */
package ru.weltelor.android.realty.app;

public abstract class BaseCallable<V> implements ApiCallable<V> {

    @Override
    public final Object getCacheKey() {
        return null;
    }
}
