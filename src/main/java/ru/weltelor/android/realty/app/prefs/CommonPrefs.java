package ru.weltelor.android.realty.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.storage.VersionedPrefs;

/**
 * Общие настройки приложения.
 */
public final class CommonPrefs extends VersionedPrefs {

    public CommonPrefs(Context context, String prefsName) {
        super(context, prefsName);
        // The default is read from resources into a static field, so every instance shares
        // whichever value was loaded last.
        fastExitDefault = context.getResources().getBoolean(R.bool.prefs_fast_exit_default);
    }

    private static boolean fastExitDefault;

    /**
     * Записать параметры по ключу в общие настройки.
     *
     * @param name  имя параметра
     * @param value значение параметра
     */
    private void putInt(String name, int value) {
        // Writing when the stored version is stale also rewrites "v", so the value being saved is
        // not ignored later as outdated.
        boolean shouldUpdateVersion = !checkVersion();
        SharedPreferences.Editor editor = getPrefs().edit();
        if (shouldUpdateVersion) {
            editor.putInt("v", version);
        }
        editor.putInt(name, value);
        commitEdits(editor);
    }

    /**
     * Извлечь целочисленный параметр из общих настроек.
     *
     * @param name имя параметра
     * @return значение параметра
     */
    private int getInt(String name) {
        // While the stored version does not match, every int reads as 0 whatever was saved.
        if (checkVersion()) {
            return getPrefs().getInt(name, 0);
        }
        // настройки устарели
        return 0;
    }

    /**
     * Записать параметры по ключу в общие настройки.
     *
     * @param name  имя параметра
     * @param value значение параметра
     */
    private void putLong(String name, long value) {
        boolean shouldUpdateVersion = !checkVersion();
        SharedPreferences.Editor editor = getPrefs().edit();
        if (shouldUpdateVersion) {
            editor.putInt("v", version);
        }
        editor.putLong(name, value);
        commitEdits(editor);
    }

    /**
     * Извлечь логический параметр из общих настроек.
     *
     * @param name  имя параметра
     * @param value значение параметра по умолчанию
     * @return значение параметра
     */
    private boolean getBoolean(String name, boolean value) {
        // A stale version returns the caller's default rather than the stored value.
        if (checkVersion()) {
            return getPrefs().getBoolean(name, value);
        }
        // настройки устарели
        return value;
    }

    /**
     * Записать логическое значение в общие настройки.
     *
     * @param name  имя настройки
     * @param value значение настройки
     */
    private void putBoolean(String name, boolean value) {
        boolean shouldUpdateVersion = !checkVersion();
        SharedPreferences.Editor editor = getPrefs().edit();
        if (shouldUpdateVersion) {
            editor.putInt("v", version);
        }
        editor.putBoolean(name, value);
        commitEdits(editor);
    }

    /**
     * Включено ли отслеживание координат.
     *
     * @return включено ли отслеживание координат
     */
    public boolean isGpsNotify() {
        // getInt returns 0 for a missing key, so an unset value reads as false. Only a stored
        // value of another type gives true.
        try {
            return getInt("gps_notify") == 1;
        } catch (ClassCastException ex) {
            // сохранено значение другого типа
        }

        // Reached only after a ClassCastException from a value stored under another type.
        return true;
    }

    /**
     * Включить отслеживание координат.
     *
     * @param is включить ли отслеживание координат
     */
    public void setGpsNotify(boolean is) {
        // The flag is stored as an int, 1 or 0, not as a boolean.
        putInt("gps_notify", is ? 1 : 0);
    }

    /**
     * Включено ли сообщение о приходе новых объявлений.
     *
     * @return включено ли сообщение о приходе новых объявлений
     */
    public boolean isLoadedNotify() {
        try {
            return getInt("loaded_notify") == 1;
        } catch (ClassCastException ex) {
            // сохранено значение другого типа
        }

        return true;
    }

    /**
     * Включить сообщение о приходе новых объявлений.
     *
     * @param is включить ли сообщение о приходе новых объявлений
     */
    public void setLoadedNotify(boolean is) {
        putInt("loaded_notify", is ? 1 : 0);
    }

    /**
     * Прошло ли с момента последнего оповещения больше заданного времени.
     *
     * @param dateId идентификатор оповещения
     * @param delay  допустимый интервал
     * @return пора ли оповещать; отключенное оповещение не срабатывает
     */
    public boolean isDateAlertDue(String dateId, long delay) {
        // Each alert id has its own key, for example "date_alert_new" for id "new".
        String key = "date_alert_" + dateId;
        long lastDate = 0;
        if (checkVersion()) {
            lastDate = getPrefs().getLong(key, 0);
        }

        // A value of -1 means the alert is off and never due. With no record, lastDate is 0, so
        // the alert is due once the current Unix seconds exceed delay.
        return lastDate != -1 && Clock.toUnixSeconds(Clock.now()) - lastDate > delay;
    }

    /**
     * Запомнить текущее время как время оповещения.
     *
     * @param dateId идентификатор оповещения
     */
    public void setDateAlert(String dateId) {
        long now = Clock.toUnixSeconds(Clock.now());
        putLong("date_alert_" + dateId, now);
    }

    /**
     * Отключить оповещение.
     *
     * @param dateId идентификатор оповещения
     */
    public void clearDateAlert(String dateId) {
        // -1 is the disabled marker that isDateAlertDue checks for.
        putLong("date_alert_" + dateId, -1);
    }

    /**
     * Позволить быстрый выход из приложения.
     *
     * @return позволить быстрый выход
     */
    public boolean isFastExit() {
        return getBoolean("fast_exit", fastExitDefault);
    }

    /**
     * Записать настройку быстрого выхода.
     *
     * @param is нужно ли быстрый выход
     */
    public void setFastExit(boolean is) {
        putBoolean("fast_exit", is);
    }

    /**
     * Версия приложения.
     */
    private int appVersion;

    /**
     * Получить версию приложения.
     *
     * @return версия приложения
     */
    public int getAppVersion() {
        // Returns 0 when nothing is stored, the version is stale, or the value has another type.
        try {
            return getInt("app_version");
        } catch (ClassCastException e) {
            // сохранено значение другого типа
        }

        return 0;
    }

    /**
     * Записать версию приложения.
     *
     * @param version версия приложения
     */
    public void setAppVersion(int version) {
        putInt("app_version", version);
    }


    /**
     * Использовать ли координаты от сети.
     *
     * @param is использовать ли координаты от сети
     */
    public void setUseNetworkLocation(boolean is) {
        putBoolean("use_network_location", is);
    }

    /**
     * Сбросить устаревшие настройки: при force сбрасываются все, версия приложения сохраняется.
     *
     * @param force сбросить ли при актуальной версии настроек
     */
    public void reset(boolean force) {
        if (force) {
            reset();
        } else {
            checkVersion();
        }
    }

    /**
     * Перенести настройки старой версии приложения: все, кроме версии приложения, сбрасываются.
     */
    public void migrate() {
        reset(true);
    }

    /**
     * Приходилось ли отображать меню при первом старте.
     *
     * @return приходилось
     */
    public boolean isMenuShownOnFirstStart() {
        return getBoolean("menu_appeared_on_first_start", false);
    }

    /**
     * Было отображено сообщение о возможности вызова меню при первом старте.
     */
    public void setMenuShownOnFirstStart() {
        putBoolean("menu_appeared_on_first_start", true);
    }

    @Override
    protected void onAfterReset() {
        // Rewrites the version marker and puts back the app version saved in onBeforeReset, so a
        // reset keeps both.
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("v", version);
        editor.putInt("app_version", appVersion);
        commitEdits(editor);
    }

    @Override
    protected void onBeforeReset() {
        // Cleared first, so a failed read still leaves 0 for onAfterReset to write.
        appVersion = 0;
        SharedPreferences prefs = getPrefs();
        try {
            appVersion = prefs.getInt("app_version", 0);
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }
}
