/*
 * Holds a photo's key, URL and preview URL and writes them to JSON under "key", "url" and
 * "url_preview"; org.json leaves out any key whose field is null.
 */
package ru.weltelor.android.realty.model.objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.storage.JsonSerializable;

public class PhotoLink
    implements JsonSerializable
{
    public String key;
    public String url;
    public String urlPreview;

    @Override
    public final JSONObject toJson()
        throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("key", this.key);
        json.put("url", this.url);
        json.put("url_preview", this.urlPreview);
        return json;
    }
}
