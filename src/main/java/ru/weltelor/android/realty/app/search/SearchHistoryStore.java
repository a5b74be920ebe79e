/*
 * Keeps a bounded, duplicate-free history of search queries in versioned SharedPreferences.
 * Entries are stored oldest first as JSON strings under "value0" to "value{n-1}", with n under
 * "queriesCount", and each operation reads them into QueryEntry objects, edits the list and writes
 * it back through one Editor. getQueries() reverses that order for callers, and removeQueries()
 * takes indexes in the reversed order. On a version change the HistoryStorage hook copies old
 * entries across the reset.
 */
package ru.weltelor.android.realty.app.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.model.objects.TitledQuery;
import ru.weltelor.android.utils.library.storage.JsonSerializable;
import ru.weltelor.android.utils.library.storage.VersionedPrefs;

/**
 * Класс, управляющий списком запросов с возможностью хранения заданного
 * количества последних запросов с предотвращением появления дубликатов.
 */
public final class SearchHistoryStore extends VersionedPrefs {
    /**
     * Most entries addQuery keeps; once the list holds this many, the oldest entry is dropped
     * before a new one is appended.
     */
    private int maxSize;

    private final class QueryEntry implements JsonSerializable {
        String name;
        RubricParams rubricParams;
        Params filter;
        ParamsDesc desc;

        /**
         * Преобразование сохраненной информации о запросе из JSON в данный
         * класс.
         *
         * @param object Сохраненный запрос.
         * @throws JSONException
         */
        public QueryEntry(final JSONObject object) throws JSONException {
            // optString returns an empty string for a missing key, so a stored object without name
            // or rubric fields still builds an entry.
            this.name = object.optString("name");

            this.rubricParams = RubricParams.create(object.optString("deal"), object.optString("rubric"),
                    object.optString("subrubric"));

            this.filter = new Params(object.optJSONObject("filter"));

            this.desc = new ParamsDesc(object.optJSONObject("desc"));
        }

        @Override
        public final JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("deal", rubricParams.deal);
            object.put("rubric", rubricParams.rubric);
            object.put("subrubric", rubricParams.subrubric);
            object.put("filter", filter.toJson());
            object.put("desc", desc.toJson());
            return object;
        }

        @Override
        public final boolean equals(final Object o) {
            if (o == this) {
                // Ссылки совпадают
                return true;
            }
            if (o == null) {
                return false;
            }
            if (o.getClass() != getClass()) {
                return false;
            }
            QueryEntry e = (QueryEntry) o;
            if (!e.name.equals(name)) {
                return false;
            }
            if (!e.rubricParams.equals(rubricParams)) {
                return false;
            }
            if (!e.filter.equals(filter)) {
                return false;
            }
            return true;
        }

        public QueryEntry(final String name, final RubricParams rubricParams, final Params filter,
                final ParamsDesc desc) {
            this.name = name;
            this.rubricParams = rubricParams;
            this.filter = filter;
            this.desc = desc;
        }
    }

    /**
     * Проверить, есть ли в коллекции идентичный запрос, и вернуть его номер в
     * коллекции.
     *
     * @param queries Коллекция с запросами.
     * @param newQueryEntry Искомый запрос.
     * @return Полученный номер элемента или -1, если запроса нет.
     */
    private static int indexOfQuery(final List<QueryEntry> queries, final QueryEntry newQueryEntry) {
        // Linear scan that returns the first match; addQuery only appends an entry for which this
        // returns -1.
        for (int i = 0; i < queries.size(); i++) {
            if (queries.get(i).equals(newQueryEntry)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Записать коллекцию запросов в виде JSON-строк.
     *
     * @param editor Редактор настроек.
     * @param collection Коллекция с запросами.
     * @throws JSONException
     */
    private static void writeQueries(final Editor editor,
                    final List<QueryEntry> collection) throws JSONException {
        // Writes only keys value0 to value{size-1}; it neither sets queriesCount nor removes
        // higher keys, so a caller whose list shrank must set the count itself.
        for (int i = 0; i < collection.size(); i++) {
            editor.putString("value" + i, collection.get(i).toJson().toString());
        }
    }

    /**
     * Получить список запросов.
     *
     * @return Список запросов.
     * @throws JSONException
     */
    private List<QueryEntry> readQueries() throws JSONException {
        // With an outdated version the stored keys are not read and an empty list is returned.
        if (!checkVersion()) {
            return new ArrayList<QueryEntry>();
        }
        SharedPreferences prefs = getPrefs();
        int size = prefs.getInt("queriesCount", 0);
        List<QueryEntry> entries = new ArrayList<QueryEntry>();
        for (int i = 0; i < size; i++) {
            // A missing key yields an empty string, which the JSONObject constructor rejects with
            // a JSONException, so one absent entry makes the whole read fail.
            entries.add(new QueryEntry(new JSONObject(prefs.getString("value" + i, ""))));
        }
        return entries;
    }

    /**
     * Добавить запрос в список хранения.
     *
     * @param name Имя запроса.
     * @param rubricParams Рубрика запроса.
     * @param filter Фильтр запроса.
     * @param desc Описание запроса в виде набора параметров.
     * @throws JSONException
     */
    public final void addQuery(final String name, final RubricParams rubricParams, final Params filter,
                    final ParamsDesc desc) throws JSONException {
        if (filter == null) {
            throw new IllegalArgumentException("Params can not be null");
        }
        if (rubricParams == null) {
            throw new IllegalArgumentException("Rubric can not be null");
        }
        boolean needCommit = !checkVersion();
        Editor editor = getPrefs().edit();
        if (needCommit) {
            editor.putInt("v", version);
        }
        List<QueryEntry> collection = readQueries();
        QueryEntry newQueryEntry = new QueryEntry(name,
                rubricParams,
                filter,
                desc);
        int index = indexOfQuery(collection, newQueryEntry);
        // Nothing is written, not even the version, when the new query already is the newest
        // entry. The size check matters for an empty list: there index is -1 and size-1 is also
        // -1, which would otherwise skip the first insert.
        if (!(collection.size() > 0 && index == collection.size() - 1)) {
            // Такого запроса еще нет
            if (index == -1) {
                // Example with maxSize 3: [A, B, C] plus D becomes [B, C, D]; the count stays 3,
                // so only the values are rewritten.
                if (collection.size() == maxSize) {
                    // Если достигнут лимит, удаляем первый запрос
                    collection.remove(0);
                    collection.add(newQueryEntry);
                    writeQueries(editor, collection);
                } else {
                    // Below the limit only the new last value and the count change; earlier values
                    // stay untouched.
                    collection.add(newQueryEntry);
                    editor.putInt("queriesCount", collection.size());
                    int last = collection.size() - 1;
                    editor.putString("value" + last, collection.get(last).toJson().toString());
                }
            } else {
                // Если запрос уже был произведен, помещаем его в конец
                collection.add(collection.remove(index));
                // A repeat moves to the end: [A, B, C] plus B becomes [A, C, B]; the size is
                // unchanged, so the whole list is rewritten under the same count.
                writeQueries(editor, collection);
            }
            commitEdits(editor);
        }
    }
    /**
     * Исключить из записи список запросов.
     *
     * @param indexes Номера запросов в порядке, в котором их возвращает
     *            getQueries().
     * @throws JSONException
     */
    public final void removeQueries(final List<Integer> indexes) throws JSONException {
        boolean needCommit = !checkVersion();
        Editor editor = getPrefs().edit();
        if (needCommit) {
            editor.putInt("v", version);
        }
        List<QueryEntry> collection = readQueries();
        List<QueryEntry> newCollection = new ArrayList<QueryEntry>();
        for (int i = 0; i < collection.size(); i++) {
            // Indexes count from the newest entry, so storage position i maps to size-i-1; with 4
            // entries, index 0 removes position 3.
            if (!indexes.contains(collection.size() - i - 1)) {
                newCollection.add(collection.get(i));
            }
        }
        // The count is set explicitly because writeQueries leaves keys above the new size in
        // place; readQueries and the upgrade hook stop at the count, so those leftovers are not
        // read back.
        editor.putInt("queriesCount", newCollection.size());
        writeQueries(editor, newCollection);
        commitEdits(editor);
    }

    /**
     * Получить размер списка запросов.
     *
     * @return Размер списка запросов.
     */
    public final int getQueriesCount() {
        if (!checkVersion()) {
            return 0;
        }
        return getPrefs().getInt("queriesCount", 0);
    }

    /**
     * Получить список последних запросов, начиная с самого нового.
     *
     * @return Список последних запросов.
     * @throws JSONException
     */
    public final List<TitledQuery> getQueries() throws JSONException {
        List<QueryEntry> list = readQueries();
        List<TitledQuery> result = new ArrayList<TitledQuery>();
        for (QueryEntry entry : list) {
            result.add(new TitledQuery(entry.rubricParams,
                entry.filter,
                entry.desc,
                entry.name));
        }
        // Storage is oldest first; reversing puts the newest query at index 0, the order
        // removeQueries expects.
        Collections.reverse(result);
        return result;
    }

    /**
     * Очистить историю поиска.
     */
    public final void clearAll() {
        // Clearing relies entirely on the inherited reset(); this class adds no cleanup of its
        // own, as its onBeforeReset and onAfterReset overrides are empty.
        reset();
    }

    /**
     * Upgrade hook that carries queries across a version reset: onBeforeReset collects them as raw
     * JSON, and onAfterReset writes them back with the current version.
     */
    private final class HistoryStorage extends UpgradeHook {
        private List<JSONObject> jsonQueries = new ArrayList<JSONObject>();

        /**
         * Удалить из запросов сведения о сортировке и убрать из их названий
         * упоминания о сортировке.
         */
        private void stripSortingInfo() {
            for (JSONObject object : jsonQueries) {
                try {
                    String name = object.optString("name");
                    int index = name.indexOf(", сортировка");
                    // index > 0 keeps the name intact when the phrase stands at its very start.
                    // Example: "Flats, сортировка по цене" becomes "Flats".
                    if (index > 0) {
                        object.put("name", name.substring(0, index));
                    }
                    JSONObject filter = object.optJSONObject("filter");
                    // Drops the order and dir filter keys; a JSONException from put skips the rest
                    // of that entry, which stays in the list as it is.
                    filter.remove("order");
                    filter.remove("dir");
                    object.put("filter", filter);
                } catch (JSONException e) {
                    continue;
                }
            }
        }

        public HistoryStorage(final int version) {
            super(version);
        }

        @Override
        public final void onBeforeReset(final SharedPreferences oldSettings) {
            int size = oldSettings.getInt("queriesCount", 0);
            for (int i = 0; i < size; i++) {
                try {
                    // An empty-object default means a missing key yields an empty entry, while
                    // unparsable text is skipped.
                    JSONObject object = new JSONObject(oldSettings.getString("value" + i, "{}"));
                    jsonQueries.add(object);
                } catch (JSONException e) {
                    // Не забираем значения с ошибками
                    continue;
                }
            }
            // Sorting details are stripped only when version is 2; entries from other versions are
            // copied unchanged.
            if (version == 2) {
                // Нужно разобрать запросы и удалить из них упоминания о
                // сортировке
                stripSortingInfo();
            }
        }

        @Override
        public final void onAfterReset(final SharedPreferences oldSettings) {
            Editor editor = oldSettings.edit();
            // Stamps the store's own version rather than the hook's, so the rewritten data carries
            // the current version under "v".
            editor.putInt("v", SearchHistoryStore.this.version);
            editor.putInt("queriesCount", jsonQueries.size());
            for (int i = 0; i < jsonQueries.size(); i++) {
                editor.putString("value" + i, jsonQueries.get(i).toString());
            }
            commitEdits(editor);
            // Emptied after writing so that a later reset does not write the same entries twice.
            jsonQueries.clear();
        }
    }

    public SearchHistoryStore(final Context context, final String prefName, final int maxSize) {
        // 3 is the storage version handed to the base class; HistoryStorage's onAfterReset writes
        // this value back under "v".
        super(context, prefName, 3, true);
        this.maxSize = maxSize;
    }

    @Override
    protected final UpgradeHook createUpgradeHook(final int version) {
        return new HistoryStorage(version);
    }

    @Override
    protected final void onBeforeReset() {

    }

    @Override
    protected final void onAfterReset() {

    }
}
