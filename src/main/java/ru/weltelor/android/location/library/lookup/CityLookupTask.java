/*
 * Fetches address details for a query in the background and passes the resulting LocationRecord,
 * or a code of 1 or 2, to the request's listener.
 */
package ru.weltelor.android.location.library.lookup;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.location.library.model.LocationRecord;
import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.api.response.StatusException;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class CityLookupTask extends AsyncTask<CityLookupRequest, Integer, Integer> {

    private CityLookupRequest.CityLookupListener listener;
    private LocationRecord city;
    // 0 - success, 1 - request failed, 2 - StatusException
    private int error = 0;

    private Integer runLookup(CityLookupRequest... params) {
        CityLookupRequest request = params[0];
        // The listener is copied in the background step and read later in onPostExecute on the UI
        // thread.
        listener = request.listener;

        try {
            if (!isCancelled()) {
                AddressApi addressService = request.addressService;
                if (!TextUtils.isEmpty(request.query)) {
                    // Skipped for a null or empty query, which then reports success with a null
                    // city.
                    city = addressService.fetchAddressDetails(request.query);
                }
            }
        } catch (StatusException e) {
            error = 2;
        } catch (ResponseException e) {
            // Cancelling task
            cancel(false);
        } catch (Exception e) {
            // Any other exception, including a NullPointerException from a missing addressService,
            // maps to code 1.
            error = 1;
        }

        return error;
    }

    @Override
    protected Integer doInBackground(CityLookupRequest[] params) {
        return runLookup(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Only the error field decides the branch; the result argument carries the same value.
        if (listener != null) {
            if (error == 0) {
                listener.onResult(city);
            } else {
                listener.onError(error);
            }
        }
    }
}
