package ru.weltelor.android.location.library.api.area;

import java.util.List;

import ru.weltelor.android.location.library.api.area.request.AreaRequest;
import ru.weltelor.android.location.library.api.area.response.ResponseAreas;
import ru.weltelor.android.location.library.model.AddressInfo;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;

/**
 * Интерфейс способов исполнения метода API "Location.Area" на сервере
 */
public final class AreaApi extends BaseApi {
    public AreaApi(ApiClient area) {
        super(area);
    }



    /**
     * Список округов
     *
     * @param country Код
     * @return Список округов
     * @throws Exception Сетевая ошибка, ошибка исполнения метода на сервере
     */
    public List<AddressInfo> fetchAreas(String country) throws Exception {
        // The "Location_Area_Areas" tag is passed with the country code; the list of areas comes
        // from the response.
        return client.execute(
                new AreaRequest(country, "Location_Area_Areas"),
                ResponseAreas.class).areas;
    }
}
