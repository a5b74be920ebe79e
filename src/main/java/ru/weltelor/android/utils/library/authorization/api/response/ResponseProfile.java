package ru.weltelor.android.utils.library.authorization.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.library.authorization.api.parser.ProfileInfoParser;
import ru.weltelor.android.utils.library.authorization.model.UserProfile;

/**
 * Парсит основные данные профиля пользователя.
 */
public class ResponseProfile extends StatusResponse {

    /**
     * Данные о профиле.
     */
    private UserProfile profile;

    /**
     * Парсит ответ на запрос данных профиля авторизованного пользователя.
     * @param response ответ сервера
     * @throws IOException ошибка ввода-вывода
     * @throws JSONException ошибка разбора JSON
     */
    public ResponseProfile(final ResponseBody response) throws IOException, JSONException {
        // The base response is set up before the parser reads from it.
        super(response);
        ProfileInfoParser parser = new ProfileInfoParser();
        // When the response has a nonzero error code the parser leaves the profile fields
        // unfilled.
        readFrom(parser);
        // After an error response this holds an empty UserProfile, not null.
        profile = parser.info;
    }

    /**
     * Возвращает данные о профиле.
     * @return данные о профиле
     */
    public UserProfile getProfile() {
        return profile;
    }
}
