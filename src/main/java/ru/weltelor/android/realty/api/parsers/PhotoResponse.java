/*
 * Copies the key, url and url_preview strings of a successful response into one PhotoLink. A
 * missing field becomes an empty string, and an error status leaves the link untouched.
 */
package ru.weltelor.android.realty.api.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.PhotoLink;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class PhotoResponse extends StatusParser {

	public PhotoLink photo = new PhotoLink();

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {
			photo.key = json.optString("key");
			photo.url = json.optString("url");
			photo.urlPreview = json.optString("url_preview");
		}
	}

}
