/*
 * Passes RequestManager's cancel notifications to an ObjectConsumer.
 */
package ru.weltelor.android.realty.app;

import android.support.annotation.NonNull;

import ru.weltelor.android.utils.library.api.ObjectConsumer;

public final class ListenerAdapter implements RequestManager.ResultListener {

    private ObjectConsumer consumer;

    public ListenerAdapter(@NonNull ObjectConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void onResult(Object request) {
        // Null keys, such as every BaseCallable key, are dropped rather than passed to the
        // consumer.
        if (request != null) {
            consumer.accept(request);
        }
    }
}
