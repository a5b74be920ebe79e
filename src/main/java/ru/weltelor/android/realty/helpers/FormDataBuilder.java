/*
 * Converts a full advert into form data for its rubric. It walks the advert's JSON fields, merging
 * price and price unit into one JSON object and land area and area unit into another. The address
 * id is wrapped in an AddressOption, and option keys become key/value objects. All other fields
 * are copied as strings. Any failure while reading or building returns null.
 */
package ru.weltelor.android.realty.helpers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.utils.library.forms.FormDataObject;

public final class FormDataBuilder extends FormBuilder {

    public static FormDataObject buildFromAdvert(RubricParams rubric, AdvFull adv) {
	FormDataObject result = null;
	try {
	    AddressOption address = new AddressOption("");

	    JSONObject price = new JSONObject();
	    JSONObject land = new JSONObject();

	    JSONObject values = adv.toJson();
	    // Keys arrive in JSONObject's own order, so a unit may come before or after its value;
	    // each goes into its shared object either way.
	    Iterator<String> iterator = values.keys();
	    Map<String, String> formValues = new HashMap<String, String>();

	    while (iterator.hasNext()) {
		String type = iterator.next();
		String value = values.getString(type);

		switch (type) {
		    case "Price":
			// A non-numeric price throws here, and the whole form becomes null through the catch
			// below.
			float flPrice = Float.valueOf(value);
			// Prices accepted by ApiUtils.isNegativeOne are left out, so the price object may hold
			// only "_Type".
			if (!ApiUtils.isNegativeOne(flPrice)) {
			    // "1500000.00" becomes "1500000"; toPlainString avoids the exponent form "1.5E+6"
			    // that stripTrailingZeros alone would print.
			    price.put("_Value", BigDecimal.valueOf(Double.valueOf(value)).stripTrailingZeros()
				    .toPlainString());
			}

			break;
		    case "PriceUnit":
			price.put("_Type", value);
			break;
		    case "LandArea":
			land.put("_Value", value);
			break;
		    case "AreaUnit":
			land.put("_Type", value);
			break;
		    case "Address":
			address.id = value;
			break;
		    case "Options":
			JSONArray options = new JSONArray();
			// The value must be a JSON array string. ["a","b"] becomes
			// [{"key":"a","value":""},{"key":"b","value":""}].
			JSONArray advOptions = new JSONArray(value);

			for (int i = 0; i < advOptions.length(); i++) {
			    JSONObject option = new JSONObject();
			    option.put("key", advOptions.optString(i));
			    option.put("value", "");

			    options.put(option);
			}

			formValues.put(type, options.toString());
			break;
		    default:
			formValues.put(type, value);
			break;
		}
	    }

	    // Photo is copied by the default branch and dropped here, so the form never carries it.
	    formValues.remove("Photo");

	    // These three entries are always written, as "{}" or an empty address when the advert had
	    // no matching fields.
	    formValues.put("Price", price.toString());
	    formValues.put("LandArea", land.toString());
	    formValues.put("Address", address.toJson().toString());

	    // A null rubric throws here and is turned into a null result by the catch.
	    result = buildForm(rubric.deal, rubric.rubric, rubric.subrubric, formValues);

	} catch (Exception ex) {
	    // при ошибке разбора возвращается null
	}
	return result;
    }
}
