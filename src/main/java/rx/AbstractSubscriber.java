package rx;

import rx.d.d.g;

/**
 * A Subscription with its own container. Unlike Subscriber, it has no parent and no producer.
 */
public abstract class AbstractSubscriber<T> implements Subscription {

    /**
     * Each instance owns its own container, and nothing is shared with other subscribers.
     */
    private final g subscriptions = new g();

    /**
     * Receives a value.
     *
     * @param args New value
     */
    public abstract void onNext(T args);

    /**
     * Receives an error.
     *
     * @param e Error Throwable
     */
    public abstract void onError(Throwable e);

    /**
     * Adds a new subscription via {@link #subscriptions}.
     *
     * @param s New subscription to be added
     */
    public final void add(Subscription s) {
        subscriptions.a(s);
    }

    @Override
    public final boolean isUnsubscribed() {
        return subscriptions.b;
    }

    @Override
    public final void unsubscribe() {
        subscriptions.unsubscribe();
    }
}
