/*
 * Loads the address field configuration for one rubric and form type on a background thread and
 * reports it on the main thread. load tries fresh cached JSON first, falls back to the
 * addressFieldRealtyConfig request, then tags the result. onPostExecute passes either the fields
 * or the error code to the callback. The instance keeps callback, result, form type and error code
 * between those two steps.
 */
package ru.weltelor.android.utils.mcc.load;

import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;

import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.utils.library.api.response.ResponseCallback;
import ru.weltelor.android.utils.library.api.response.StatusException;
import ru.weltelor.android.utils.mcc.address.AddressCache;
import ru.weltelor.android.utils.mcc.api.AddressApi;
import ru.weltelor.android.utils.mcc.api.AddressRequest;
import ru.weltelor.android.utils.mcc.api.parse.AddressFieldsParser;
import ru.weltelor.android.utils.mcc.api.request.AddressFieldsRequest;
import ru.weltelor.android.utils.mcc.api.response.ResponseAddressFieldsConfig;

public final class AddressConfigTask extends AsyncTask<AddressConfigTaskParams, Void, Void> {

    private AddressConfigTaskParams.Callback callback;
    private AddressRequest addressFields;
    /**
     * 0 means success; any other value makes onPostExecute call onError.
     */
    private long errorCode = 0;

    private String formType;

    /**
     * Only params[0] is read. Every exception ends here as an errorCode instead of failing the
     * task: the mcc StatusException gives the server's code, StatusException gives -2, and anything else
     * gives -1.
     */
    private Void load(AddressConfigTaskParams... params) {
        callback = params[0].callback;
        try {

            RubricParams rubricParams = params[0].params;
            formType = params[0].formType;
            String rubricPath = rubricParams.toPath();

            AddressCache storage = params[0].storage;
            // The cache is read only while isUpdateFresh reports it fresh for this rubric path and
            // form type; an empty stored string falls through to the network request.
            if (storage.isUpdateFresh(rubricPath, formType)) {
                String cache = storage.getResponse(rubricPath, formType);
                if (!TextUtils.isEmpty(cache)) {
                    AddressFieldsParser parser = new AddressFieldsParser();
                    // Malformed cached JSON does not fall back to the network: the JSONException
                    // ends the load with errorCode -1.
                    parser.parse(new JSONObject(cache));
                    addressFields = parser.addressFields;
                }
            }

            if (addressFields == null) {
                AddressApi api = params[0].api;
                int formFactor = params[0].formFactor;
                String formType = this.formType;
                ResponseCallback<ResponseAddressFieldsConfig> listener = params[0].listener;

                AddressFieldsRequest request = new AddressFieldsRequest(
                              "1", formFactor, rubricParams.deal, rubricParams.rubric, rubricParams.subrubric,
                              formType, "Mcc_Address_Config_Load_" + formType);

                // The same unnormalized formType goes into both the form_type parameter and the
                // log tag, e.g. "Mcc_Address_Config_Load_edit".
                ResponseAddressFieldsConfig response = api.getClient().execute(request, ResponseAddressFieldsConfig.class);

                // tag the response with its rubric and form type
                response.rubricId = rubricParams.toPath();
                response.formType = formType;

                // fire listener if response is success
                if (response.errorCode == 0L && listener != null) {
                    // The listener gets the full response only for network loads with errorCode 0;
                    // cache hits never reach it.
                    listener.onResult(response);
                }

                addressFields = response.addressFields;
            }

            // mark the fields with their rubric and normalized form type
            addressFields.rubricId = rubricParams.toPath();
            // normalizeMode accepts search, add and edit in any letter case but returns them as
            // given, so "Add" stays "Add", while anything else, such as "view", becomes "search".
            addressFields.formType = AddressApi.normalizeMode(formType);

        } catch (ru.weltelor.android.utils.library.mcc.client.StatusException e) {
            errorCode = e.response.value;
        } catch (StatusException e) {
            errorCode = -2;
        } catch (Exception e) {
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected Void doInBackground(AddressConfigTaskParams... params) {
        return load(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread after load. With no callback the result is dropped, and
        // onSuccess receives the raw formType, not the normalized one stored in addressFields.
        if (callback != null) {
            if (errorCode == 0) {
                callback.onSuccess(addressFields, formType);
            } else {
                callback.onError(formType, errorCode);
            }
        }
    }
}
