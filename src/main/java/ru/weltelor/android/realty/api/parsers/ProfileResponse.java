/*
 * Maps the "profile" object of a successful response onto an Advert. Most target fields have names
 * that do not match their keys, so the key-to-field pairs below are the only record of where each
 * value lands. A missing key leaves that field's Advert default, while the phone list is always
 * replaced.
 */
package ru.weltelor.android.realty.api.parsers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.Advert;
import ru.weltelor.android.realty.model.objects.PhoneItem;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class ProfileResponse extends StatusParser {

	public Advert profile = new Advert();

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {
			// A response without a "profile" object leaves the profile empty.
			final JSONObject o = json.optJSONObject("profile");
			if (o == null) {
				return;
			}
			// Each has() guard keeps the Advert default when the key is missing. A key that is
			// present as JSON null still reaches optLong or optString.
			if (o.has("UserID")) {
				profile.externalId = o.optString("UserID");
			}
			if (o.has("FirmID")) {
				profile.price = o.optLong("FirmID");
			}
			if (o.has("Notify")) {
				profile.areaTotal = o.optLong("Notify");
			}
			if (o.has("Ban")) {
				profile.floor = o.optLong("Ban");
			}
			if (o.has("BanTill")) {
				profile.floorsTotal = o.optLong("BanTill");
			}
			if (o.has("Name")) {
				profile.title = o.optString("Name");
			}
			if (o.has("Firm")) {
				profile.description = o.optString("Firm");
			}
			if (o.has("Contacts")) {
				profile.address = o.optString("Contacts");
			}
			if (o.has("LogoLarge")) {
				profile.district = o.optString("LogoLarge");
			}
			if (o.has("LogoSmall")) {
				profile.metro = o.optString("LogoSmall");
			}
			if (o.has("Status")) {
				profile.roomsCount = o.optLong("Status");
			}
			if (o.has("LastUpdate")) {
				profile.livingArea = o.optLong("LastUpdate");
			}
			if (o.has("ImportSource")) {
				profile.currency = o.optString("ImportSource");
			}
			if (o.has("ImportDate")) {
				profile.kitchenArea = o.optLong("ImportDate");
			}
			if (o.has("About")) {
				profile.ownerName = o.optString("About");
			}
			if (o.has("Email")) {
				profile.ownerType = o.optString("Email");
			}

			// phones is set even when "Phone" is missing or not an array, in which case it becomes
			// an empty list.
			final ArrayList<PhoneItem> phones = new ArrayList<PhoneItem>();
			final JSONArray array = o.optJSONArray("Phone");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					phones.add(new PhoneItem(array.optJSONObject(i)));
				}
			}
			profile.phones = phones;

			if (o.has("Url")) {
				profile.status = o.optString("Url");
			}
			if (o.has("Important")) {
				profile.createdAt = o.optLong("Important");
			}
			if (o.has("Tariff")) {
				profile.updatedAt = o.optLong("Tariff");
			}
			if (o.has("TariffTill")) {
				profile.expiresAt = o.optLong("TariffTill");
			}
			if (o.has("Type")) {
				profile.publishedAt = o.optLong("Type");
			}
			// optBoolean gives true only for a JSON true or the string "true" in any case;
			// anything else, including the number 1, gives false.
			if (o.has("ExcelUpload")) {
				profile.negotiable = o.optBoolean("ExcelUpload");
			}
			if (o.has("ManagerID")) {
				profile.viewCount = o.optLong("ManagerID");
			}

		}
	}
}
