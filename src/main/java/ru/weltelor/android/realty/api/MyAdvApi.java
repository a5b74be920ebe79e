/*
 * Runs batch actions (hide, prolong, show, delete) on a set of ad ids. Each method converts the
 * rubric parameters to Params, adds the ids as the "AdvIDs" list, sends a RealtyRequest through
 * the shared client and returns one long field of the typed response. The methods share no state
 * and can be called in any order.
 */
package ru.weltelor.android.realty.api;

import java.util.List;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseAdvDelete;
import ru.weltelor.android.realty.api.response.ResponseHide;
import ru.weltelor.android.realty.api.response.ResponseProlong;
import ru.weltelor.android.realty.api.response.ResponseShow;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;

public final class MyAdvApi extends BaseApi {
    public MyAdvApi(ApiClient client) {
        super(client);
    }

    /**
     * The result is the response's hidden field. show and prolong return shown and prolonged in
     * the same way.
     */
    public final long hide(RubricParams rubricParams, List<Long> advIds) throws Exception {
        Params params = rubricParams.toParams();
        params.addList("AdvIDs", advIds);
        RealtyRequest request = new RealtyRequest("3", "My_Hide", params, ResponseHide.class, "Realty_My_Hide");
        return this.getClient().execute(request, ResponseHide.class).hidden;
    }

    public final long prolong(RubricParams rubricParams, List<Long> advIds, String period) throws Exception {
        Params params = rubricParams.toParams();
        params.addList("AdvIDs", advIds);
        // The period string is added after the id list and passed on unchanged.
        params.addString("Period", period);
        RealtyRequest request = new RealtyRequest("3", "My_Prolong", params, ResponseProlong.class, "Realty_My_Prolong");
        return this.getClient().execute(request, ResponseProlong.class).prolonged;
    }

    public final long show(RubricParams rubricParams, List<Long> advIds) throws Exception {
        Params params = rubricParams.toParams();
        params.addList("AdvIDs", advIds);
        RealtyRequest request = new RealtyRequest("3", "My_Show", params, ResponseShow.class, "Realty_My_Show");
        return this.getClient().execute(request, ResponseShow.class).shown;
    }

    public final long delete(RubricParams rubricParams, List<Long> advIds) throws Exception {
        Params params = rubricParams.toParams();
        params.addList("AdvIDs", advIds);
        RealtyRequest request = new RealtyRequest("3", "My_Delete", params, ResponseAdvDelete.class, "Realty_My_Delete");
        // The result is the response's deletedAdvId field, read as a long like the counts returned
        // by the other methods.
        return this.getClient().execute(request, ResponseAdvDelete.class).deletedAdvId;
    }
}
