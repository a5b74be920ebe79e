package rx;

import rx.f.c;
import rx.f.d;

/**
 * Holds the execution hook shared by observables and the interfaces used to build them.
 *
 * @param <T>
 *            the type of the items emitted by the Observable
 */
public final class Observable<T> {
    /**
     * Read once when the class initializes, so a hook registered later does not change it.
     */
    static final rx.f.b_2 plugin;

    /**
     * Action run with the subscriber of an Observable.
     */
    public interface OnSubscribe<T> extends rx.c.b_2<Subscriber<? super T>> {
    }

    /**
     * Function turning a subscriber of one value type into a subscriber of another.
     *
     * @param <T> the value type returned
     * @param <R> the value type received
     */
    public interface Operator<R, T> extends rx.c.d<Subscriber<? super R>, Subscriber<? super T>> {
    }

    static {
        d plugins = d.a();
        // fall back to the configured or default hook when none is registered yet
        if (plugins.a.get() == null) {
            // Looked up from the system properties only when no hook is registered yet.
            Object configured = d.a(rx.f.b_2.class, System.getProperties());
            if (configured == null) {
                // compareAndSet from null keeps a hook that another thread registered meanwhile
                // instead of overwriting it.
                plugins.a.compareAndSet(null, c.a());
            } else {
                plugins.a.compareAndSet(null, (rx.f.b_2) configured);
            }
        }
        // Reads back whichever hook won the race above.
        plugin = plugins.a.get();
    }
}
