/*
 * Builds a PhotoGroup from a successful response. The "uploader_uuid" string becomes the title,
 * and each element of "photos" becomes a PhotoLink appended to the group's existing list, so
 * repeated parse calls accumulate.
 */
package ru.weltelor.android.realty.api.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.PhotoGroup;
import ru.weltelor.android.realty.model.objects.PhotoLink;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class PhotosResponse extends StatusParser {

	public PhotoGroup photoGroup = new PhotoGroup();

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {
			photoGroup.title = json.optString("uploader_uuid");
			// Unlike the optional reads elsewhere, getJSONArray throws JSONException when "photos"
			// is missing or not an array, so such a response makes parse fail.
			final JSONArray array = json.getJSONArray("photos");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					// o is dereferenced directly, so every element must be a JSON object.
					final JSONObject o = array.optJSONObject(i);
					final PhotoLink p = new PhotoLink();
					p.key = o.optString("key");
					p.url = o.optString("url");
					p.urlPreview = o.optString("url_preview");
					photoGroup.photos.add(p);
				}
			}
		}
	}

}
