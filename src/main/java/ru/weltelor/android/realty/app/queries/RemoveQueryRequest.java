/*
 * Marks one query id as updated in the tracker and returns null, with no server call.
 */
package ru.weltelor.android.realty.app.queries;

import ru.weltelor.android.realty.app.BaseCallable;

/**
 * Отметка запроса в трекере обновлений.
 */
public final class RemoveQueryRequest extends BaseCallable {

    final DataRepository owner;
    final long queryId;

    public RemoveQueryRequest(DataRepository owner, long id) {
        this.owner = owner;
        queryId = id;
    }

    @Override
    public Object call() {
        owner.tracker.markUpdated(queryId);

        return null;
    }
}
