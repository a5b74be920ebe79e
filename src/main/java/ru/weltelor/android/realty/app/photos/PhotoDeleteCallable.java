/*
 * Deletes one photo on the server. call() builds params from BaseParams plus the photo's uuid and
 * key, sends a "Photos_Delete" request through the owner's API client and discards the response.
 * The cache key is a fixed string, so every delete task shares one key whatever photo it targets.
 */
package ru.weltelor.android.realty.app.photos;

import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseBase;
import ru.weltelor.android.realty.app.ApiCallable;

/**
 * Коллбэк удаления фотографии.
 */
public final class PhotoDeleteCallable implements ApiCallable {

    final AppServices owner;
    final BaseParams baseParams;
    final String photoUuid;
    final String photoKey;

    public PhotoDeleteCallable(AppServices owner, BaseParams baseParams, String photoUuid, String photoKey) {
        this.owner = owner;
        this.baseParams = baseParams;
        this.photoUuid = photoUuid;
        this.photoKey = photoKey;
    }

    @Override
    public Object getCacheKey() {
        return "Realty_Photo_Delete";
    }

    @Override
    public Object call() throws Exception {
        Params p = baseParams.toParams();
        p.addString("uuid", photoUuid);
        p.addString("key", photoKey);

        // The same constant serves as both the cache key and the request's last argument.
        RealtyRequest request = new RealtyRequest("3", "Photos_Delete", p, ResponseBase.class, "Realty_Photo_Delete");
        // Any exception from execute propagates out of call().
        owner.api.getClient().execute(request, ResponseBase.class);

        // Returns null to match the Void result type of the photoDeleter manager.
        return null;
    }
}
