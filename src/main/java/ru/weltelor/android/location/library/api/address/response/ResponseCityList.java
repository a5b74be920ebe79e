/*
 * Reads a city list response: after the status constructor runs, CityListParser is fed through
 * readFrom, and its cities list becomes the public field that AddressApi.fetchCities returns.
 */
package ru.weltelor.android.location.library.api.address.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.address.parser.CityListParser;
import ru.weltelor.android.location.library.model.NetworkInfo2;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseCityList extends StatusResponse {
    /**
     * Список городов
     */
    public List<NetworkInfo2> cities;



    public ResponseCityList(ResponseBody response)
            throws IOException, JSONException {
        super(response);

        CityListParser parser = new CityListParser();
        readFrom(parser);
        // Keeps the parser's list reference itself, not a copy.
        cities = parser.cities;
    }
}
