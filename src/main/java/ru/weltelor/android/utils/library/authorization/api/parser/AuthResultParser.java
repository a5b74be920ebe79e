/*
 * Fills one AuthData from the JSON answer to a login request: status is always read, while token
 * and user id are read only when present and non-null. Unlike the sibling parsers, parse does not
 * call the base parser.
 */
package ru.weltelor.android.utils.library.authorization.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;
import ru.weltelor.android.utils.library.authorization.model.AuthData;

/**
 * Парсит ответ на запрос авторизации.
 */
public final class AuthResultParser extends StatusParser {

    /**
     * Результат авторизации.
     */
    public AuthData result = new AuthData();

    @Override
    public void parse(final JSONObject json) throws JSONException {
        // optLong gives 0 when status is missing or not numeric.
        result.status = json.optLong("status");

        // An absent key or explicit null leaves the AuthData default untouched.
        if (json.has("token") && !json.isNull("token")) {
            result.token = json.getString("token");
        }
        if (json.has("user_id") && !json.isNull("user_id")) {
            result.userId = json.getString("user_id");
        }
    }
}
