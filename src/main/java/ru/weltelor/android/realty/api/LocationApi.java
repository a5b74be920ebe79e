/*
 * Bare API wrapper that only passes its ApiClient on to BaseApi and defines no requests.
 */
package ru.weltelor.android.realty.api;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;

public final class LocationApi extends BaseApi {

    public LocationApi(ApiClient client) {
        super(client);
    }
}
