/*
 * Turns city list callbacks into observable events: the listener created in the constructor
 * receives AreaPairLookupRequest results, wraps each list or error code in a CityListEvent and
 * passes it to every observer of the notifier, synchronously on the callback's thread.
 */
package ru.weltelor.android.location.library.repository.city;

import java.util.List;
import java.util.Observable;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.location.library.lookup.AreaPairLookupRequest;
import ru.weltelor.android.location.library.lookup.AreaPairLookupTask;
import ru.weltelor.android.location.library.model.NetworkInfo2;
import ru.weltelor.android.utils.library.storage.VersionedEvent;

/**
 * Holds the address API and the city list task, and publishes city lists to observers; built like
 * AreaRepository.
 */
public final class CityRepository {

    public AddressApi addressService;

    public CityListNotifier notifier;
    public CityRepositoryListener listener;
    /**
     * cityListTask starts null; nothing in this class assigns it.
     */
    public AreaPairLookupTask cityListTask;

    public CityRepository(AddressApi addressService) {
        this.addressService = addressService;

        notifier = new CityListNotifier();
        listener = new CityRepositoryListener();
    }

    /**
     * Turns {@link AreaPairLookupRequest.AreaPairLookupListener} callbacks into {@link CityListEvent}s.
     */
    public final class CityRepositoryListener implements AreaPairLookupRequest.AreaPairLookupListener {
        private CityRepositoryListener() {
        }

        /**
         * setChanged must come first; without it notifyObservers returns without calling any
         * observer.
         */
        private void postEvent(List<NetworkInfo2> cities, int error) {
            notifier.setChanged();
            notifier.notifyObservers(new CityListEvent(cities, error));
        }

        @Override
        public void onResult(List<NetworkInfo2> results) {
            // An empty or null result list is still posted with error 0, so observers must treat
            // it as a success.
            postEvent(results, 0);
        }

        @Override
        public void onError(int error) {
            // Errors carry no list.
            postEvent(null, error);
        }
    }

    public final class CityListNotifier extends Observable {

        /**
         * Widened so the outer class can mark the notifier changed.
         */
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

    /**
     * A city list (version 0), or the error code as version.
     */
    public final class CityListEvent extends VersionedEvent {

        public List<NetworkInfo2> cities;

        public CityListEvent(List<NetworkInfo2> cities, int error) {
            super(error);
            this.cities = cities;
        }
    }
}
