/*
 * Bare API wrapper that only hands the shared ApiClient to BaseApi and defines no requests.
 */
package ru.weltelor.android.realty.api;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;

public final class SettingsApi extends BaseApi {
    public SettingsApi(ApiClient client) {
        super(client);
    }

}
