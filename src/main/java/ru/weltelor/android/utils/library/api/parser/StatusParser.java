/*
 * Fills the three status fields from the top level of a JSON reply.
 */
package ru.weltelor.android.utils.library.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the status every reply carries at its top level: error code (0 means success), error type
 * and error message. Subclasses call {@code super.parse} and read their payload next to it.
 */
public class StatusParser implements JsonParser {
    public long errorCode;
    public String errorType = "";
    public String errorMessage = "";


    @Override
    public void parse(final JSONObject json) throws JSONException {
        // Missing keys give 0 and empty strings, so a reply without status fields reads as
        // success.
        errorCode = json.optLong("errorCode");
        errorType = json.optString("errorType");
        errorMessage = json.optString("errorMessage");
    }
}
