/*
 * Extends FileInfo with a time in milliseconds, and reads and writes its key, uuid, url, urlThumb
 * and time as JSON under those same key names.
 */
package ru.weltelor.android.realty.model.objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.storage.JsonSerializable;
import ru.weltelor.android.utils.library.mcc.api.file.FileInfo;

public final class StoredFile extends FileInfo
    implements JsonSerializable
{
    public long timeMillis;

    /**
     * All five keys must be present: getString and getLong throw JSONException when one is missing
     * or cannot be converted.
     */
    public StoredFile(JSONObject json)
        throws JSONException
    {
        this.key = json.getString("key");
        this.uuid = json.getString("uuid");
        this.url = json.getString("url");
        this.urlThumb = json.getString("urlThumb");
        this.timeMillis = json.getLong("timeMillis");
    }

    /**
     * Copies the four string fields from an existing FileInfo and adds the given time.
     */
    public StoredFile(FileInfo fileInfo, long timeMillis)
    {
        this.uuid = fileInfo.uuid;
        this.url = fileInfo.url;
        this.key = fileInfo.key;
        this.urlThumb = fileInfo.urlThumb;
        this.timeMillis = timeMillis;
    }

    @Override
    public final JSONObject toJson()
        throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("uuid", this.uuid);
        json.put("key", this.key);
        json.put("url", this.url);
        json.put("urlThumb", this.urlThumb);
        json.put("timeMillis", this.timeMillis);
        return json;
    }
}
