/*
 * Extends Callable with a key that RequestManager reports when cancelling.
 */
package ru.weltelor.android.realty.app;

import java.util.concurrent.Callable;

public interface ApiCallable<V> extends Callable<V> {
    Object getCacheKey();
}
