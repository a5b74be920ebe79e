/*
 * Builds the request that loads territorial units below a given parent. The constructor sets the
 * endpoint URL, the type=areas and parent parameters and the tag. parseResponse then turns the
 * HTTP body into a ResponseAreas.
 */
package ru.weltelor.android.location.library.api.area.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.area.response.ResponseAreas;
import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;

/**
 * Загрузка списка территориальных единиц
 */
public final class AreaRequest extends BaseRequest {

    /**
     * Список территориальных единиц
     *
     * @param parent    идентификатор родительской территории
     * @param requestId идентификатор запроса
     */
    public AreaRequest(final String parent, final String requestId) {
        super();
        url = "https://location.example/service/api/location/area";
        addParam("type", "areas");
        // parent is added as given, with no empty check, unlike the optional parameters of the
        // inline requests.
        addParam("parent", parent);
        tag = requestId;
    }

    @Override
    protected final ResponseSettings parseResponse(ResponseBody resp)
            throws IOException, JSONException {
        // Any IOException or JSONException from parsing the body propagates out of here.
        return new ResponseAreas(resp);
    }

}
