/*
 * Builds and runs a Favorites_Remark upload for one advert: the constructor captures the
 * repository, rubric, advert id and remark text, and call() sends them through the repository's
 * api client, returning the saved field of the response. Its cache key is the same string as the
 * request tag.
 */
package ru.weltelor.android.realty.app.favorites;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.request.FileUploadRequest;
import ru.weltelor.android.realty.api.response.ResponseSaveRemark;
import ru.weltelor.android.realty.app.ApiCallable;

public final class SaveRemarkCallable implements ApiCallable {

    final FavoritesRepository repository;
    final RubricParams rubric;
    final long advId;
    final String remark;

    public SaveRemarkCallable(FavoritesRepository repository, RubricParams rubric,
                              long advId, String remark) {
        this.repository = repository;
        this.rubric = rubric;
        this.advId = advId;
        this.remark = remark;
    }

    @Override public Object getCacheKey() {
        return "Realty_Favs_Remark";
    }

    @Override public Object call() throws Exception {
        // Credentials go into a separate Params from the remark fields, since FileUploadRequest
        // takes them as two parameter sets; the rubric's regId and token form the auth part.
        Params authParams = new Params();
        authParams.addString("regid", rubric.regId);
        authParams.addString("token", rubric.token);
        Params remarkParams = new Params();
        remarkParams.addLong("AdvID", advId);
        remarkParams.addString("deal", rubric.deal);
        remarkParams.addString("rubric", rubric.rubric);
        remarkParams.addString("subrubric", rubric.subrubric);
        remarkParams.addString("Remark", remark);
        return repository.api.getClient().execute(
                new FileUploadRequest(
                        "3", "Favorites_Remark",
                        authParams,
                        remarkParams,
                        ResponseSaveRemark.class, "Realty_Favs_Remark"),
                ResponseSaveRemark.class).saved;
    }

}
