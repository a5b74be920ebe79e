/*
 * Parses a counter response into a TimedFlag. With a zero error code, "added" sets active and
 * "count" sets timestamp on the existing result object. Otherwise the result is left untouched.
 */
package ru.weltelor.android.realty.api.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.TimedFlag;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public final class CounterParser extends StatusParser {
    public TimedFlag result = new TimedFlag();

    @Override
    public final void parse(JSONObject json) throws JSONException {
        super.parse(json);
        if(this.errorCode == 0L) {
            this.result.active = json.optBoolean("added");
            this.result.timestamp = json.optLong("count");
        }

    }
}
