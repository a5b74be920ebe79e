package ru.weltelor.android.location.library.area;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Observable;

import ru.weltelor.android.location.library.api.area.AreaApi;
import ru.weltelor.android.location.library.area.task.AreaLookupRequest;
import ru.weltelor.android.location.library.area.task.AreaLookupTask;
import ru.weltelor.android.location.library.model.AddressInfo;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.storage.VersionedEvent;

/**
 * Holds the area API, the area cache and the observable that publishes area lookup results.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class AreaRepository {

    public AreaApi areaService;
    public AreaCache cache;

    public boolean cacheEnabled = true;
    public boolean offlineFallback = true;

    public AreaChangeNotifier changeNotifier;
    public AreaRepositoryListener listener;
    public AreaLookupTask lookupTask;

    /**
     * Both helpers are created here so lookup callbacks can be forwarded to observers as soon as
     * the repository exists.
     */
    public AreaRepository(@NonNull AreaApi areaService, AreaCache cache) {
        this.areaService = areaService;
        this.cache = cache;

        changeNotifier = new AreaChangeNotifier();
        listener = new AreaRepositoryListener();
    }

    /**
     * Starts loading the areas of a parent code; the result goes to changeNotifier observers as an
     * AreaLoadedEvent. Only one lookup at a time: returns false and starts nothing while one runs.
     */
    public final boolean load(String parentId) {
        if (ObjectUtils.isRunning(lookupTask)) {
            return false;
        }
        lookupTask = new AreaLookupTask();
        lookupTask.execute(new AreaLookupRequest(areaService, cache, parentId, offlineFallback, cacheEnabled, listener));
        return true;
    }

    /**
     * An adapter that converts {@link AreaLookupRequest.AreaLookupListener} callbacks into {@link AreaChangeNotifier} versioned events.
     */
    public final class AreaRepositoryListener implements AreaLookupRequest.AreaLookupListener {
        private AreaRepositoryListener() {
            // Do nothing
        }

        /**
         * setChanged must come first: Observable.notifyObservers does nothing unless the changed
         * flag is set, and it clears the flag afterwards.
         */
        private void postEvent(String parentId, List<AddressInfo> areas, int error) {
            changeNotifier.setChanged();
            changeNotifier.notifyObservers(new AreaLoadedEvent(parentId, areas, error));
        }

        @Override
        public void onResult(String parentId, List<AddressInfo> areas) {
            // Zero is the success code, matching the error field of the lookup tasks.
            postEvent(parentId, areas, 0);
        }

        @Override
        public void onError(String parentId, int error) {
            // Errors carry a null area list, so observers must check the error code before reading
            // areas.
            postEvent(parentId, null, error);
        }
    }

    /**
     * An observable version of {@link AreaLookupRequest.AreaLookupListener} interface that produces the same callbacks as events.
     */
    public final class AreaChangeNotifier extends Observable {
        
        /**
         * Overridden only to widen access so the outer class can call the protected setChanged.
         */
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

    /**
     * Event object holding result from AreaRepository lookup task.
     */
    public final class AreaLoadedEvent extends VersionedEvent {
        
        public String parentId;
        public List<AddressInfo> areas;

        public AreaLoadedEvent(String parentId, List<AddressInfo> areas, int error) {
            super(error);
            this.parentId = parentId;
            this.areas = areas;
        }
    }
}
