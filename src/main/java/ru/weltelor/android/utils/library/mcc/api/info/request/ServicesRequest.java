/*
 * Builds the services request from a city id and form factor, plus a caller tag. The reply body
 * goes to ResponseServices, which reads both the services and applications lists into a single
 * InfoBundle.
 */
package ru.weltelor.android.utils.library.mcc.api.info.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;
import ru.weltelor.android.utils.library.mcc.api.info.response.ResponseServices;

/**
 * Запрос списка сервисов.<br>
 * <p/>
 * Параметры:
 * <li>v - строковой идентификатор города;</li>
 * <li>form_factor - версия формфактора;</li>
 */
public final class ServicesRequest extends BaseRequest {
    public static final String PATH_SERVICES = InfoApi.BASE_URL + "services";

    public ServicesRequest(String cityId, int formFactor, Object tag) {
        url = ServicesRequest.PATH_SERVICES;
        // Only two parameters are sent here; unlike the config request there is no version_code.
        addParam("v", cityId);
        addParam("form_factor", String.valueOf(formFactor));
        this.tag = tag;
    }

    @Override
    protected final ResponseSettings parseResponse(ResponseBody response) throws IOException, JSONException {
        // All parsing happens inside the ResponseServices constructor, so IOException and
        // JSONException from reading the body surface from this call.
        return new ResponseServices(response);
    }
}
