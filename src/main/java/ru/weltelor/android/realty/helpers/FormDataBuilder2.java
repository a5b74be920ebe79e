/*
 * Turns search parameters into a FormDataObject through the inherited buildForm, by way of a flat
 * map of string values. Both public entry points build a JSONObject and pass it to toStringMap.
 * That method first runs applyKeyMappings, which folds unit fields into price objects, gives
 * description-backed arrays their display values, rewrites addresses and adds the city as
 * CityCode. It then reads every top-level value back as a string. The JSONObject is changed in
 * place along the way, and any exception in either entry point is swallowed, so the caller gets
 * null.
 */
package ru.weltelor.android.realty.helpers;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.model.form.FormController;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.model.objects.ParamsItem;
import ru.weltelor.android.realty.ui.fields.binding.CityConverter;
import ru.weltelor.android.utils.library.forms.FormDataObject;

public final class FormDataBuilder2 extends FormBuilder {

    /**
     * Создание объекта данных на основе параметров формы
     */
    public static FormDataObject buildFormData(RubricParams rubricParams, Params params, ParamsDesc desc) {
        // Stays null when anything below throws, so callers must handle a null result.
        FormDataObject d = null;
        try {
            JSONObject jParams = params.toJson();
            HashMap<String, String> data = toStringMap(jParams, desc);
            d = buildForm(rubricParams.deal, rubricParams.rubric, rubricParams.subrubric, data);
        } catch (Exception ignored) {
        }
        return d;
    }

    /**
     * Rebuilds form data from a stored ParamsItem whose values are all strings. JSON-looking text
     * is parsed back into objects and arrays so that applyKeyMappings can treat it as it does live
     * Params. Returns null if any value fails to parse.
     */
    public static FormDataObject buildFormDataFromParams(ParamsItem item) {
        FormDataObject d = null;
        try {
            HashMap<String, String> data = item.params;
            JSONObject jParams = new JSONObject();
            for (Map.Entry<String, String> e : data.entrySet()) {
                // Empty values and the literal text "null" are dropped, so they never reach the
                // form.
                if (!TextUtils.isEmpty(e.getValue()) && !e.getValue().equals("null")) {
                    // A value starting with "{" or "[" is parsed as JSON. This test runs before
                    // the Map test, so such values are stored under their own key.
                    if (e.getValue().startsWith("{")) {
                        jParams.put(e.getKey(), new JSONObject(e.getValue()));
                        continue;
                    }
                    if (e.getValue().startsWith("[")) {
                        jParams.put(e.getKey(), new JSONArray(e.getValue()));
                        continue;
                    }
                    // Other keys starting with "Map" are gathered into one MapArea object, each
                    // coordinate scaled by 1E6 and truncated to int: "55.75" becomes 55750000. A
                    // non-numeric value throws, and the whole result is then null.
                    if (e.getKey().startsWith("Map")) {
                        JSONObject bounds = jParams.has("MapArea") ? jParams.optJSONObject("MapArea") : new JSONObject();
                        bounds.put(e.getKey(), (int) (Double.parseDouble(e.getValue()) * 1E6));
                        jParams.put("MapArea", bounds);
                    } else {
                        jParams.put(e.getKey(), e.getValue());
                    }
                }
            }

            // Uses a new ParamsDesc rather than one from the caller.
            data = toStringMap(jParams, new ParamsDesc());
            d = buildForm(item.getDeal(), item.getRubric(), item.getSubrubric(), data);
        } catch (Exception ignored) {
        }
        return d;
    }

    /**
     * Rewrites jParams in place and returns the same object, in four steps run in this order.
     */
    private static JSONObject applyKeyMappings(JSONObject jParams, ParamsDesc desc) throws JSONException {
        for (String unitKey : FormController.getUnitFieldNames()) {
            if (jParams.has(unitKey)) {
                String priceKey = FormController.priceFieldFor(unitKey);
                JSONObject jPrice = jParams.has(priceKey) ? jParams.optJSONObject(priceKey) : new JSONObject();
                // The unit value moves under "_Type" inside the price object named by
                // priceFieldFor, and remove drops the unit key itself. For example, {U: "x"} with
                // no price object yields {P: {"_Type": "x"}}.
                jPrice.put("_Type", jParams.remove(unitKey));
                jParams.put(priceKey, jPrice);
            }
        }

        // Only keys present in both the description and jParams are converted; the rest pass
        // through untouched.
        Iterator<String> keysIterator = desc.params.keySet().iterator();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            if (jParams.has(key)) {
                convertArrayValues(jParams, key, desc);
            }
        }

        if (jParams.has("Address")) {
            mapAddresses(jParams, desc);
        }

        // The city is added only when it has both an id and a name, serialized as the CityCode
        // field holds it.
        if (desc.city != null && !TextUtils.isEmpty(desc.city.id) && !TextUtils.isEmpty(desc.city.name)) {
            String cityCode = CityConverter.serializeCity(desc.city);
            jParams.put("CityCode", cityCode);
        }
        return jParams;
    }

    /**
     * Each item of the array under key is read as an object with a "key" field. It gets a "value"
     * field from desc.getParam for that key, and the array is replaced by the enriched copy. A
     * non-array value or a non-object item throws, which makes the public builder return null.
     */
    private static void convertArrayValues(JSONObject jParams, String key, ParamsDesc desc) throws JSONException {
        JSONArray jConverted = new JSONArray();
        JSONArray jSource = jParams.optJSONArray(key);
        for (int i = 0; i < jSource.length(); i++) {
            JSONObject jItem = jSource.optJSONObject(i);
            jItem.put("value", desc.getParam(key, jItem.optString("key")));
            jConverted.put(jItem);
        }
        jParams.put(key, jConverted);
    }

    /**
     * Removes "Address" and, unless that step is skipped, writes the converted list under
     * "Addresses" instead.
     */
    private static void mapAddresses(JSONObject jParams, ParamsDesc desc) throws JSONException {
        JSONArray jAddresses = jParams.optJSONArray("Address");
        jParams.remove("Address");
        // A single address whose id equals the description's city id is dropped without writing
        // Addresses; the city itself is handled by the CityCode step.
        if (desc.city != null && jAddresses.length() == 1) {
            AddressOption addressItem = new AddressOption("");
            addressItem.fromJson(jAddresses.optJSONObject(0));
            if (desc.city.id.equals(addressItem.id)) {
                return;
            }
        }

        JSONArray jConverted = new JSONArray();
        for (int i = 0; i < jAddresses.length(); i++) {
            AddressOption addressItem = new AddressOption("");
            JSONObject jItem = jAddresses.optJSONObject(i);
            addressItem.fromJson(jItem);
            // When the description has an Addresses entry, the shown name comes from it, looked up
            // by ApiUtils.addressKey of the raw item.
            if (desc.params.keySet().contains("Addresses")) {
                addressItem.name = desc.getParam("Addresses", ApiUtils.addressKey(jItem));
            }
            jConverted.put(addressItem.toJson());
        }
        jParams.put("Addresses", jConverted);
    }

    /**
     * Every top-level value is read back with getString, so nested objects and arrays travel as
     * their JSON text.
     */
    private static HashMap<String, String> toStringMap(JSONObject jParams, ParamsDesc desc) throws JSONException {
        HashMap<String, String> result = new HashMap<>();
        JSONObject jConverted = applyKeyMappings(jParams, desc);
        @SuppressWarnings("unchecked")
        Iterator<String> keysIterator = (Iterator<String>) jConverted.keys();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            result.put(key, jConverted.getString(key));
        }
        return result;
    }
}
