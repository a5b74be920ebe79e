/*
 * Builds the terms-of-use request from a city id and form factor, plus a caller tag. The reply
 * body goes to ResponseTermOfUse, which extracts the agreement text through TermsOfUseParser.
 */
package ru.weltelor.android.utils.library.mcc.api.info.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;
import ru.weltelor.android.utils.library.mcc.api.info.response.ResponseTermOfUse;

/**
 * Запрос соглашения пользования.<br><br>
 * Параметры:
 * <li>v - строковой идентификатор города;</li>
 * <li>form_factor - версия формфактора;</li>
 */
public final class TermsOfUseRequest extends BaseRequest {

    public static final String PATH_TERMS_OF_USE = InfoApi.BASE_URL + "termsOfUse";

    public TermsOfUseRequest(String cityId, int formFactor, Object tag) {
        url = TermsOfUseRequest.PATH_TERMS_OF_USE;
        // Same parameter names and string conversion as the services request; for example
        // formFactor 3 is sent as "3".
        addParam("v", cityId);
        addParam("form_factor", String.valueOf(formFactor));
        this.tag = tag;
    }

    @Override
    protected final ResponseSettings parseResponse(ResponseBody response) throws IOException, JSONException {
        // Parsing runs inside the ResponseTermOfUse constructor, so its exceptions propagate from
        // here.
        return new ResponseTermOfUse(response);
    }
}
