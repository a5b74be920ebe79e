/*
 * Fetches full details of one advertisement: call() turns the rubric parameters into request
 * params, adds the ad id as "advid", runs the "Details" method through the repository's
 * LocationApi client and returns the parsed details object.
 */
package ru.weltelor.android.realty.app.search;

import ru.weltelor.android.realty.api.LocationApi;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseDetails;
import ru.weltelor.android.realty.app.ApiCallable;

public final class DetailsCallable implements ApiCallable {
    /**
     * Only its api field is used, and it is read at call time rather than at construction.
     */
    final SearchRepository repository;
    final RubricParams rubricParams;
    final long advId;

    @Override
    public final Object getCacheKey() {
        // Same key string that SearchRepository.loadSnapshots reports; it is also passed to the
        // request below.
        return "Realty_Search_Uri";
    }

    @Override
    public final Object call() throws Exception {
        LocationApi api = repository.api;
        Params newParams = rubricParams.toParams();
        newParams.addLong("advid", advId);
        String cacheKey = "Realty_Search_Uri";
        RealtyRequest request = new RealtyRequest("3", "Details", newParams, ResponseDetails.class, cacheKey);
        ResponseDetails raw = api.getClient().execute(request, ResponseDetails.class);
        return raw.details;
    }

    public DetailsCallable(final SearchRepository repo, final RubricParams params, final long advId) {
        this.repository = repo;
        this.rubricParams = params;
        this.advId = advId;
    }
}
