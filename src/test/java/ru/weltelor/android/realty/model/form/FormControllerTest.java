/*
 * Runs the form engine under Robolectric with a StandInServer up, since it extends StandInTest.
 * Each test builds a FormController from the app's forms store for one rubric. Two tests set raw
 * field values and check the params that collectFormData produces, for an add form and for a
 * search form. The third test sets up one page by hand and checks that a required price holding
 * only its unit fails validation and is marked invalid.
 */
package ru.weltelor.android.realty.model.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.model.search.SearchParams;
import ru.weltelor.android.realty.ui.adapter.FieldListAdapter;
import ru.weltelor.android.utils.library.forms.FormDataObject;
import ru.weltelor.android.utils.mcc.api.AddressRequest;

/**
 * The form engine's rules that the add-advert and search jobs rest on: which values become which
 * request params, and a price with only its unit counting as empty.
 */
@RunWith(RobolectricTestRunner.class)
public class FormControllerTest extends StandInTest {

    private static final String PATH = "sell/residential/secondary";

    /**
     * The form gets a Robolectric activity, since page views need a context. accessRights is
     * filled with city, address and house fields, so address-related fields have definitions.
     */
    private static FormController createForm(int type, FormDataObject data) {
        FormController form = App.getFormsStore().createForm(type, data, false);
        form.attachActivity(Robolectric.buildActivity(Activity.class).create().get());
        form.accessRights = new AddressRequest();
        form.accessRights.city = new AddressRequest.AddressField(1, "", "Город");
        form.accessRights.address = new AddressRequest.AddressField(2, "", "Адрес");
        form.accessRights.house = new AddressRequest.AddressField(1, "", "Дом");
        return form;
    }

    /**
     * All tests use the same rubric. The form id is the full path, and __rub, __srub and __ssrub
     * hold its three parts.
     */
    private static FormDataObject rubric() {
        FormDataObject data = new FormDataObject();
        data.setFormId(PATH);
        data.setValue("__rub", "sell");
        data.setValue("__srub", "residential");
        data.setValue("__ssrub", "secondary");
        return data;
    }

    @Test
    public void addFormValuesBecomeMyAddParams() {
        FormDataObject data = rubric();
        // The price is stored as JSON. _Value becomes the Price param and _Type becomes PriceUnit.
        data.setValue("Price", "{\"_Value\":\"3200000\",\"_Type\":\"1\"}");
        data.setValue("Address", "{\"id\":\"0010010220000010000001\"}");
        data.setValue("House", "21 А");
        data.setValue("RoomCount", "2");
        data.setValue("Details", "");
        // Only the photo's key, k1, is sent, as uploader_sorting[]; the path and URLs stay on the
        // client.
        data.setValue("Photo", "[{\"path\":\"/sdcard/a.jpg\",\"photo_info\":{\"key\":\"k1\",\"url\":\"u\",\"url_preview\":\"p\"}}]");
        data.setValue("Expander", "1");
        data.setValue("Unknown", "x");
        FormController form = createForm(1, data);

        Params params = new Params(form.collectFormData(false));

        assertEquals("3200000", params.get("Price"));
        assertEquals("1", params.get("PriceUnit"));
        assertEquals("0010010220000010000001", params.get("Address"));
        // "21 А" is sent as "21а", with the space removed and the letter lowercased.
        assertEquals("21а", params.get("House"));
        assertEquals("2", params.get("RoomCount"));
        assertEquals("k1", params.get("uploader_sorting[]"));
        // Client-only keys, empty values and fields the rubric does not have are not sent.
        for (String key : new String[]{"Details", "Photo", "Expander", "uuid", "Unknown"}) {
            assertFalse(key, params.containsKey(key));
        }
    }

    @Test
    public void searchFormSendsRangesAndLists() {
        FormDataObject data = rubric();
        // A range value with min and max becomes the Price_min and Price_max params.
        data.setValue("Price", "{\"min\":\"1000000\",\"max\":\"3000000\",\"_Type\":\"1\"}");
        // List values send each item's id or key under the field name with [] appended.
        data.setValue("Addresses", "[{\"id\":\"0010010220000010000001\"}]");
        data.setValue("RoomCount", "[{\"key\":\"2\",\"value\":\"2-комн.\"}]");
        FormController form = createForm(3, data);

        Params params = new Params(form.collectFormData(false));

        assertEquals("1000000", params.get("Price_min"));
        assertEquals("3000000", params.get("Price_max"));
        assertEquals("1", params.get("PriceUnit"));
        assertEquals("0010010220000010000001", params.get("Address[]"));
        assertEquals("2", params.get("RoomCount[]"));
        // The search form never sends photo keys.
        assertNull(params.get("uploader_sorting[]"));
    }

    /**
     * A required price holding only its unit counts as empty: it stops the step and is marked
     * invalid; with an amount the step passes. (A required field left empty is AddAdvertJobTest's.)
     */
    @Test
    public void priceWithOnlyItsUnitStopsTheStep() {
        FormController form = createForm(1, rubric());
        // Takes the rubric's field definitions for page 3, so the real Price definition is used.
        LinkedHashMap<String, SearchParams> price = form.formModel.getFilteredStructure(PATH, false, 3);
        FieldListAdapter adapter = new FieldListAdapter(form.activity, form, 3);
        // Page 3 is registered with its own ListView and adapter, so validatePage and
        // getPageFieldMap have a page to work on.
        form.pages.put(3, new FormController.FieldPage(new ListView(form.activity), adapter));
        LinkedHashMap<String, SearchParams> page = form.getPageFieldMap(3);
        page.put("Price", price.get("Price"));
        page.get("Price").required = true;
        // The price is set through label. It holds _Type only, with no _Value.
        page.get("Price").label = "{\"_Type\":\"1\"}";

        assertFalse(form.validatePage(3));
        assertTrue(form.hasInvalidField("Price"));

        // The invalid mark on Price is updated through onValidityChanged before the amount is
        // filled in and the page is checked again.
        form.onValidityChanged("Price", false, false);
        page.get("Price").label = "{\"_Value\":\"3200000\",\"_Type\":\"1\"}";
        assertTrue(form.validatePage(3));
        assertFalse(form.hasInvalidField("Price"));
    }
}
