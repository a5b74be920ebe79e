/*
 * Parses the signed-in user's basic profile into a UserProfile. After the inherited status parse,
 * fields are read from the nested info object, and only when errorCode is 0.
 */
package ru.weltelor.android.utils.library.authorization.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;
import ru.weltelor.android.utils.library.authorization.model.UserProfile;

/**
 * Парсит ответ, содержащий данные профиля авторизованного пользователя.
 */
public final class ProfileInfoParser extends StatusParser {

    /**
     * Основные данные профиля.
     */
    public UserProfile info = new UserProfile();

    @Override
    public void parse(final JSONObject json) throws JSONException {
        super.parse(json);
        // обрабатываем данные, только если нет ошибок
        if (errorCode == 0) {
            // Throws JSONException if info is absent on a success response.
            JSONObject jsonProfile = json.getJSONObject("info");

            // Text fields are copied only when present and non-null, so an explicit null keeps the
            // UserProfile default.
            if (jsonProfile.has("FirstName") && !jsonProfile.isNull("FirstName")) {
                info.firstName = jsonProfile.optString("FirstName");
            }
            if (jsonProfile.has("LastName") && !jsonProfile.isNull("LastName")) {
                info.lastName = jsonProfile.optString("LastName");
            }
            if (jsonProfile.has("Birthday") && !jsonProfile.isNull("Birthday")) {
                info.birthday = jsonProfile.optString("Birthday");
            }
            // UserID and Gender are always written; optLong gives 0 when the key is missing or not
            // numeric.
            info.userId = jsonProfile.optLong("UserID");
            if (jsonProfile.has("MidName") && !jsonProfile.isNull("MidName")) {
                info.midName = jsonProfile.optString("MidName");
            }
            info.gender = jsonProfile.optLong("Gender");
        }
    }
}
