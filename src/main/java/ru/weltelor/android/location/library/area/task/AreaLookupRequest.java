package ru.weltelor.android.location.library.area.task;

import java.util.List;

import ru.weltelor.android.location.library.api.area.AreaApi;
import ru.weltelor.android.location.library.area.AreaCache;
import ru.weltelor.android.location.library.model.AddressInfo;

/**
 * Parameters of an area list lookup.
 */
public final class AreaLookupRequest {

    /**
     * Package-private inputs read directly by AreaLookupTask.
     */
    AreaApi areaService;
    /**
     * May be null; the task then neither reads nor writes the cache.
     */
    AreaCache cache;
    AreaLookupListener listener;
    String parentId = "";
    /**
     * When true, a failed network fetch serves any stored list, even an expired one, instead of an
     * error.
     */
    boolean fallbackToCache = false;
    /**
     * When true, a fresh cached list is served without a network call and fetched lists are saved.
     */
    boolean useCache = false;

    public AreaLookupRequest(AreaApi areaService, AreaCache cache, String parentId, boolean fallbackToCache, boolean useCache, AreaLookupListener listener) {
        this.areaService = areaService;
        this.cache = cache;
        this.parentId = parentId;
        this.fallbackToCache = fallbackToCache;
        this.useCache = useCache;
        this.listener = listener;
    }

    /**
     * Lookup results listener interface
     */
    public interface AreaLookupListener {

        /**
         * Lookup completed with some api result.
         *
         * @param parentId The parent id.
         *
         * @param results List of area stubs which are direct children of the given parent.
         */
        void onResult(String parentId, List<AddressInfo> results);

        /**
         * Lookup completed with some api error.
         *
         * @param parentId The parent id associated with error.
         * @param error Error code.
         */
        void onError(String parentId, int error);
    }
}
