package ru.weltelor.android.location.library.lookup;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.location.library.model.LocationRecord;

/**
 * Bundles the service, the listener and the query for one CityLookupTask run; fields are
 * package-private so only the task reads them.
 */
public final class CityLookupRequest {

    AddressApi addressService;
    CityLookupListener listener;
    /**
     * The constructor always overwrites this default, so a null query passed in stays null; the
     * task treats null like empty.
     */
    String query = "";

    public CityLookupRequest(AddressApi addressService, CityLookupListener listener, String query) {
        this.addressService = addressService;
        this.listener = listener;
        this.query = query;
    }

    /**
     * Lookup results listener interface.
     */
    public interface CityLookupListener {

        /**
         * Lookup completed with some api result.
         *
         * @param details Api result.
         */
        void onResult(LocationRecord details);

        /**
         * Lookup completed with error.
         *
         * @param error Error code.
         */
        void onError(int error);
    }
}
