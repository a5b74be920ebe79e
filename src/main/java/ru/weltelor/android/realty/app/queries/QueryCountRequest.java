/*
 * Returns the new-advert count for one saved query. The server is asked only when the tracker
 * reports an update is due, and the fresh count is then stored. Otherwise the count stored earlier
 * is returned with no network call.
 */
package ru.weltelor.android.realty.app.queries;

import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseCountNew;
import ru.weltelor.android.realty.app.ApiCallable;
import ru.weltelor.android.utils.library.Clock;

/**
 * Подсчет количества для запроса.
 */
public final class QueryCountRequest implements ApiCallable{

    final DataRepository owner;
    final long queryId;

    public QueryCountRequest(DataRepository owner, long id) {
        this.owner = owner;
        queryId = id;
    }

    @Override
    public Object getCacheKey() {
        return "Realty_Query_Count";
    }

    @Override
    public Object call() throws Exception {
        Long cnt;
        if (owner.tracker.isUpdateDue(queryId)) {
            BaseParams baseParams = BaseParams.createDefault();
            // The tracker's last date is sent as "LastDate" together with the query id.
            long lastNormDate = owner.tracker.getLastDate(queryId);

            Params p = baseParams.toParams();
            p.addLong("query", queryId);
            p.addLong("LastDate", lastNormDate);
            RealtyRequest request = new RealtyRequest("3", "QueryCountNew",
                    p, ResponseCountNew.class, "Realty_Query_Count");
            long newCount = owner.api.getClient().execute(request, ResponseCountNew.class).newCount;

            // The fresh count is recorded with the current time in Unix seconds; the else branch
            // reads it back on later calls.
            owner.tracker.saveUpdate(queryId, newCount, Clock.toUnixSeconds(Clock.now()));
            cnt = newCount;
        } else {
            // The stored count is boxed into Long like the fresh one.
            cnt = owner.tracker.getNewCount(queryId);
        }

        // A Long result fits newCountRequest's result type.
        return cnt;
    }
}
