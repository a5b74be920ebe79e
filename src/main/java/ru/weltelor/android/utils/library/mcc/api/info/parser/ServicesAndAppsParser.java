/*
 * Reads a status-checked reply holding two arrays, services and applications, into one InfoBundle.
 * When errorCode is 0 a new bundle is built. Each object in services becomes an InfoItem added to
 * getItems, and each object in applications becomes a ServiceInfo added to getServices. Absent or
 * null keys are read as "". On a nonzero code info is not assigned, so a fresh parser keeps it
 * null.
 */
package ru.weltelor.android.utils.library.mcc.api.info.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;
import ru.weltelor.android.utils.library.mcc.api.info.InfoBundle;
import ru.weltelor.android.utils.library.mcc.api.info.InfoItem;
import ru.weltelor.android.utils.library.mcc.api.info.ServiceInfo;

public final class ServicesAndAppsParser extends StatusParser {

    public InfoBundle info;

    /**
     * A missing key and a JSON null both give "", so every setter below receives a non-null
     * string.
     */
    private static String readString(JSONObject json, String name) {
        if (json.has(name) && !json.isNull(name)) {
            return json.optString(name);
        } else {
            return "";
        }
    }

    @Override
    public final void parse(JSONObject json) throws JSONException {
        super.parse(json);
        if (errorCode == 0) {
            // Парсим списки
            info = new InfoBundle();
            // optJSONArray returns null when the key is missing or is not an array, so such a
            // reply leaves the list empty instead of throwing.
            JSONArray services = json.optJSONArray("services");
            JSONObject item;
            if (services != null && services.length() > 0) {
                final int length = services.length();
                for (int i = 0; i < length; i++) {
                    // Entries that are not JSON objects come back null and are skipped, so list
                    // positions can differ from array indexes: for [obj, 5, obj] the second object
                    // lands at index 1.
                    item = services.optJSONObject(i);
                    if (item != null) {
                        InfoItem service = new InfoItem();
                        service.setKey(readString(item, "key"));
                        service.setTitle(readString(item, "title"));
                        service.setUrl(readString(item, "url"));
                        info.getItems().add(service);
                    }
                }
            }
            JSONArray applications = json.optJSONArray("applications");
            if (applications != null && applications.length() > 0) {
                final int length = applications.length();
                for (int i = 0; i < length; i++) {
                    item = applications.optJSONObject(i);
                    if (item != null) {
                        ServiceInfo service = new ServiceInfo();
                        service.setKey(readString(item, "key"));
                        service.setTitle(readString(item, "title"));
                        // The application's url key goes into name, which ServicesFragment uses as
                        // the package name to look up and launch. shop_url fills url, and
                        // reference fills url2, which is passed to the launched app.
                        service.setName(readString(item, "url"));
                        service.setUrl(readString(item, "shop_url"));
                        service.setUrl2(readString(item, "reference"));
                        info.getServices().add(service);
                    }
                }
            }
        }
    }
}
