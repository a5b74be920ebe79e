/*
 * Saves and deletes stored search queries. saveQuery starts from the rubric parameters, merges in
 * the query's own parameters and a name, sends "My_Queries_Save" and returns the saved
 * QueryHeader. deleteQueries sends a "QueryIDs" list under "My_Queries_Delete" and returns the
 * response's deleted flag.
 */
package ru.weltelor.android.realty.api;

import java.util.List;

import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseQueryDelete;
import ru.weltelor.android.realty.api.response.ResponseQuerySave;
import ru.weltelor.android.realty.model.objects.QueryHeader;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;

public final class QueriesApi extends BaseApi {
    public QueriesApi(ApiClient client) {
        super(client);
    }

    public final QueryHeader saveQuery(RubricParams rubricParams, Params queryParams, String name) throws Exception {
        Params params = rubricParams.toParams();
        // Query-specific params are merged after the rubric params, and "name" is added last.
        params.addAll(queryParams);
        params.addString("name", name);
        RealtyRequest request = new RealtyRequest("3", "My_Queries_Save", params, ResponseQuerySave.class, "Realty_Query_Save");
        return this.getClient().execute(request, ResponseQuerySave.class).savedQuery;
    }

    public final boolean deleteQueries(BaseParams baseParams, List<Long> queryIds) throws Exception {
        // This takes BaseParams rather than RubricParams. The result is the response's boolean
        // deleted field.
        Params params = baseParams.toParams();
        params.addList("QueryIDs", queryIds);
        RealtyRequest request = new RealtyRequest("3", "My_Queries_Delete", params, ResponseQueryDelete.class, "Realty_Query_Delete");
        return this.getClient().execute(request, ResponseQueryDelete.class).deleted;
    }
}
