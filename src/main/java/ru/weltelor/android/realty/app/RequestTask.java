/*
 * AsyncTask that calls one ApiCallable off the main thread and maps its outcome to a status code,
 * with 0 meaning success. runRequest keeps the result, params, callback and error text in fields.
 * onPostExecute then reports success or error to the callback from those fields.
 */
package ru.weltelor.android.realty.app;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.ApiStatusException;
import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.api.response.StatusException;

public final class RequestTask extends AsyncTask<TaskArgs, Void, Long> {

    /**
     * The request's cache key, not the callable itself; read by RequestManager when cancelling.
     */
    final Object request;

    private Object result;
    private Object argument;

    private TaskArgs.TaskCallback callback = null;

    private String errorMessage = "";

    public RequestTask(@Nullable Object request) {
        this.request = request;
    }

    private Long runRequest(TaskArgs... args) {

        // Only the first TaskArgs is used; RequestManager passes exactly one.
        final ApiCallable<?> request = args[0].request;
        argument = args[0].params;

        callback = args[0].callback;

        Long status = 0L;

        try {
            // Skipped when already cancelled; AsyncTask then runs onCancelled instead of
            // onPostExecute, so nothing is delivered.
            if (!isCancelled()) {
                result = request.call();
            }
        } catch(StatusException e) {
            status = -2L;
            errorMessage = App.getErrorServiceUnavailable();
        } catch(ResponseException e) {
            // Cancels the task, so onPostExecute is not called and no result is delivered.
            cancel(false);
        } catch(ApiStatusException e) {
            status = e.status;
            errorMessage = e.errorText;
        } catch(Exception e) {
            status = -1L;
            errorMessage = App.getErrorDefault();
        }

        return status;
    }

    /**
     * True only while executing and not cancelled, so a cancelled task that is still finishing its
     * call counts as stopped.
     */
    public final boolean isRunning() {
        return this.getStatus().equals(Status.RUNNING) && !this.isCancelled();
    }

    @Override
    protected final Long doInBackground(TaskArgs... params) {
        return runRequest(params);
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected final void onPostExecute(Long status) {
        super.onPostExecute(status);

        if (callback != null) {
            // Any nonzero status, including an ApiStatusException's own value, is reported as an
            // error.
            if (!status.equals(0L)) {
                callback.onError(status, errorMessage, argument);
            } else {
                callback.onSuccess(result, argument);
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }
}
