/*
 * Bridges city lookup callbacks to java.util.Observable observers. The constructor creates one
 * Task notifier and one LookupListener; the listener is the callback for a CityLookupRequest, and
 * each onResult or onError wraps the outcome in an Event and notifies the notifier's observers on
 * the calling thread. cancel stops the request before the task.
 */
package ru.weltelor.android.location.library.loader.address;

import java.util.Observable;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.location.library.lookup.CityLookupRequest;
import ru.weltelor.android.location.library.lookup.CityLookupTask;
import ru.weltelor.android.location.library.model.LocationRecord;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.storage.VersionedEvent;

/**
 * Holds the address API and the city lookup task, and publishes lookup results to observers; the
 * city counterpart of AreaRepository.
 */
public final class CityLocationLoader {

    /**
     * The constructor leaves lookupTask null; cancel acts only while ObjectUtils.isRunning reports
     * it running.
     */
    public AddressApi addressApi;
    public CityLookupTask lookupTask;
    public CityLookupRequest.CityLookupListener listener;
    public Task observable;

    public CityLocationLoader(AddressApi addressApi) {
        this.addressApi = addressApi;

        observable = new Task();
        listener = new LookupListener();
    }

    /**
     * Stops a running lookup; its request is cancelled by tag before the task, so no late reply
     * arrives.
     */
    public void cancel() {
        if (ObjectUtils.isRunning(lookupTask)) {
            addressApi.cancel("Location_Address_Details");
            lookupTask.cancel(false);
        }
    }

    /**
     * Turns lookup callbacks into events of {@link Task}.
     */
    public final class LookupListener implements CityLookupRequest.CityLookupListener {
        private LookupListener() {
        }

        private void postEvent(LocationRecord record, int error) {
            // Observable only notifies after setChanged, and notifyObservers clears the flag
            // again, so each event needs its own setChanged call first.
            observable.setChanged();
            observable.notifyObservers(new Event(record, error));
        }

        @Override
        public void onResult(LocationRecord details) {
            // Observers tell success from failure only by the error being 0; a null details still
            // reaches them as a success.
            postEvent(details, 0);
        }

        @Override
        public void onError(int error) {
            // Errors carry no record.
            postEvent(null, error);
        }
    }

    public final class Task extends Observable {

        /**
         * Widened so the outer class can mark the notifier changed.
         */
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

    /**
     * Result of one lookup: the record on success (version 0), otherwise the error code as version.
     */
    public final class Event extends VersionedEvent {

        public LocationRecord record;

        public Event(LocationRecord record, int error) {
            super(error);
            this.record = record;
        }
    }
}
