package ru.weltelor.android.location.library.api.address;

import java.util.List;

import ru.weltelor.android.location.library.api.address.request.AddressDetailsRequest;
import ru.weltelor.android.location.library.api.address.request.CityListRequest;
import ru.weltelor.android.location.library.api.address.response.ResponseAddressDetails;
import ru.weltelor.android.location.library.api.address.response.ResponseCityList;
import ru.weltelor.android.location.library.model.LocationRecord;
import ru.weltelor.android.location.library.model.NetworkInfo2;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;

/**
 * Интерфейс способов исполнения метода API "Location.Address" на сервере
 */
public final class AddressApi extends BaseApi {
    public AddressApi(ApiClient address) {
        super(address);
    }



    /**
     * Список городов
     *
     * @param country Код
     * @param query Маска имени запрашиваемых записей
     * @return Список городов
     * @throws Exception Сетевая ошибка, ошибка исполнения метода на сервере
     */
    public List<NetworkInfo2> fetchCities(String country, String query) throws Exception {
        // The "Location_Address_CityList" tag is passed to the request, which stores it as its
        // tag.
        return client.execute(
                new CityListRequest(country, query, "Location_Address_CityList"),
                ResponseCityList.class).cities;
    }

    /**
     * Подробная информация об адресе
     *
     * @param code Код адреса
     * @return Подробные сведения по адресу, либо точке
     * @throws Exception Сетевая ошибка, ошибка исполнения метода на сервере
     */
    public LocationRecord fetchAddressDetails(String code) throws Exception {
        // Returns null when the response list is empty or missing, since the parser leaves details
        // unset.
        return client.execute(
                new AddressDetailsRequest(code, "Location_Address_Details"),
                ResponseAddressDetails.class).details;
    }
}
