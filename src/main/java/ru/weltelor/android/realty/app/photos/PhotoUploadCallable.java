/*
 * Uploads one photo file to the server. The uuid goes into URI params, and the body params come
 * from BaseParams. A MIME type is picked from the file's extension, and a FileUploadRequest
 * reports progress to the given listener. Only the PhotoLink from the response is returned.
 */
package ru.weltelor.android.realty.app.photos;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.request.FileUploadRequest;
import ru.weltelor.android.realty.api.response.ResponsePhotoUpload;
import ru.weltelor.android.realty.app.ApiCallable;
import ru.weltelor.android.utils.library.api.request.RequestListener;

/**
 * Коллбэк загрузки фотографии на сервер.
 */
public final class PhotoUploadCallable implements ApiCallable {

    final AppServices owner;
    final String photoUuid;
    final BaseParams baseParams;
    final File photoFile;
    final RequestListener resultCallback;

    public PhotoUploadCallable(AppServices owner, BaseParams baseParams,
                               String photoUuid, File photoFile, RequestListener resultCallback) {
        this.owner = owner;
        this.baseParams = baseParams;
        this.photoUuid = photoUuid;
        this.photoFile = photoFile;
        this.resultCallback = resultCallback;
    }

    @Override
    public Object getCacheKey() {
        return "Realty_Photo_Upload";
    }

    @Override
    public Object call() throws Exception {
        // The uuid travels in a separate Params object, passed to FileUploadRequest after the body
        // params.
        Params requestUriParams = new Params();
        requestUriParams.addString("uuid", photoUuid);
        Params params = baseParams.toParams();
        // The file is turned into a file URI string because getFileExtensionFromUrl parses URL
        // text.
        String fileUri = Uri.fromFile(photoFile).toString();
        // The extension is lowercased before the lookup, e.g. "a.JPG" gives "JPG", then "jpg",
        // which getMimeTypeFromExtension maps to "image/jpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri).toLowerCase();
        String mimeType = null;
        // The lookup is skipped when no extension was found, leaving mimeType null so the fallback
        // below applies.
        if (!TextUtils.isEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (TextUtils.isEmpty(mimeType)) {
            // мы не уверены в расширении файла, отправим как бинарные данные
            mimeType = "application/octet-stream";
        }

        FileUploadRequest req = new FileUploadRequest("3",
                "Photos_Upload", params, requestUriParams, photoFile,
                mimeType, ResponsePhotoUpload.class, "Realty_Photo_Upload");

        // Progress and result events go to resultCallback while the call blocks for the parsed
        // response.
        ResponsePhotoUpload res = owner.api.getClient().executeWithListener(req, ResponsePhotoUpload.class, resultCallback);

        // Only the photo link is returned, which matches the PhotoLink result type of the photoUploader
        // manager.
        return res.photo;
    }
}
