/*
 * Status response that parses its body during construction.
 */
package ru.weltelor.android.utils.library.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class SimpleResponse extends StatusResponse {


    /**
     * Reads and closes the body here, so construction fails with IOException or JSONException on
     * bad input.
     */
    public SimpleResponse(final ResponseBody source) throws IOException, JSONException {
        super(source);
        readFrom(new ru.weltelor.android.utils.library.api.parser.StatusParser());
    }
}
