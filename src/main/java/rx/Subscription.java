package rx;

/**
 * Something that can be unsubscribed and asked whether it has been.
 */
public interface Subscription {

    /**
     * Indicates whether this Subscription is currently unsubscribed.
     *
     * @return {@code true} if this Subscription is currently unsubscribed, {@code false} otherwise
     * @see #unsubscribe()
     */
    boolean isUnsubscribed();

    /**
     * Unsubscribes this Subscription.
     */
    void unsubscribe();

}
