/*
 * Reads the saved search history from the app-wide SearchHistoryStore on each call and wraps it,
 * newest first, in a TitledQueryList; a JSONException from a malformed stored entry propagates out
 * of call().
 */
package ru.weltelor.android.realty.app.search;

import org.json.JSONException;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.BaseCallable;
import ru.weltelor.android.realty.model.objects.TitledQueryList;

public final class HistoryCallable extends BaseCallable {

    final SearchRepository repository;

    @Override
    public final Object call() throws JSONException {
        SearchHistoryStore storage = App.getSearchHistoryStore();
        return new TitledQueryList(storage.getQueries());
    }

    public HistoryCallable(final SearchRepository repo) {
        this.repository = repo;
    }
}
