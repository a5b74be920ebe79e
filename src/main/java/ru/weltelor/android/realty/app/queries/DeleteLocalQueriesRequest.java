/*
 * Removes the given queries from the guest's local history in one call and returns null. The raw
 * list is handed to SearchHistoryStore.removeQueries as is, and JSONException from the store
 * propagates.
 */
package ru.weltelor.android.realty.app.queries;

import java.util.List;

import org.json.JSONException;

import ru.weltelor.android.realty.app.BaseCallable;

/**
 * Удаление запросов гостя.
 */
public final class DeleteLocalQueriesRequest extends BaseCallable {

    final DataRepository owner;
    final List queries;

    public DeleteLocalQueriesRequest(DataRepository owner, List queries) {
        this.owner = owner;
        this.queries = queries;
    }

    @Override
    public Object call() throws JSONException {
        owner.history.removeQueries(queries);

        return null;
    }
}
