package ru.weltelor.android.realty.app.photos;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponsePhotosPrepare;
import ru.weltelor.android.realty.app.ApiCallable;

/**
 * Коллбэк загрузки данных о фото у объявления.
 */
public final class PhotoPrepareCallable implements ApiCallable {

    final AppServices owner;
    final RubricParams rubricParams;
    final long advertId;

    public PhotoPrepareCallable(AppServices owner, RubricParams rubricParams, long advertId) {
        this.owner = owner;
        this.rubricParams = rubricParams;
        this.advertId = advertId;
    }

    @Override
    public Object getCacheKey() {
        return "Realty_Photo_Prepare";
    }

    @Override
    public Object call() throws Exception {
        // The advert id is added under "AdvID" on top of the rubric params.
        Params p = rubricParams.toParams();
        p.addLong("AdvID", advertId);

        RealtyRequest request = new RealtyRequest("3", "Photos_PrepareEdit", p, ResponsePhotosPrepare.class,
                "Realty_Photo_Prepare");

        // Only the photos part of the response is returned, which matches the PhotoGroup result
        // type of the photoLoader manager.
        return owner.api.getClient().execute(request, ResponsePhotosPrepare.class).photos;
    }
}
