/*
 * Reads the text field of a status-checked reply: text stays null when errorCode is nonzero and
 * becomes "" when the key is absent or null.
 */
package ru.weltelor.android.utils.library.mcc.api.info.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;

public final class TermsOfUseParser extends StatusParser {

    public String text;

    @Override
    public final void parse(JSONObject json) throws JSONException {
        super.parse(json);
        if (errorCode == 0) {
            text = json.has("text") && !json.isNull("text") ? json.optString("text") : "";
        }
    }
}
