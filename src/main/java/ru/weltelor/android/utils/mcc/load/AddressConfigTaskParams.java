/*
 * Bundles everything one AddressConfigTask run needs into package-private fields, which the task
 * in the same package reads directly.
 */
package ru.weltelor.android.utils.mcc.load;

import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.utils.library.api.response.ResponseCallback;
import ru.weltelor.android.utils.mcc.address.AddressCache;
import ru.weltelor.android.utils.mcc.api.AddressApi;
import ru.weltelor.android.utils.mcc.api.AddressRequest;
import ru.weltelor.android.utils.mcc.api.response.ResponseAddressFieldsConfig;

public final class AddressConfigTaskParams {

    /**
     * Receives the results of a run on the main thread: onSuccess gets the parsed fields and the
     * form type as passed in, and onError gets that form type and a nonzero code (server status,
     * -2 or -1).
     */
    public interface Callback {
        void onSuccess(AddressRequest request, String formType);
        void onError(String formType, long errorCode);
    }

    AddressApi api;
    AddressCache storage;
    int formFactor;
    RubricParams params;
    String formType;
    /**
     * Optional; it is told about the raw network response, not about cache hits.
     */
    ResponseCallback<ResponseAddressFieldsConfig> listener;
    Callback callback;

    public AddressConfigTaskParams(AddressApi api, AddressCache storage,
                                   int formFactor, RubricParams params, String formType,
                                   ResponseCallback<ResponseAddressFieldsConfig> listener, Callback callback) {
        this.api = api;
        this.storage = storage;
        this.formFactor = formFactor;
        this.params = params;
        this.formType = formType;
        this.listener = listener;
        this.callback = callback;
    }
}
