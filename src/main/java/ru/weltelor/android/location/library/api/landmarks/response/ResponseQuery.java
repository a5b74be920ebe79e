/*
 * Parses a landmarks reply. The StatusResponse constructor receives the body first, then a
 * LandmarksParser is filled through readFrom, and its count and items are stored in the
 * LandmarksResult returned by getResult.
 */
package ru.weltelor.android.location.library.api.landmarks.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.landmarks.LandmarksResult;
import ru.weltelor.android.location.library.api.landmarks.parse.LandmarksParser;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

/**
 * Парсинг результата загрузки ориентиров
 */
public class ResponseQuery extends StatusResponse {

    /**
     * Результат выполнения запроса query
     */
    private LandmarksResult result = new LandmarksResult();

    public ResponseQuery(ResponseBody resp)
            throws IOException, JSONException {
        super(resp);
        LandmarksParser parser = new LandmarksParser();
        readFrom(parser);
        result.setCount(parser.count);
        // The result holds the parser's list itself, replacing LandmarksResult's initial empty
        // list.
        result.setItems(parser.items);
    }

    /**
     * Результат выполнения запроса query
     */
    public LandmarksResult getResult() {
        // Never null, because the field is created when the object is constructed.
        return result;
    }
}
