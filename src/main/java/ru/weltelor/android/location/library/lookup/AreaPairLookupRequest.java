/*
 * Bundles the address API, result listener, query text and parent id for one AreaPairLookupTask
 * run, which reads these package-private fields directly.
 */
package ru.weltelor.android.location.library.lookup;

import java.util.List;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.location.library.model.NetworkInfo2;

public final class AreaPairLookupRequest {

    AddressApi addressService;
    AreaPairLookupListener listener;
    String query = "";
    String parentId = "";

    public AreaPairLookupRequest(AddressApi addressService, AreaPairLookupListener listener, String query, String parentId) {
        this.addressService = addressService;
        this.listener = listener;
        // The constructor overwrites the empty default, so a null argument stays null; the task
        // treats null like empty and skips the fetch.
        this.query = query;
        this.parentId = parentId;
    }

    /**
     * Lookup results listener interface.
     */
    public interface AreaPairLookupListener {

        /**
         * Lookup completed with some api result.
         */
        void onResult(List<NetworkInfo2> results);

        /**
         * Lookup completed with error.
         *
         * @param error Error code.
         */
        void onError(int error);
    }
}
