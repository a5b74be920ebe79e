/*
 * Parses a query reply. The StatusResponse constructor receives the body first, then a QueryParser
 * is filled through readFrom. Its count and items are copied into the QueryResult exposed by
 * getResult.
 */
package ru.weltelor.android.location.library.api.inline.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.inline.QueryResult;
import ru.weltelor.android.location.library.api.inline.parse.QueryParser;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

/**
 * Парсинг результата загрузки результатов запроса
 */
public class ResponseQuery extends StatusResponse {

    /**
     * Результат выполнения запроса query
     */
    private QueryResult result = new QueryResult();

    public ResponseQuery(ResponseBody resp)
            throws IOException, JSONException {
        super(resp);
        QueryParser parser = new QueryParser();
        readFrom(parser);
        result.setCount(parser.count);
        // The result holds the parser's list itself, replacing QueryResult's initial empty list.
        result.setItems(parser.items);
    }

    /**
     * Результат выполнения запроса query
     */
    public QueryResult getResult() {
        // Never null, because the field is created when the object is constructed.
        return result;
    }
}
