/*
 * Holds the agreement text that TermsOfUseParser extracts from the terms-of-use reply body.
 */
package ru.weltelor.android.utils.library.mcc.api.info.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.library.mcc.api.info.parser.TermsOfUseParser;

/**
 * Ответ на запроc соглашения пользования.
 */
public class ResponseTermOfUse extends StatusResponse {

    public String termsOfUse;

    public ResponseTermOfUse(ResponseBody response) throws IOException, JSONException {
        super(response);
        TermsOfUseParser parser = new TermsOfUseParser();
        readFrom(parser);
        // Null when errorCode was nonzero, and "" when the reply lacked a text value.
        termsOfUse = parser.text;
    }
}
