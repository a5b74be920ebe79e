package ru.weltelor.android.utils.library.authorization.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.library.authorization.api.parser.ExtendedProfileParser;
import ru.weltelor.android.utils.library.authorization.model.ExtendedProfile;

/**
 * Парсит ответ сервера, содержащий расширенный профиль клиента.
 */
public class ResponseExtendedProfile extends StatusResponse {

    /**
     * Данные профиля клиента.
     */
    public ExtendedProfile profile;

    /**
     * Парсит ответ.
     * @param response ответ сервера
     * @throws IOException ошибка ввода-вывода
     * @throws JSONException ошибка разбора JSON
     */
    public ResponseExtendedProfile(final ResponseBody response) throws IOException, JSONException {
        // The base response is set up first; the parser can read data only after that.
        super(response);
        ExtendedProfileParser parser = new ExtendedProfileParser();
        // ExtendedProfileParser skips the profile fields when the response has a nonzero error
        // code.
        readFrom(parser);
        // After an error response this holds an empty ExtendedProfile, not null.
        profile = parser.profile;
    }
}
