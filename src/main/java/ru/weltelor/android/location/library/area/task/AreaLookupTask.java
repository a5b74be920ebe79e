/*
 * Runs one area list lookup off the UI thread and reports it to the request's listener. runLookup
 * copies the listener and parent id from the request, takes areas from a fresh cache entry or from
 * the API (saving API results when caching is on), and records an error code. onPostExecute then
 * sends either onResult or onError.
 */
package ru.weltelor.android.location.library.area.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.List;

import ru.weltelor.android.location.library.api.area.AreaApi;
import ru.weltelor.android.location.library.area.AreaCache;
import ru.weltelor.android.location.library.model.AddressInfo;
import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.api.response.StatusException;

/**
 * Area list lookup task.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class AreaLookupTask extends AsyncTask<AreaLookupRequest, Integer, Integer> {

    private AreaLookupRequest.AreaLookupListener listener;
    private List<AddressInfo> areas;
    // 0 - success, 1 - request failed, 2 - StatusException
    private int error = 0;
    private String parentId = "";

    private Integer runLookup(AreaLookupRequest... params) {
        AreaLookupRequest request = params[0];
        listener      = request.listener;
        AreaApi api   = request.areaService;
        parentId      = request.parentId;
        AreaCache cache = request.cache;
        boolean fallbackToCache = request.fallbackToCache;
        boolean useCache = request.useCache;

        try {
            if (!isCancelled()) {
                // Freshness needs both a stored list and a timestamp within the cache TTL;
                // otherwise the API is asked.
                if (useCache && cache != null && cache.isFresh(parentId)) {
                    areas = cache.loadAreas(parentId);
                } else {
                    areas = api.fetchAreas(parentId);

                    if (useCache && cache != null) {
                        // If fetchAreas returned null, saveAreas throws IllegalArgumentException,
                        // which the generic catch below treats as a failed request.
                        cache.saveAreas(parentId, areas);
                    }
                }
            }
        } catch (StatusException e) {
            if (fallbackToCache) {
                // The fallback checks hasAreas, not isFresh, so stale entries still count; an
                // entry whose version check fails loads as an empty list and is reported as
                // success.
                areas = loadCachedAreas(cache, parentId);
            }

            if (areas == null) {
                error = 2;
            }
        } catch (ResponseException e) {
            // Cancelling task
            cancel(false);
        } catch (Exception e) {
            if (fallbackToCache) {
                areas = loadCachedAreas(cache, parentId);
            }

            if (areas == null) {
                error = 1;
            }
        }

        return error;
    }

    private static List<AddressInfo> loadCachedAreas(AreaCache cache, String parentId) {
        return (cache != null && cache.hasAreas(parentId)) ? cache.loadAreas(parentId) : null;
    }

    @Override
    protected Integer doInBackground(AreaLookupRequest[] params) {
        return runLookup(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Not reached after cancel(false) from a ResponseException: a cancelled AsyncTask runs
        // onCancelled instead, so the listener hears nothing.
        if (listener != null) {
            if (error == 0) {
                listener.onResult(parentId, areas);
            } else {
                listener.onError(parentId, error);
            }
        }
    }
}
