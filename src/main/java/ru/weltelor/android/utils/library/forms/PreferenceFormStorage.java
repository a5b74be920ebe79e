package ru.weltelor.android.utils.library.forms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.weltelor.android.utils.library.storage.VersionedPrefs;

/**
 * Хранилище значений форм.
 *
 */
public final class PreferenceFormStorage extends VersionedPrefs {

    protected final String keyPrefix = "key_";

    /**
     * Конструктор.
     *
     * @param context Контекст приложения.
     * @param name    Кастомное имя для хранилища настроек.
     */
    public PreferenceFormStorage(final Context context, final String name) {
        super(context, name);
        setStore(new DefaultStore());
    }

    /**
     * Загружает значения из хранилища для указанных в fieldNames полей.
     *
     * @param fieldNames Имена полей, значение которые следует прочитать.
     * @return Словарь значений.
     */
    public final Map<String, String> loadValues(List<String> fieldNames) {
        final Map<String, String> result = new HashMap<>();
        // If the stored version does not match, nothing is read and an empty map is returned.
        if (!checkVersion()) return result;
        final SharedPreferences prefs = getPrefs();
        for (String fieldName : fieldNames) {
            // Keys are stored as "key_4_" plus the field name. The keyPrefix field is not used
            // here.
            String nameValue = prefs.getString("key_4_" + fieldName, "");
            // Empty stored strings are treated as missing and left out of the result.
            if (!TextUtils.isEmpty(nameValue)) result.put(fieldName, nameValue);
        }
        return result;
    }

    @Override
    protected final void onBeforeReset() {
    }

    @Override
    protected final void onAfterReset() {
    }

    @Override
    protected final boolean checkVersion() {
        final SharedPreferences prefs = getPrefs();
        final int saved = prefs.getInt("v", 0);
        // A missing version (0) never counts as matching, even when version itself is 0.
        return saved != 0 && saved == version;
    }

    /**
     * Сохраняет значения полей в хранилище. Если версия не совпадает, записывает текущую версию.
     */
    public final void saveValues(Map<String, String> values, List<String> fieldNames) {
        boolean resetVersion = false;
        if (!checkVersion()) resetVersion = true;
        final SharedPreferences.Editor editor = getPrefs().edit();
        // The version is written in the same edit as the values, so both are committed together.
        if (resetVersion) editor.putInt("v", version);
        for (String fieldName : fieldNames) {
            if (values.containsKey(fieldName))
                editor.putString("key_4_" + fieldName, values.get(fieldName));
            else editor.remove("key_4_" + fieldName);
        }
        commitEdits(editor);
    }
}
