/*
 * A versioned SharedPreferences store for server responses about address field configuration,
 * keyed by the concatenation of two ids. It also keeps update timestamps through TypedCache.
 * Responses are read only when the version check passes, and writing a response records the
 * version first if it is missing. The constructor installs TypedCache as the store, which
 * getTypedCache and getStore then cast back.
 */
package ru.weltelor.android.utils.mcc.address;

import android.content.Context;
import android.content.SharedPreferences;

import ru.weltelor.android.utils.library.storage.VersionedPrefs;

/**
 * Хранит ответы сервера о конфигурации полей адреса для рубрики.
 */
public final class AddressCache extends VersionedPrefs {

    public AddressCache(Context context, String name) {
        super(context, name);
        // Must run before getTypedCache or isUpdateFresh is used, because both cast the store to
        // TypedCache.
        setStore(new TypedCache());
    }

    @Override
    protected final void onBeforeReset() {

    }

    @Override
    protected final void onAfterReset() {

    }

    public final boolean isUpdateFresh(String outcodeId, String rubricId) {
        // Only PREF_UPDATE entries are tested here, and TypedCache limits them to LIFETIME.
        return getTypedCache().isCached(TypedCache.PREF_UPDATE, outcodeId + rubricId);
    }

    /**
     * Method returns saved response or null
     */
    public final String getResponse(String outcodeId, String rubricId) {
        String result = null;
        // If the version check fails, null is returned even when a response is stored.
        if (checkVersion()) {
            result = getPrefs().getString(PREF_RESPONSE + outcodeId + rubricId, null);
        }
        return result;
    }

    /**
     * Put to cache.
     * Записывает версию, если она ещё не сохранена.
     */
    public final void putResponse(String outcodeId, String rubricId, String response) {
        // The check runs before editing, so the version is written in the same commit as the
        // response.
        boolean needStartNewVersion = !checkVersion();

        SharedPreferences.Editor editor = getPrefs().edit();
        if (needStartNewVersion) {
            editor.putInt("v", version);
        }
        editor.putString(PREF_RESPONSE + outcodeId + rubricId, response);

        commitEdits(editor);
    }

    /**
     * Example: outcode "12" and rubric "5" give the key response_125. Different pairs with the
     * same concatenation, such as "1" and "25", map to that same entry.
     */
    private static final String PREF_RESPONSE = "response_";

    public final TypedCache getTypedCache() {
        return (TypedCache) this.store;
    }

    @Override
    public final Store getStore() {
        return (TypedCache) this.store;
    }

    /**
     * An inner class, so it needs an enclosing AddressCache instance; the constructor creates it
     * after super returns.
     */
    public final class TypedCache extends DefaultStore {
        /**
         * Время жизни отметки последнего обновления (сутки, мс)
         */
        public static final int LIFETIME = 86400000;
        public static final String PREF_UPDATE = "last_update_";

        public TypedCache() {
        }

        @Override
        public final boolean isCached(String key, String params) {
            // Only the update-timestamp key uses the time limit; every other key falls back to the
            // default store rule.
            if (key.equals(PREF_UPDATE)) {
                return isFresh(key, params, LIFETIME);
            } else {
                return super.isCached(key, params);
            }
        }
    }
}
