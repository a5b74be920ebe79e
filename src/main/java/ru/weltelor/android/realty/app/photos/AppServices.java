/*
 * Builds and holds the three request managers for photo work: upload, delete, and loading an
 * advert's photo group. Each manager is paired with its own ResultHolder type and shares one
 * ListenerAdapter built over the SupportApi. The factory methods create upload and delete tasks
 * but do not run them. loadAdvert submits a PhotoPrepareCallable to photoLoader and returns that
 * manager's boolean answer. Every task keeps this object as its owner and reaches the network
 * through its api field, so api must be set before any task runs.
 */
package ru.weltelor.android.realty.app.photos;

import java.io.File;

import ru.weltelor.android.realty.api.SupportApi;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.ExclusiveRequester;
import ru.weltelor.android.realty.app.ListenerAdapter;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.RequestManager.ResultHolder;
import ru.weltelor.android.realty.model.objects.PhotoGroup;
import ru.weltelor.android.realty.model.objects.PhotoLink;
import ru.weltelor.android.utils.library.api.request.RequestListener;

/**
 * Реквест-менеджеры работы с фотками.
 */
public final class AppServices {

    /**
     * Its generics (String params, PhotoLink result) match photoUploader, which is built with an
     * instance of it.
     */
    public final class PhotoUploadEvent extends ResultHolder<String, PhotoLink> {
    }

    public final class PhotoDeleteEvent extends ResultHolder<Void, Void> {
    }

    public final class PhotoLoadEvent extends ResultHolder<Void, PhotoGroup> {
    }

    /**
     * These fields are public and not final, so reassigning one replaces that manager for every
     * caller.
     */
    public RequestManager<String, PhotoLink> photoUploader;
    public RequestManager<Void, Void> photoDeleter;
    public RequestManager<Void, PhotoGroup> photoLoader;

    SupportApi api;

    public AppServices(SupportApi api1) {
        api = api1;
        // One adapter instance is shared by all three managers.
        ListenerAdapter adapter = new ListenerAdapter(api1);
        // Class arguments come as the result class, then the params class, the reverse of the
        // generic order.
        photoUploader = new RequestManager<String, PhotoLink>(new PhotoUploadEvent(), PhotoLink.class, String.class);
        photoUploader.listener = adapter;
        photoDeleter = new RequestManager<Void, Void>(new PhotoDeleteEvent(), Void.class);
        photoDeleter.listener = adapter;
        // photoLoader is declared as a RequestManager but built as the ExclusiveRequester subtype.
        photoLoader = new ExclusiveRequester<Void, PhotoGroup>(new PhotoLoadEvent(), PhotoGroup.class, false);
        photoLoader.listener = adapter;
    }

    /**
     * The progress listener is passed on to executeWithListener during the upload.
     */
    public PhotoUploadCallable getPhotoUploadTask(BaseParams baseParams, String photoUuid, File photoFile,
                                                  RequestListener progress) {
        return new PhotoUploadCallable(this, baseParams, photoUuid, photoFile, progress);
    }

    public PhotoDeleteCallable getPhotoDeleteTask(BaseParams baseParams, String photoUuid, String photoKey) {
        return new PhotoDeleteCallable(this, baseParams, photoUuid, photoKey);
    }

    /**
     * Starts a photo session for an existing advert; the photos come to photoLoader observers.
     */
    public boolean loadAdvert(RubricParams rubricParams, long advertId) {
        return photoLoader.execute(new PhotoPrepareCallable(this, rubricParams, advertId));
    }
}
