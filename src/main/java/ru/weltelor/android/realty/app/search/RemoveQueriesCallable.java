/*
 * Deletes search history entries from the app-wide SearchHistoryStore; the indexes count from the
 * newest entry, as getQueries() orders them, and call() returns null since there is no result to
 * report.
 */
package ru.weltelor.android.realty.app.search;

import java.util.List;

import org.json.JSONException;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.BaseCallable;

public final class RemoveQueriesCallable extends BaseCallable {
    final SearchRepository repository;
    final List indexes;

    @Override
    public final Object call() throws JSONException {
        SearchHistoryStore storage = App.getSearchHistoryStore();
        storage.removeQueries(indexes);
        return null;
    }

    public RemoveQueriesCallable(final SearchRepository repo, final List indexes) {
        this.repository = repo;
        this.indexes = indexes;
    }
}
