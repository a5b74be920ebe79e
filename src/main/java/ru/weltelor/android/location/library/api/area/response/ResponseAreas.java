/*
 * Parses the area-list reply. The body first goes to the StatusResponse constructor, then an
 * AreaParser is filled through readFrom, and its collected items become the public areas list.
 */
package ru.weltelor.android.location.library.api.area.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.area.parse.AreaParser;
import ru.weltelor.android.location.library.model.AddressInfo;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

/**
 * Разбор ответа на запрос доступных территориальных единиц
 */
public class ResponseAreas extends StatusResponse {

    /**
     * список доступных единиц
     */
    public List<AddressInfo> areas;

    public ResponseAreas(ResponseBody resp)
            throws IOException, JSONException {
        super(resp);
        AreaParser parser = new AreaParser();
        readFrom(parser);
        // areas refers to the parser's own list rather than a copy, so it holds exactly what
        // AreaParser collected.
        areas = parser.items;
    }
}
