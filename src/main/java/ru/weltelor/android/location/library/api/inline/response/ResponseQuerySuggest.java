/*
 * Parses a suggest reply. After the StatusResponse constructor takes the body, a SuggestParser is
 * filled through readFrom, and its count and items go into the public result that
 * InlineApi.querySuggest returns.
 */
package ru.weltelor.android.location.library.api.inline.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.inline.SuggestResult;
import ru.weltelor.android.location.library.api.inline.parse.SuggestParser;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

/**
 * Парсинг результата загрузки подсказок по строке запроса
 */
public class ResponseQuerySuggest extends StatusResponse {

    /**
     * Результат выполнения запроса querySuggest
     */
    public SuggestResult result = new SuggestResult();

    public ResponseQuerySuggest(ResponseBody resp)
            throws IOException, JSONException {
        super(resp);
        SuggestParser parser = new SuggestParser();
        readFrom(parser);
        result.setCount(parser.count);
        // result now refers to the parser's list rather than a copy.
        result.setItems(parser.items);
    }
}
