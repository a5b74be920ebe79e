package ru.weltelor.android.realty.app.photos;

import ru.weltelor.android.realty.api.SupportApi;
import ru.weltelor.android.realty.app.ExclusiveRequester;
import ru.weltelor.android.realty.app.ListenerAdapter;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.RequestManager.ResultHolder;
import ru.weltelor.android.realty.model.objects.PhotoGroup;
import ru.weltelor.android.realty.model.objects.PhotoLink;

/**
 * Реквест-менеджеры работы с фотками.
 */
public final class AppServices {

    /**
     * Each event type is a distinct holder subclass, so listeners can tell an upload result from a
     * delete or load result by its class.
     */
    public final class PhotoUploadEvent extends ResultHolder<String, PhotoLink> {
    }

    public final class PhotoDeleteEvent extends ResultHolder<Void, Void> {
    }

    public final class PhotoLoadEvent extends ResultHolder<Void, PhotoGroup> {
    }

    public RequestManager<String, PhotoLink> uploads;
    public RequestManager<Void, Void> deletes;
    public RequestManager<Void, PhotoGroup> loads;

    SupportApi api;

    public AppServices(SupportApi api1) {
        api = api1;
        ListenerAdapter adapter = new ListenerAdapter(api1);
        // Uploads are keyed by a String argument, unlike deletes and loads, which take no
        // argument.
        uploads = new RequestManager<String, PhotoLink>(new PhotoUploadEvent(), PhotoLink.class, String.class);
        uploads.listener = adapter;
        deletes = new RequestManager<Void, Void>(new PhotoDeleteEvent(), Void.class);
        deletes.listener = adapter;
        // Loads go through an ExclusiveRequester; the false flag is passed as shown and its
        // meaning lives in that class.
        loads = new ExclusiveRequester<Void, PhotoGroup>(new PhotoLoadEvent(), PhotoGroup.class, false);
        // All three managers share one ListenerAdapter built over the same api.
        loads.listener = adapter;
    }
}
