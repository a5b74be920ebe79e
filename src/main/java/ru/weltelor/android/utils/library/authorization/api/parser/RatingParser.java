package ru.weltelor.android.utils.library.authorization.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;

/**
 * Парсит ответ сервера, содержащий данные о рейтинге авторизованного пользователя.
 */
public final class RatingParser extends StatusParser {

    /**
     * Рейтинг.
     */
    public long rating;

    @Override
    public void parse(final JSONObject json) throws JSONException {
        // The base parse sets errorCode, so it must come before the check.
        super.parse(json);
        // обрабатываем данные, только если нет ошибок
        if (errorCode == 0) {
            // A missing rating gives 0, the same value as a real zero rating.
            rating = json.optLong("rating");
        }
    }
}
