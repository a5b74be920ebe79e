/*
 * Saves a query on the server through api.saveQuery, then marks the returned id as updated in the
 * tracker. The QueryHeader from the save is returned.
 */
package ru.weltelor.android.realty.app.queries;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.ApiCallable;
import ru.weltelor.android.realty.model.objects.QueryHeader;

/**
 * Коллбэк сохранения запроса.
 */
public final class SaveQueryRequest implements ApiCallable {

    final DataRepository owner;
    final RubricParams rubricParams;
    final Params params;
    final String name;

    public SaveQueryRequest(DataRepository owner, RubricParams rubricParams, Params params, String name) {
        this.owner = owner;
        this.rubricParams = rubricParams;
        this.params = params;
        this.name = name;
    }

    @Override
    public Object getCacheKey() {
        // A constant key shared by every save task.
        return "Realty_Query_Save";
    }

    @Override
    public Object call() throws Exception {
        QueryHeader header = owner.api.saveQuery(rubricParams, params, name);

        // Runs only after the save returns, so a failed save leaves the tracker untouched.
        owner.tracker.markUpdated(header.queryId);

        return header;
    }
}
