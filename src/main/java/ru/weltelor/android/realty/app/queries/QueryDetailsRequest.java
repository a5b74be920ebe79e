/*
 * Loads one saved query's details from the server. It sends rubric params plus "queryid" as a
 * "QueryDetails" request and returns only the response's queryDetails field.
 */
package ru.weltelor.android.realty.app.queries;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseQueryDetails;
import ru.weltelor.android.realty.app.ApiCallable;

/**
 * Коллбэк запроса с сервера.
 */
public final class QueryDetailsRequest implements ApiCallable {

    final DataRepository owner;
    final RubricParams rubricParams;
    final long queryId;

    public QueryDetailsRequest(DataRepository owner, RubricParams rubricParams, long queryId) {
        this.owner = owner;
        this.rubricParams = rubricParams;
        this.queryId = queryId;
    }

    @Override
    public Object getCacheKey() {
        // A constant key shared by all instances, whatever query id they hold.
        return "Realty_Query_Details";
    }

    @Override
    public Object call() throws Exception {
        Params p = rubricParams.toParams();
        p.addLong("queryid", queryId);
        RealtyRequest request = new RealtyRequest("3", "QueryDetails", p,
                ResponseQueryDetails.class, "Realty_Query_Details");
        // Exceptions from execute propagate, and a null queryDetails is returned as null.
        return owner.api.getClient().execute(request, ResponseQueryDetails.class).queryDetails;
    }
}
