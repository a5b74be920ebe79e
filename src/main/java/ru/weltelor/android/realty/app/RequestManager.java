/*
 * Runs ApiCallable requests on RequestTask background tasks and publishes each outcome to a shared
 * Observable ResultHolder as a TimedResult. execute checks the configured classes, then startTask
 * records the request for reload, prunes finished tasks and starts a new task. That task's
 * ResultDelivery casts the result and params and calls setResult, which notifies the holder's
 * observers. cancelAll reports each running task's key to the optional listener before cancelling
 * it. Several tasks may run at once.
 */
package ru.weltelor.android.realty.app;

import java.util.ArrayList;
import java.util.Observable;

public class RequestManager<P, R> {

    /**
     * Tasks that may still be running; finished ones are pruned on each start, and cancelAll drops
     * all of them.
     */
    protected ArrayList<RequestTask> tasks;

    public final ResultHolder<P, R> holder;

    /**
     * Optional; given the key of each running task that cancelAll cancels.
     */
    public ResultListener listener;

    /**
     * Last request and params passed to startTask, replayed by reload.
     */
    private ApiCallable<R> lastRequest;
    private P lastParams;

    /**
     * paramsClass is null when omitted at construction; then the two-argument execute throws and
     * delivered params are null.
     */
    Class<P> paramsClass;
    Class<R> responseClass;

    public RequestManager(ResultHolder<P, R> holder, Class<R> responseClass) {
        this(holder, responseClass, null);
    }

    public RequestManager(ResultHolder<P, R> holder, Class<R> responseClass, Class<P> paramsClass) {
        this.holder = holder;
        this.responseClass = responseClass;
        this.paramsClass = paramsClass;

        this.tasks = new ArrayList<>();
    }

    public final boolean hasRunningTask() {
        boolean result = false;

        for (RequestTask task : tasks) {
            if (task.isRunning()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Only running tasks report to the listener. cancel(false) lets an in-progress call finish,
     * but AsyncTask then skips onPostExecute, so the holder gets no result for it.
     */
    public final void cancelAll() {
        if (tasks.size() > 0) {

            for (RequestTask task : tasks) {
                if (task.isRunning()) {

                    if (listener != null) {
                        listener.onResult(task.request);
                    }

                    task.cancel(false);
                }
            }

            // Clearing after the loop avoids modifying the list while iterating it.
            tasks.clear();
        }
    }

    /**
     * Throws IllegalStateException when responseClass is null, because delivery casts the result
     * with it.
     */
    public final boolean execute(ApiCallable<R> request) {
        if (responseClass != null) {
            return startTask(request, null);
        } else {
            throw new IllegalStateException("This method must be called after setting response class");
        }
    }

    /**
     * Needs both classes, since delivery also casts the params with paramsClass.
     */
    public final boolean execute(ApiCallable<R> request, P params) {

        if (responseClass != null && paramsClass != null) {
            return startTask(request, params);
        } else {
            throw new IllegalStateException("This method must be called after setting response and params classes");
        }
    }

    /**
     * Starts the last request again; false if there was none.
     */
    public final boolean reload() {
        return lastRequest != null && startTask(lastRequest, lastParams);
    }

    /**
     * Returns true here; overrides may refuse and return false. The request and params are
     * recorded first, so reload repeats this call.
     */
    protected boolean startTask(ApiCallable<R> request, P params) {
        lastRequest = request;
        lastParams = params;

        //remove all not running tasks
        {
            // Stepping i back after a removal keeps the next element from being skipped, because
            // remove shifts later elements left.
            for (int i = 0; i < tasks.size(); i++) {
                final RequestTask task = tasks.get(i);

                if (!task.isRunning()) {
                    tasks.remove(i);
                    i--;
                }
            }
        }

        final ResultDelivery delivery = new ResultDelivery();

        // The request's cache key becomes the task's identifier, reported to the listener on
        // cancel.
        final RequestTask task = new RequestTask(request.getCacheKey());
        tasks.add(task);

        // Returns at once; the outcome arrives later through the delivery callback from
        // onPostExecute.
        task.execute(new TaskArgs(request, params, delivery));

        return true;
    }

    public interface ResultListener {
        void onResult(Object request);
    }

    /**
     * Keeps only the latest TimedResult. Each delivery replaces it and notifies observers with no
     * argument, so they read result themselves.
     */
    public abstract static class ResultHolder<P, R> extends Observable {

        public TimedResult<P, R> result;

        @Override
        protected void setChanged() {
            super.setChanged();
        }

        public final void setResult(TimedResult<P, R> result) {
            this.result = result;

            setChanged();
            notifyObservers();
        }
    }

    /**
     * Success becomes status 0 with an empty message; an error becomes a null result with the
     * task's status and text.
     */
    private final class ResultDelivery implements TaskArgs.TaskCallback {

        private void deliver(Object result, Object params, long status, String errorText) {
            // Locks on the holder so the assignment and notification happen together with respect
            // to other code synchronising on it.
            synchronized (holder) {
                // cast throws ClassCastException if the task produced a value of another type.
                holder.setResult(new TimedResult<>(
                        responseClass.cast(result),
                        paramsClass != null ? paramsClass.cast(params) : null,
                        status,
                        errorText)
                );
            }
        }

        @Override
        public final void onError(long status, String errorText, Object params) {
            deliver(null, params, status, errorText);
        }

        @Override
        public final void onSuccess(Object result, Object params) {
            deliver(result, params, 0, "");
        }
    }
}
