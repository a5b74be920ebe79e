/*
 * Builds the app configuration request: a fixed path under the info API base, three parameters and
 * a caller tag. The reply body is wrapped in a SimpleResponse, and no config fields are read in
 * this class.
 */
package ru.weltelor.android.utils.library.mcc.api.info.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.api.response.SimpleResponse;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;

/**
 * Запрос конфигурации приложения.<br><br>
 * Параметры:
 * <li>v - строковой идентификатор города;</li>
 * <li>form_factor - версия формфактора;</li>
 * <li>version_code - версия приложения;</li>
 */
public final class AppConfigRequest extends BaseRequest {

    public static final String PATH_APP_CONFIG = InfoApi.BASE_URL + "appConfig";

    public AppConfigRequest(String cityId, int formFactor, int appVersion, Object tag) {
        // Numbers are sent as decimal strings: for example formFactor 2 and appVersion 57 give
        // form_factor "2" and version_code "57".
        url = AppConfigRequest.PATH_APP_CONFIG;
        addParam("v", cityId);
        addParam("form_factor", String.valueOf(formFactor));
        addParam("version_code", String.valueOf(appVersion));
        this.tag = tag;
    }

    @Override
    protected final ResponseSettings parseResponse(ResponseBody response) throws IOException, JSONException {
        // Any IOException or JSONException from building the SimpleResponse propagates to the
        // caller of parseResponse.
        return new SimpleResponse(response);
    }
}
