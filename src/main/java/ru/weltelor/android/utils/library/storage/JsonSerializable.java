/*
 * Implemented by types that can render themselves as a JSONObject.
 */
package ru.weltelor.android.utils.library.storage;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject toJson() throws JSONException;
}
