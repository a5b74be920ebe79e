/*
 * Keeps one saved City in versioned preferences: its id under "Code", its JSON under "Value", and
 * a save time recorded in the store under "last_update". saveCity writes all of these. loadCity
 * returns null while checkVersion fails. isCurrent needs the stored id to match and the save time
 * to pass the CacheValidator check, which lasts one week.
 */
package ru.weltelor.android.realty.app.location;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.storage.VersionedPrefs;

public final class CityStorage extends VersionedPrefs {
    public CityStorage(Context context, String prefsName) {
        super(context, prefsName);
        // The validator is installed here so that every isCurrent call uses the one-week rule for
        // "last_update".
        CacheValidator validator = new CacheValidator();
        setStore(validator);
    }

    public final void saveCity(City city) {
        SharedPreferences.Editor editor;
        boolean init = !checkVersion();
        editor = getPrefs().edit();
        // When checkVersion fails, the current version is written under "v" in the same edit as
        // the city.
        if (init) {
            editor.putInt("v", this.version);
        }
        editor.putString("Code", city.id);
        try {
            editor.putString("Value", city.toJson().toString());
        } catch (JSONException ignored) {
        }
        getStore().put("last_update", "", Clock.now());
        commitEdits(editor);
    }

    public final boolean isCurrent(String cityId) {
        // A matching id alone is not enough; a save time older than the freshness window also
        // makes this false.
        return getPrefs().getString("Code", "").equals(cityId) && getStore().isCached("last_update", "");
    }

    public final City loadCity() {
        if (!checkVersion()) {
            return null;
        }
        SharedPreferences prefs = getPrefs();
        City out = new City(prefs.getString("Code", ""));
        try {
            // A missing "Value" gives "", which makes the JSONObject constructor throw; the
            // exception is swallowed and the city keeps only its id from "Code".
            out.fromJson(new JSONObject(prefs.getString("Value", "")));
        } catch (JSONException ignored) {
        }
        return out;
    }

    // The saved city counts as current for a week after it was stored.
    public final class CacheValidator extends DefaultStore {
        public CacheValidator() {
            super();
        }

        @Override
        public final boolean isCached(String key, String subKey) {
            // 604800000 ms is 7 × 24 × 3600 × 1000, that is, seven days; any other key falls back
            // to the default check.
            return key.equals("last_update") ? isFresh(key, subKey, 604800000) : super.isCached(key, subKey);
        }
    }

    @Override
    protected final void onBeforeReset() {
    }

    @Override
    protected final void onAfterReset() {
    }
}
