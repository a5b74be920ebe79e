/*
 * Contract for objects that fill their own fields from a parsed JSON object.
 */
package ru.weltelor.android.utils.library.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its data out of a parsed JSON reply.
 */
public interface JsonParser {

    void parse(JSONObject json) throws JSONException;
}
