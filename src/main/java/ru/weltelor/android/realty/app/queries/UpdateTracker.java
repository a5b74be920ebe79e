package ru.weltelor.android.realty.app.queries;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.storage.VersionedPrefs;

/**
 * Класс, предоставляющий операции учета обновлений подписок.
 */
public final class UpdateTracker extends VersionedPrefs {
    /**
     * Получить сохраненное количество новых объявлений.
     *
     * @param subscriptionId ID подписки, для которой нужно получить количество.
     * @return Количество новых объявлений или 0, если данных нет.
     */
    public final long getNewCount(final long subscriptionId) {
        // A version mismatch means the stored data is treated as absent, so 0 is returned without
        // reading any key.
        if (!this.checkVersion()) {
            return 0;
        }
        // Keys are built by appending the ID to a fixed prefix, e.g. subscription 15 is stored
        // under "countNew15".
        return getPrefs().getLong("countNew" + subscriptionId, 0);
    }

    /**
     * Сохранить информацию об обновлении.
     *
     * @param subscriptionId ID подписки, для которой нужно сохранить
     *            информацию.
     * @param countOfNew Количество новых объявлений.
     * @param dateOfUpdate Дата обновления.
     */
    public final void saveUpdate(final long subscriptionId, final long countOfNew, final long dateOfUpdate) {
        // On a version mismatch the current version is written in the same edit as the data, so
        // the next checkVersion() passes.
        boolean justReset = !checkVersion();

        Editor editor = getPrefs().edit();
        if (justReset) {
            editor.putInt("v", version);
        }
        editor.putLong("dateUpdate" + subscriptionId, dateOfUpdate);
        editor.putLong("countNew" + subscriptionId, countOfNew);

        commitEdits(editor);
    }

    /**
     * Проинициализировать текущей датой даты подписок, для которых они еще
     * не сохранены.
     *
     * @param ids Полный список существующих ID подписок.
     */
    public final void initDates(final Collection<Long> ids) {
        boolean justReset = !checkVersion();
        SharedPreferences prefs = getPrefs();
        Editor editor = getPrefs().edit();
        if (justReset) {
            editor.putInt("v", version);
        }
        // Only IDs without a "dateUpdate" entry are touched. Existing subscriptions keep their
        // dates and counts, and a duplicate ID in the collection writes the same values twice.
        for (Long id : ids) {
            if (!prefs.contains("dateUpdate" + id)) {
                // The time is read per ID, so IDs in one call can differ by a second if the loop
                // crosses a second boundary.
                long unixSeconds = Clock.toUnixSeconds(Clock.now());
                editor.putLong("lastDate" + id, unixSeconds);
                editor.putLong("dateUpdate" + id, unixSeconds);
                editor.putLong("countNew" + id, 0);
            }
        }
        commitEdits(editor);
    }

    /**
     * Проверить, прошло ли с последнего обновления не менее пяти минут.
     *
     * @param subscriptionId ID подписки, для которой нужно выяснить время
     *            обновления.
     * @return true, если обновление нужно выполнить.
     */
    public final boolean isUpdateDue(final long subscriptionId) {
        // On a version mismatch no update is reported as due, unlike a missing key, which reads as
        // 0 and is always due.
        if (!checkVersion()) {
            return false;
        }
        long lastDate = getPrefs().getLong("dateUpdate" + subscriptionId, 0);
        /*
         * Метку вполне можно считать с точностью до пяти минут.
         */
        return Math.abs(lastDate - Clock.toUnixSeconds(Clock.now())) >= 5 * 60;
    }

    /**
     * Отметить, что мы обновились.
     *
     * @param subscriptionId ID подписки, к которой применяется отметка.
     */
    public final void markUpdated(final long subscriptionId) {
        boolean justReset = !checkVersion();

        Editor editor = getPrefs().edit();
        if (justReset) {
            editor.putInt("v", version);
        }
        // All three keys get one timestamp, so lastDate and dateUpdate stay equal after marking.
        long now = Clock.toUnixSeconds(Clock.now());
        editor.putLong("lastDate" + subscriptionId, now);
        editor.putLong("dateUpdate" + subscriptionId, now);
        editor.putLong("countNew" + subscriptionId, 0);

        commitEdits(editor);
    }

    /**
     * Получить дату, когда подписка в последний раз была посещена. Если даты
     * еще нет, сохраняется текущая.
     *
     * @param subscriptionId ID подписки, для которой получаем дату.
     * @return Дата последнего посещения.
     */
    public final long getLastDate(final long subscriptionId) {
        // A version mismatch returns 0 here rather than the current time.
        if (!checkVersion()) {
            return 0;
        }
        SharedPreferences prefs = getPrefs();

        // The first call for a subscription stores "now", so later calls return the first visit
        // time instead of moving forward.
        if (!prefs.contains("lastDate" + subscriptionId)) {
            boolean justReset = !checkVersion();
            Editor editor = getPrefs().edit();
            if (justReset) {
                editor.putInt("v", version);
            }
            editor.putLong("lastDate" + subscriptionId, Clock.toUnixSeconds(Clock.now()));
            commitEdits(editor);
        }

        // The default matters only if the commit above did not reach prefs. Otherwise the
        // just-stored value is returned.
        return prefs.getLong("lastDate" + subscriptionId, Clock.toUnixSeconds(Clock.now()));
    }

    /**
     * Удалить из хранилища все записи о подписке.
     *
     * @param subscriptionId ID подписки, для которой нужно сбросить данные.
     */
    public final void clearDates(final long subscriptionId) {
        // With a version mismatch there is nothing valid to remove, so no edit is made.
        if (!checkVersion()) {
            return;
        }
        Editor editor = getPrefs().edit();
        editor.remove("countNew" + subscriptionId);
        editor.remove("dateUpdate" + subscriptionId);
        editor.remove("lastDate" + subscriptionId);
        commitEdits(editor);
    }

    /**
     * The migration copies every stored value that parses as a non-negative long across the reset.
     * Values that do not parse become -1 and are dropped.
     */
    private final class UpdateTrackerMigrator extends UpgradeHook {
        Map<String, Long> values;

        public UpdateTrackerMigrator(final int version) {
            super(version);
        }

        @Override
        public final void onBeforeReset(final SharedPreferences oldSettings) {
            // Only stores older than version 2 are migrated. Newer versions are reset without
            // keeping values.
            if (version < 2) {
                Map<String, ?> map = getPrefs().getAll();
                // "v" is excluded so the old version number is not written back after the reset.
                map.remove("v");
                values = new HashMap<String, Long>();
                for (Entry<String, ?> entry : map.entrySet()) {
                    Long valLong;
                    try {
                        valLong = Long.parseLong(entry.getValue().toString());
                    } catch (NumberFormatException e) {
                        valLong = (long) -1;
                    }
                    if (valLong >= 0) {
                        values.put(entry.getKey(), valLong);
                    }
                }
            }
        }

        @Override
        public final void onAfterReset(final SharedPreferences oldSettings) {
            if (version < 2) {
                // values stays null when onBeforeReset skipped migration, so the null check is
                // needed here.
                if (values != null && values.size() != 0) {
                    Editor editor = getPrefs().edit();
                    for (Entry<String, Long> entry : values.entrySet()) {
                        editor.putLong(entry.getKey(), entry.getValue());
                    }

                    commitEdits(editor);
                }
            }
        }
    }

    @Override
    protected final UpgradeHook createUpgradeHook(final int version) {
        return new UpdateTrackerMigrator(version);
    }

    @Override
    protected final void onBeforeReset() {

    }

    @Override
    protected final void onAfterReset() {

    }

    /**
     * Version 2 of this store. The version key is written at construction, so later checkVersion()
     * calls see the current version.
     */
    public UpdateTracker(final Context context, final String storeName) {
        super(context, storeName, 2, true);

        Editor editor = getPrefs().edit();
        editor.putInt("v", version);
        commitEdits(editor);
    }
}
