/*
 * Parses a subordinate-objects reply. After the StatusResponse constructor takes the body, a
 * SubordinateParser is filled through readFrom, and its count, objects and types are moved into
 * the public result that InlineApi.subordinateObjects returns.
 */
package ru.weltelor.android.location.library.api.inline.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.inline.SubordinateResult;
import ru.weltelor.android.location.library.api.inline.parse.SubordinateParser;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

/**
 * Парсинг результата загрузки списка прямых дочерних объектов
 */
public class ResponseSubordinateObjects extends StatusResponse {

    /**
     * Результат выполнения запроса subordinateObjects
     */
    public SubordinateResult result = new SubordinateResult();

    public ResponseSubordinateObjects(ResponseBody resp)
            throws IOException, JSONException {
        super(resp);
        SubordinateParser parser = new SubordinateParser();
        readFrom(parser);
        result.setCount(parser.count);
        result.setObjects(parser.objects);
        // types arrives as the parser's LinkedHashMap, so type-key order is preserved.
        result.setTypes(parser.types);
    }

}
