package rx;

import rx.internal.util.SubscriptionList;

/**
 * A Subscription with its own container. Unlike Subscriber, it has no parent and no producer.
 */
public abstract class AbstractSubscriber<T> implements Subscription {

    /**
     * Each instance owns its own container, and nothing is shared with other subscribers.
     */
    private final SubscriptionList subscriptions = new SubscriptionList();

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
        subscriptions.add(s);
    }

    @Override
    public final boolean isUnsubscribed() {
        return subscriptions.isUnsubscribed();
    }

    @Override
    public final void unsubscribe() {
        subscriptions.unsubscribe();
    }
}
