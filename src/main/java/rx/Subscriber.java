package rx;

import rx.d.d.g;

/**
 *  Observer that can be unsubscribed and that passes its requests on to a producer.
 *
 *  @param <T> the type of item the Subscriber expects to observe
 */
public abstract class Subscriber<T> implements Observer<T>, Subscription {
    /**
     * This sentinel cannot arise from requests: amounts are non-negative and sums are capped at
     * Long.MAX_VALUE.
     */
    private static final Long NOT_SET = Long.MIN_VALUE;

    /**
     * Producer that receives the requests; set and read under the lock in {@link #setProducer}
     * and {@link #request}.
     */
    private c_2 producer;

    /**
     * Holds how many items have been requested while no producer has been set.
     */
    private long requested = NOT_SET;
    private final Subscriber<?> parent;
    /**
     * Subscriptions that are unsubscribed together with this Subscriber.
     */
    protected final g subscriptions;

    /**
     * Constructs a Subscriber without a parent.
     */
    protected Subscriber() {
        this(null, false);
    }

    /**
     * Constructs a Subscriber chained to the parent.
     * <p>
     * The parent shares its {@link #subscriptions} with this Subscriber.
     *
     * @param parent the parent to share subscriptions with
     */
    protected Subscriber(Subscriber<?> parent) {
        this(parent, true);
    }

    /**
     * Constructs a new Subscriber, optionally sharing subscriptions with the given parent.
     *
     * @param parent An optional parent
     * @param shareSubscriptions {@code true} to share subscriptions with its parent, or
     *                           {@code false} otherwise
     */
    private Subscriber(Subscriber<?> parent, boolean shareSubscriptions) {

        this.parent = parent;
        // When sharing, both delegate unsubscribe and isUnsubscribed to the same object, so
        // unsubscribing either one unsubscribes both.
        this.subscriptions = (shareSubscriptions && parent != null) ? parent.subscriptions : new g();
    }

    /**
     * Does nothing.
     */
    public static void onStart() {
    }

    /**
     * Requests a number of items. Without a producer the amounts are added up, capped at
     * {@code Long.MAX_VALUE}; with a producer the request is passed to it.
     * <p>
     * An {@code n} less than zero will result in an {@code IllegalArgumentException} being
     * thrown.
     *
     * @param n the number of items requested
     */
    protected final void request(long n) {
        // Zero is accepted, and when there is no producer it still counts as a recorded request.
        if (n < 0) {
            throw new IllegalArgumentException("number requested cannot be negative: " + n);
        }
        c_2 p;
        // producer and requested are read and written under this lock in both request and
        // setProducer, so a request is never lost between them.
        synchronized (this) {
            if (producer != null) {
                p = producer;
            } else {
                // no producer yet so record the requested amount
                if (requested == NOT_SET) {
                    requested = n;
                } else {
                    // otherwise we add on ...
                    long total = requested + n;
                    // check for overflow
                    if (total < 0) {
                        // Sums that overflow are capped. For example, Long.MAX_VALUE - 1 plus 5
                        // wraps negative and is stored as Long.MAX_VALUE.
                        requested = Long.MAX_VALUE;
                    } else {
                        requested = total;
                    }
                }
                return;
            }
        }
        // Called outside the lock, so the producer never runs while this subscriber's monitor is
        // held.
        p.a(n);
    }

    /**
     * Sets the producer. If there is a parent and nothing has been requested yet, the producer is
     * passed to the parent; otherwise it receives the recorded amount, or {@code Long.MAX_VALUE}
     * if nothing was recorded.
     *
     * @param producer the producer to request items from
     */
    public void setProducer(c_2 producer) {
        // decided under the lock, acted on after releasing it
        boolean chainSubscriberUnsubscribe = false;
        long toRequest;
        synchronized (this) {
            toRequest = requested;
            this.producer = producer;
            // The producer goes to the parent only if this subscriber never requested. Any earlier
            // request, even 0, keeps the producer here.
            chainSubscriberUnsubscribe = parent != null && toRequest == NOT_SET;
        }

        if (chainSubscriberUnsubscribe) {
            // let the parent take the producer
            parent.setProducer(this.producer);
        } else {
            // pass through what was requested
            if (toRequest == NOT_SET) {
                // With no request recorded and no parent, the producer is asked for
                // Long.MAX_VALUE, which means no limit.
                this.producer.a(Long.MAX_VALUE);
            } else {
                this.producer.a(toRequest);
            }
        }

    }

    /**
     * Adds the given {@code Subscription} to the internal {@link #subscriptions}.
     *
     * @param s The {@code Subscription} to add.
     * @see Subscription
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
