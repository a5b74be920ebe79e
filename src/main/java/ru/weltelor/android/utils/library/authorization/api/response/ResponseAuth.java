package ru.weltelor.android.utils.library.authorization.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.library.authorization.api.parser.AuthResultParser;
import ru.weltelor.android.utils.library.authorization.model.AuthData;

/**
 * Ответ на запрос авторизации.
 */
public class ResponseAuth extends StatusResponse {

    /**
     * Данные авторизации из ответа сервера.
     */
    public AuthData auth;

    /**
     * Парсим JSON в данные авторизации.
     * @param response ответ от сервера
     * @throws IOException ошибка ввода-вывода
     * @throws JSONException ошибка разбора JSON
     */
    public ResponseAuth(final ResponseBody response) throws IOException, JSONException {
        // The base constructor runs first and takes the server response before the parser reads
        // from it.
        super(response);
        AuthResultParser parser = new AuthResultParser();
        // The parser gets the response data here; a parse failure ends construction with
        // JSONException.
        readFrom(parser);
        // The result is never null: it is the AuthData created with the parser, filled as far as
        // the JSON allows.
        auth = parser.result;
    }
}
