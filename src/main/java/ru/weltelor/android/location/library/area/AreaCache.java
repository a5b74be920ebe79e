package ru.weltelor.android.location.library.area;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.location.library.model.AddressInfo;
import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.storage.VersionedPrefs;

/**
 * Preferences-backed cache of area lists keyed by parent id.
 */
public final class AreaCache extends VersionedPrefs {

    /**
     * Installs the freshness checker so timestamp lookups use ttlMillis.
     */
    public AreaCache(Context context, String name) {
        super(context, name);
        setStore(new CacheFreshnessChecker());
    }

    @Override
    protected void onBeforeReset() {
    }

    @Override
    protected void onAfterReset() {
    }

    /**
     * Return the cached areas which are children of the given parent id.
     *
     * @param parentId The parent id.
     */
    public List<AddressInfo> loadAreas(String parentId) {
        // On a stored version mismatch the cache counts as empty instead of parsing data in an old
        // format.
        if (!checkVersion()) {
            return new ArrayList<>();
        }

        String stringValue = getPrefs().getString(parentId, "");
        JSONArray loaded = null;

        try {
            // A missing key or unparsable JSON both yield an empty list rather than an exception.
            if (!TextUtils.isEmpty(stringValue)) {
                loaded = new JSONArray(stringValue);
            }
        } catch (JSONException e) {
            loaded = null;
        }

        List<AddressInfo> areas = new ArrayList<>();

        if (loaded != null) {
            try {
                for (int i = 0; i < loaded.length(); ++i) {
                    JSONObject obj = loaded.getJSONObject(i);
                    AddressInfo addressInfo = new AddressInfo();
                    // Fields are stored in the mismatched setters saveAreas uses: id in street,
                    // name in city, parent in postal code. Both sides must change together.
                    addressInfo.setStreet(obj.optString("id"));
                    addressInfo.setCity(obj.optString("name"));
                    addressInfo.setPostalCode(obj.optString("parent"));

                    // Entries lacking an id or a name are dropped silently.
                    if (!TextUtils.isEmpty(addressInfo.getStreet()) && !TextUtils.isEmpty(addressInfo.getCity())) {
                        areas.add(addressInfo);
                    }
                 }
            } catch (JSONException e) {
                // Stop at the first broken entry
            }
        }

        return areas;
    }

    public boolean hasAreas(String parentId) {
        // True even for an empty saved list or an outdated version, so hasAreas does not mean
        // loadAreas returns anything.
        return getPrefs().contains(parentId);
    }

    /**
     * Save a set of {@link AddressInfo} stubs which are immediate descendants of the given parent.
     *
     * @param parentId The parent id.
     * @param areas The set of areas to be saved.
     *
     * @throws IllegalArgumentException If {@code areas} is {@code null}.
     */
    public void saveAreas(String parentId, List<AddressInfo> areas) {
        if (areas == null) {
            throw new IllegalArgumentException("Areas can't be null");
        }

        // On version mismatch the new version is written in the same commit as the data.
        boolean versionUpdate = !checkVersion();
        SharedPreferences.Editor editor = getPrefs().edit();

        if (versionUpdate) {
            editor.putInt("v", version);
        }

        try {
            JSONArray arr = new JSONArray();

            for (AddressInfo area : areas) {
                JSONObject obj = new JSONObject();
                obj.put("id", area.getStreet());
                obj.put("name", area.getCity());
                obj.put("parent", area.getPostalCode());
                arr.put(obj);
            }

            editor.putString(parentId, arr.toString());
            // The timestamp is recorded only after the JSON is built; a JSON failure leaves the
            // editor without the new list.
            getStore().put(TIMESTAMP_KEY, parentId, Clock.now());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        commitEdits(editor);
    }

    public final class CacheFreshnessChecker extends DefaultStore {
        public CacheFreshnessChecker() {
            super();
        }

        @Override
        public boolean isCached(String key, String id) {
            // Only timestamp entries use the TTL check; other keys fall back to the base store
            // behavior.
            return key.equals(TIMESTAMP_KEY)
                    ? isFresh(key, id, ttlMillis)
                    : super.isCached(key, id);
        }
    }

    private static final String TIMESTAMP_KEY = "last_update";

    /**
     * Area cache TTL, one week.
     */
    int ttlMillis = 1000 * 3600 * 24 * 7;

    /**
     * Returns whether areas of the given parent are cached and not expired.
     *
     * @param parentId The parent id to be checked.
     */
    public boolean isFresh(String parentId) {
        // Requires both the stored list and an unexpired timestamp.
        return hasAreas(parentId) && getStore().isCached(TIMESTAMP_KEY, parentId);
    }
}
