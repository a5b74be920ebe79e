package rx;

/**
 * Receives push-based notifications.
 *
 * @param <T> the type of item the Observer expects to observe
 */
public interface Observer<T> {

    /**
     * Notifies the Observer that no more notifications will be sent.
     */
    void onCompleted();

    /**
     * Notifies the Observer of an error condition.
     *
     * @param e the exception encountered
     */
    void onError(Throwable e);

    /**
     * Provides the Observer with a new item to observe.
     *
     * @param t the item emitted
     */
    void onNext(T t);

}
