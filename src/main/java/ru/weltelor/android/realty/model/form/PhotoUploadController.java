/*
 * Queues photo uploads and deletions for one ad and runs them one at a time through the app's
 * shared uploader, deleter and loader services, observing their result holders. markForUpload and
 * markForDelete only start a request when their queue was empty. update then takes each result,
 * removes the finished item, tells the listeners, starts the next queued item and calls
 * completionListener once the queue drains. Picked URIs and captured photos that arrive before a
 * callback is set wait in pendingUris until flushPendingUris. Because the constructor registers on
 * shared holders, release is needed to cancel requests and unregister.
 */
package ru.weltelor.android.realty.model.form;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.R;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.photos.AppServices;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.model.objects.PhotoGroup;
import ru.weltelor.android.realty.model.objects.PhotoLink;
import ru.weltelor.android.utils.library.api.request.RequestListener;
import ru.weltelor.android.utils.library.filepick.FilePicker;
import ru.weltelor.android.utils.library.filepick.PathListener;
import ru.weltelor.android.utils.library.filepick.UriListener;
import ru.weltelor.android.utils.library.storage.StatusResult;

public final class PhotoUploadController implements Observer, UriListener {

    /**
     * Keyed by path; insertion order is the delete order, and the first entry is the one whose
     * request is in flight.
     */
    protected Map<String, PhotoLink> deletingItems;

    public interface PhotoUploadListener {
        void onProgress(String id, int percent);
        void onUploadFailed(String id);

        void onUploaded(String id, PhotoLink photoLink);
    }

    public interface PhotoDeleteListener {
        void onDeleted(String id);
        void onDeleteFailed(String id);
    }

    public interface CompletionListener {
        void onDone();
    }

    public interface ItemsListener{
        void onItemsChanged(String id, Map<String, PhotoLink> photos);
    }

    /**
     * Set to true when a load result arrives with error code 0.
     */
    public boolean loaded = true;

    public int maxPhotos = 9;
    /**
     * Upload queue of file paths; the head is the file being uploaded, and it is removed by value
     * when its result comes back.
     */
    public ArrayList<String> uploadingItems;
    public PathListener callback;
    public PhotoUploadListener listener;
    public PhotoDeleteListener deleteListener;
    public FilePicker uploader;
    private Activity activity;
    /**
     * URIs and captured files held while no callback is set; flushPendingUris forwards them to the
     * picker.
     */
    private List<Uri> pendingUris;
    /**
     * Tracker for the most recent upload; uploadPhoto replaces it for each file.
     */
    public UploadProgress progress;
    String adId;
    CompletionListener completionListener;
    ItemsListener itemsListener;

    public PhotoUploadController(String adId) {
        this.adId = adId;
        uploadingItems = new ArrayList<>();
        deletingItems = new LinkedHashMap<>();
        pendingUris = new ArrayList<>();
        // Registration on the shared holders outlives this object until release removes it.
        App.getAppServices().photoUploader.holder.addObserver(this);
        App.getAppServices().photoDeleter.holder.addObserver(this);
        App.getAppServices().photoLoader.holder.addObserver(this);
    }

    /**
     * On a successful load, the ad id is replaced with the group title and a url-to-link map is
     * built in photo order; duplicate URLs keep the later link. A nonzero error code is dropped
     * without notifying anyone.
     */
    private void handleLoadResponse(AppServices.PhotoLoadEvent evt) {
        TimedResult<Void, PhotoGroup> result = evt.result;
        if (result.errorCode == 0) {
            loaded = true;
            PhotoGroup photoGroup = result.result;
            adId = photoGroup.title;
            Map<String, PhotoLink> items = new LinkedHashMap<>();
            for(PhotoLink photoLink : photoGroup.photos) {
                items.put(photoLink.url, photoLink);
            }
            if(itemsListener != null)
                itemsListener.onItemsChanged(adId, items);
        }
    }

    /**
     * Deletes by the photo's key under the current adId; the outcome comes back through update as
     * a PhotoDeleteEvent.
     */
    private void deletePhoto(PhotoLink photo) {
        AppServices services = App.getAppServices();
        BaseParams params = new BaseParams();
        params.regId = "74";
        services.photoDeleter.execute(services.getPhotoDeleteTask(params, adId, photo.key));
    }

    /**
     * Cancels every request on the three shared services and then stops observing them.
     */
    public final void release() {
        AppServices services = App.getAppServices();
        services.photoUploader.cancelAll();
        services.photoDeleter.cancelAll();
        services.photoLoader.cancelAll();
        App.getAppServices().photoUploader.holder.deleteObserver(this);
        App.getAppServices().photoDeleter.holder.deleteObserver(this);
        App.getAppServices().photoLoader.holder.deleteObserver(this);
    }

    /**
     * The callback is copied into the new picker here, so it must be assigned before attach for
     * the picker to use it.
     */
    public final void attach(Activity activity) {
        this.activity = activity;
        uploader = new FilePicker(activity, App.getAppName());
        uploader.listener = this.callback;
        uploader.itemLayout =  R.layout.select_dialog_item_material;
    }

    @Override
    public final void onUriPicked(Uri uri) {
        // A URI is dropped while no picker exists, and is queued while no callback is set.
        if (uploader != null) {
            if (callback != null)
                uploader.notifyUriPicked(uri);
            else
                pendingUris.add(uri);
        }
    }

    /**
     * Only the first queued path starts an upload; the rest wait for update to chain them. For
     * example, marking A then B uploads A at once, and B starts when A's result arrives.
     */
    public final void markForUpload(String path) {
        uploadingItems.add(path);
        new StringBuilder("markForUpload: uploadingItems.size ").append(uploadingItems.toString()).append(" ").append(uploadingItems.size());
        if (uploadingItems.size() == 1)
            uploadPhoto(path);
    }

    /**
     * Paths already queued are ignored. The first delete starts only when the map was empty before
     * this insert.
     */
    public final void markForDelete(String path, PhotoLink photoLink) {
        if(!deletingItems.containsKey(path)) {
            deletingItems.put(path, photoLink);
            if(deletingItems.size() == 1)
                deletePhoto(photoLink);
        }
    }

    @Override
    public final void onCaptureResult(boolean cancelled) {
        // Without a callback, the picker's saved state is read for the current capture path, and
        // that file is queued as a URI for a later flush.
        if (uploader != null) {
            if (callback != null)
                uploader.notifyCaptureResult(cancelled);
            else {
                // no callback yet: keep the captured photo until one is attached
                Bundle savedState = uploader.saveState();
                String path = savedState.getString("current_path");
                if(!TextUtils.isEmpty(path)) {
                    pendingUris.add(Uri.fromFile(new File(path)));
                }
            }
        }
    }

    public final Map<String, PhotoLink> getDeletingItems() {
        return deletingItems;
    }

    /**
     * The file path goes with the request, and update later looks up result.params in
     * uploadingItems to tell which queued path finished.
     */
    public final void uploadPhoto(String file) {
        BaseParams params = new BaseParams();
        params.regId = "74";
        progress = new UploadProgress(file);
        AppServices services = App.getAppServices();
        File photoFile = new File(file);
        services.photoUploader.execute(services.getPhotoUploadTask(params, adId, photoFile, progress), photoFile.getPath());
    }

    /**
     * The picker's state is kept under "mediaProviderState", where FormController.restoreState
     * hands it back to the picker.
     */
    public final Bundle saveState() {
        Bundle state = new Bundle();
        if (uploader != null) {
            state.putBundle("mediaProviderState", uploader.saveState());
        }
        return state;
    }

    /**
     * True while any upload or delete is queued or in flight.
     */
    public final boolean hasPending() {
        return uploadingItems.size() > 0 || deletingItems.size() > 0;
    }

    /**
     * Does nothing while callback is null. URIs are only queued while a picker exists and attach
     * never clears it, so the loop only reaches a set picker.
     */
    public final void flushPendingUris() {
        if (callback != null) {
            for (Uri uri : pendingUris)
                uploader.notifyUriPicked(uri);
            pendingUris.clear();
        }
    }

    /**
     * Throttles progress reports: a report goes out only when progress has advanced by more than 1
     * on a 0–360 scale since the last report.
     */
    public final class UploadProgress implements RequestListener {
        private long uploaded = 0, total = 0;
        public String path;

        public UploadProgress(String path) { this.path = path; }

        /**
         * Scales to 360, not 100. Before any progress both counts are 0, so 0/0 gives NaN and
         * Math.round returns 0.
         */
        public final int getPercent() {
            return Math.round(((float)uploaded / total) * 360);
        }

        @Override
        public final void onProgress(long uploaded, long total) {
            this.total = total;
            // Example with total 3600: a first call at 20 gives 2, which is above 1, so it reports
            // 2. A next call at 25 gives 0.5, so nothing is reported and the baseline stays at 20.
            if((((float)(uploaded - this.uploaded) / this.total) * 360) > 1) {
                this.uploaded = uploaded;
                if (listener != null) listener.onProgress(path, getPercent());
            }
        }
    }

    @Override
    public final void update(Observable observable, Object o) {
        FlurryLogger.logDataUpdate("FormPhotoController", (RequestManager.ResultHolder) observable);
        if (observable instanceof AppServices.PhotoUploadEvent) {
            TimedResult<String, PhotoLink> result = ((AppServices.PhotoUploadEvent)observable).result;
            new StringBuilder("handlePhotoUpload: uploadingItems.size ").append(uploadingItems.toString()).append(" ").append(uploadingItems.size());
            String key = (String) result.params;
            // A result whose path is not queued, for example after the queue was cleared, drops
            // the whole queue, shows a generic error, reports a null id and fires completion.
            if(uploadingItems.remove(key) == false) {
                uploadingItems.clear();
                Toast.makeText(activity, ru.weltelor.android.realty.r74.R.string.error_add_common_photo, Toast.LENGTH_LONG).show();
                if(listener != null) {
                    listener.onUploadFailed(null);
                }
                if(completionListener != null)
                    completionListener.onDone();
                return;
            }
            if (result.errorCode != 0) {
                Toast.makeText(activity, ru.weltelor.android.realty.r74.R.string.error_add_upload_photo, Toast.LENGTH_LONG).show();
                if(listener != null) {
                    listener.onUploadFailed(key);
                }
            } else {
                PhotoLink photoLink = result.result;
                if (listener != null) listener.onUploaded(key, photoLink);
            }
            // Chains the next queued upload; completion fires only once both the result was
            // handled and the queue is empty.
            if(uploadingItems.size() > 0) {
                uploadPhoto(uploadingItems.get(0));
            }else if(completionListener != null) {
                completionListener.onDone();
            }
        } else if (observable instanceof AppServices.PhotoDeleteEvent) {
            StatusResult result = ((AppServices.PhotoDeleteEvent)observable).result;
            // Delete results carry no key, so each one is matched to the oldest entry, which holds
            // because deletions run one at a time in insertion order.
            if(deletingItems.size() > 0) {
                String key = deletingItems.entrySet().iterator().next().getKey();
                deletingItems.remove(key);
                // A nonzero status is treated as failure here.
                if (result.errorCode != 0) {
                    Toast.makeText(activity, ru.weltelor.android.realty.r74.R.string.error_add_delete_photo, Toast.LENGTH_LONG).show();
                    if(deleteListener != null) {
                        deleteListener.onDeleteFailed(key);
                    }
                } else {
                    if(deleteListener != null) {
                        deleteListener.onDeleted(key);
                    }
                }
            }else {
                // A result with nothing queued is treated as an error: the map is reset and the
                // listener gets a null id.
                deletingItems.clear();
                Toast.makeText(activity, ru.weltelor.android.realty.r74.R.string.error_add_common_photo, Toast.LENGTH_LONG).show();
                if(deleteListener != null) {
                    deleteListener.onDeleteFailed(null);
                }
                if(completionListener != null)
                    completionListener.onDone();
                return;
            }
            // Starts the next deletion from the head of the map, or signals completion when none
            // is left.
            if(deletingItems.size() > 0) {
                deletePhoto(deletingItems.entrySet().iterator().next().getValue());
            }else if(completionListener != null) {
                completionListener.onDone();
            }
        }else if(observable instanceof AppServices.PhotoLoadEvent) {
            this.handleLoadResponse((AppServices.PhotoLoadEvent)observable);
        }
    }
}
