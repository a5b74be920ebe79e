/*
 * Collects the query ids of the given SavedQuery items and passes them as one list to
 * tracker.initDates, then returns null. No network call is made.
 */
package ru.weltelor.android.realty.app.queries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.weltelor.android.realty.app.BaseCallable;
import ru.weltelor.android.realty.model.objects.SavedQuery;

/**
 * Коллбэк установки данных по запросам.
 */
public final class SaveQueriesRequest extends BaseCallable {


    final DataRepository owner;
    final Collection queries;

    public SaveQueriesRequest(DataRepository owner, Collection queries) {
        this.owner = owner;
        this.queries = queries;
    }

    @Override
    public Object call() {
        List<Long> ids = new ArrayList<Long>();
        for (Object obj : queries) {
            // Each element must be a SavedQuery, or the cast throws.
            SavedQuery query = (SavedQuery) obj;
            ids.add(query.getQueryId());
        }
        // Called once with the whole list, even when the collection is empty.
        owner.tracker.initDates(ids);

        return null;
    }
}
