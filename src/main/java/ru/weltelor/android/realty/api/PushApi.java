/*
 * Bare API wrapper that only passes its ApiClient to BaseApi. RegIdParams keeps an instance of it.
 */
package ru.weltelor.android.realty.api;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;

public final class PushApi extends BaseApi {
    public PushApi(ApiClient client) {
        super(client);
    }
}
