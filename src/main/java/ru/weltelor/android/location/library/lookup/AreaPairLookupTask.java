/*
 * Runs one city-list fetch by query and parent id in the background and hands the list or an error
 * code to the request's listener on completion.
 */
package ru.weltelor.android.location.library.lookup;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.location.library.model.NetworkInfo2;
import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.api.response.StatusException;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class AreaPairLookupTask extends AsyncTask<AreaPairLookupRequest, Integer, Integer> {

    private AreaPairLookupRequest.AreaPairLookupListener listener;
    private List<NetworkInfo2> results;
    // 0 - success, 1 - request failed, 2 - StatusException
    private int error = 0;

    private Integer runLookup(AreaPairLookupRequest... params) {
        AreaPairLookupRequest request = params[0];
        listener = request.listener;

        try {
            if (!isCancelled()) {
                AddressApi addressService = request.addressService;
                // A null or empty query skips the call, leaving results null with error 0, so
                // onResult receives null.
                if (!TextUtils.isEmpty(request.query)) {
                    results = addressService.fetchCities(request.query, request.parentId);
                }
            }
        } catch (StatusException e) {
            // StatusException is matched first, so it maps to code 2 even if it is also a
            // ResponseException.
            error = 2;
        } catch (ResponseException e) {
            // Cancelling task
            cancel(false);
        } catch (Exception e) {
            error = 1;
        }

        return error;
    }

    @Override
    protected Integer doInBackground(AreaPairLookupRequest[] params) {
        return runLookup(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // After cancel(false) from a ResponseException this method is not called; AsyncTask runs
        // onCancelled, so the listener gets nothing.
        if (listener != null) {
            if (error == 0) {
                listener.onResult(results);
            } else {
                listener.onError(error);
            }
        }
    }
}
