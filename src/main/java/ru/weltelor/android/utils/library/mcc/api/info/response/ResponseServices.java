/*
 * Holds the InfoBundle that ServicesAndAppsParser builds from the services reply body.
 */
package ru.weltelor.android.utils.library.mcc.api.info.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.library.mcc.api.info.InfoBundle;
import ru.weltelor.android.utils.library.mcc.api.info.parser.ServicesAndAppsParser;

/**
 * Ответ на запроc списка сервисов.
 */
public class ResponseServices extends StatusResponse {

    public InfoBundle services;

    public ResponseServices(ResponseBody response) throws IOException, JSONException {
        super(response);
        final ServicesAndAppsParser parser = new ServicesAndAppsParser();
        readFrom(parser);
        // Null when the parser never built a bundle, as on a nonzero errorCode, so readers must
        // check before use.
        services = parser.info;
    }
}
