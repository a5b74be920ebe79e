/*
 * Fetches the saved query list with a "My_Queries" request built from default BaseParams, so the
 * task needs no input beyond its owner. The queries from the response are wrapped as a
 * SavedQueryList.
 */
package ru.weltelor.android.realty.app.queries;

import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseQueries;
import ru.weltelor.android.realty.app.ApiCallable;
import ru.weltelor.android.realty.model.objects.SavedQueryList;

/**
 * Коллбэк загрузки запросов.
 */
public final class LoadQueriesRequest implements ApiCallable {

    final DataRepository owner;

    public LoadQueriesRequest(DataRepository owner) {
        this.owner = owner;
    }

    @Override
    public Object getCacheKey() {
        // The key is a constant, so all instances share one cache entry.
        return "Realty_Query_Load";
    }

    @Override
    public Object call() throws Exception {
        BaseParams baseParams = BaseParams.createDefault();
        RealtyRequest request = new RealtyRequest("3", "My_Queries", baseParams.toParams(),
                ResponseQueries.class, "Realty_Query_Load");
        // Exceptions from execute propagate out of call().
        ResponseQueries res = owner.api.getClient().execute(request, ResponseQueries.class);

        // The queries from the response are wrapped in a holder that matches the
        // SavedQueryList result type of queriesLoader.
        return new SavedQueryList(res.queries);
    }
}
