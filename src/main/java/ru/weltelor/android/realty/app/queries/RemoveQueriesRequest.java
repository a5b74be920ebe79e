/*
 * Deletes the given queries on the server through api.deleteQueries, using default BaseParams. It
 * then clears the tracker's dates for each id and returns the Boolean result from the API.
 */
package ru.weltelor.android.realty.app.queries;

import java.util.List;

import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.app.ApiCallable;

/**
 * Коллбэк удаления запросов.
 */
public final class RemoveQueriesRequest implements ApiCallable {

    final DataRepository owner;
    final List queries;

    public RemoveQueriesRequest(DataRepository owner, List queries) {
        this.owner = owner;
        this.queries = queries;
    }

    @Override
    public Object getCacheKey() {
        return "Realty_Query_Delete";
    }

    @Override
    public Object call() throws Exception {
        BaseParams params = BaseParams.createDefault();
        Boolean res = owner.api.deleteQueries(params, queries);

        // Runs only after deleteQueries returns, so if the delete throws, the tracker stays
        // untouched. Each element must be a Long id, or the cast fails.
        for (Object obj : queries) {
            long id = (Long) obj;
            owner.tracker.clearDates(id);
        }

        return res;
    }
}
