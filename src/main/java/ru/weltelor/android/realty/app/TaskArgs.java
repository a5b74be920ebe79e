/*
 * Bundles a request, its params and the callback for the outcome into the single argument that
 * RequestTask receives.
 */
package ru.weltelor.android.realty.app;

public final class TaskArgs {

    ApiCallable<?> request;

    Object params;

    TaskCallback callback;

    public TaskArgs(ApiCallable<?> request, Object params, TaskCallback callback) {
        this.request = request;
        this.callback = callback;

        this.params = params;
    }

    /**
     * RequestTask calls exactly one of these per finished, uncancelled task.
     */
    public interface TaskCallback {
        void onSuccess(Object result, Object params);
        void onError(long status, String errorText, Object params);
    }
}
