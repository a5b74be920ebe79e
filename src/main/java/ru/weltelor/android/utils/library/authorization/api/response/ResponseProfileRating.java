package ru.weltelor.android.utils.library.authorization.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.library.authorization.api.parser.RatingParser;

/**
 * Парсер ответа на запрос рейтинга авторизованного пользователя.
 */
public class ResponseProfileRating extends StatusResponse {

    /**
     * Рейтинг авторизованного пользователя.
     */
    private long rating;

    /**
     * Выполняет разбор ответа.
     * @param response ответ на запрос
     * @throws IOException ошибка ввода-вывода
     * @throws JSONException ошибка разбора JSON
     */
    public ResponseProfileRating(final ResponseBody response) throws IOException, JSONException {
        // The base response is set up before the parser reads from it.
        super(response);
        RatingParser parser = new RatingParser();
        // The parser reads the rating only when the response has no error code.
        readFrom(parser);
        // Stays 0 after an error response, the same as a real zero rating.
        rating = parser.rating;
    }

    /**
     * @return рейтинг авторизованного пользователя
     */
    public long getRating() {
        return rating;
    }
}
