/*
 * Request manager whose exclusive flag, fixed at construction, decides whether a new request
 * replaces running work or is refused while any task runs.
 */
package ru.weltelor.android.realty.app;

public final class ExclusiveRequester<P, R> extends RequestManager<P, R> {

    private boolean exclusive = false;

    public ExclusiveRequester(ResultHolder<P, R> holder, Class<R> responseClass, boolean exclusive) {
        this(holder, responseClass, null, exclusive);
    }

    public ExclusiveRequester(ResultHolder<P, R> holder, Class<R> responseClass, Class<P> paramsClass, boolean exclusive) {
        super(holder, responseClass, paramsClass);
        this.exclusive = exclusive;
    }

    @Override
    protected final boolean startTask(ApiCallable<R> request, P params) {

        boolean result = false;

        // Exclusive mode cancels every running task first, so the new request wins. Otherwise a
        // request arriving while a task runs is dropped and false is returned, and lastRequest
        // stays unchanged for reload.
        if (exclusive) {
            super.cancelAll();
        } else if (super.hasRunningTask()){
            return result;
        }

        result = super.startTask(request, params);

        return result;
    }
}
