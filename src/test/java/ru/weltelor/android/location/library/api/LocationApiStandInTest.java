package ru.weltelor.android.location.library.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.location.library.api.area.AreaApi;
import ru.weltelor.android.location.library.api.inline.InlineApi;
import ru.weltelor.android.location.library.api.inline.SuggestResult;
import ru.weltelor.android.location.library.model.AddressInfo;
import ru.weltelor.android.location.library.model.ExtendedRecord;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.HttpClientFactory;
import standin.StandInServer;

/**
 * Districts, address suggestions (location server) and address details (geo server) through the
 * app's location API classes against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationApiStandInTest {
    private static final String REGION = "0010010220000000000000";
    private static final String CITY = "0010010220000010000000";
    private StandInServer server;
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        System.setProperty(HttpClientFactory.SERVER_PROPERTY, server.address());
        client = new ApiClient(null);
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpClientFactory.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void areasOfCityAndSuggestionWithHouse() throws Exception {
        final List<AddressInfo> areas = new AreaApi(client).fetchAreas(CITY);
        assertEquals(5, areas.size());
        assertEquals("Центральный", areas.get(0).getCity());

        final SuggestResult found = new InlineApi(client).querySuggest(REGION, "ленина 21", "ул,пр-кт", 20, false, REGION);
        assertEquals(1, found.getItems().size());
        final ExtendedRecord street = found.getItems().get(0);
        assertEquals("0010010220000010000001", street.getName());
        assertEquals("21", street.getNote());
    }

    @Test
    public void detailsOfKnownAndUnknownCode() throws Exception {
        final AddressApi api = new AddressApi(client);
        assertEquals("Челябинск", api.fetchAddressDetails(CITY).getTitle());
        assertNull(api.fetchAddressDetails("0010010220000990000000"));
    }
}
