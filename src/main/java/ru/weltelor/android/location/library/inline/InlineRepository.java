/*
 * Turns search and resolve callbacks into Observable events. A SearchParams.SearchCallback result
 * passes through InlineCityListenerAdapter to cityNotifier as an InlineCityEvent. A
 * ResolveParams.ResolveCallback result passes through InlineDistrictListenerAdapter to
 * districtNotifier as an InlineDistrictEvent. Each adapter sets its notifier's changed flag and
 * then notifies, sending a null payload and a nonzero code on failure. Observers register on the
 * public notifier fields; the inline API is held alongside them.
 */
package ru.weltelor.android.location.library.inline;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Observable;

import ru.weltelor.android.location.library.api.inline.InlineApi;
import ru.weltelor.android.location.library.api.inline.SubordinateResult;
import ru.weltelor.android.location.library.api.inline.SuggestResult;
import ru.weltelor.android.location.library.core.inline.task.ResolveParams;
import ru.weltelor.android.location.library.core.inline.task.ResolveTask;
import ru.weltelor.android.location.library.core.inline.task.SearchParams;
import ru.weltelor.android.location.library.core.inline.task.SearchTask;
import ru.weltelor.android.utils.library.storage.VersionedEvent;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class InlineRepository {

    /**
     * A generic observable notifier.
     */
    public final class InlineChangeNotifier extends Observable {

        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

    private final class InlineSentinel {
    }

    public InlineApi inlineService;
    private InlineChangeNotifier genericNotifier;
    private InlineSentinel sentinel;

    /**
     * Creates both notifier and adapter pairs up front, so the public adapter fields can be handed
     * to tasks as callbacks right after construction.
     */
    public InlineRepository(@NonNull InlineApi inlineService) {
        this.inlineService = inlineService;

        genericNotifier = new InlineChangeNotifier();
        sentinel = new InlineSentinel();
        districtNotifier = new DistrictNotifier();
        districtListener = new InlineDistrictListenerAdapter();
        cityNotifier = new CityNotifier();
        cityListener = new InlineCityListenerAdapter();
    }

    /**
     * An observable version of {@link SearchParams.SearchCallback} interface that produces the same callbacks as events.
     */
    public final class CityNotifier extends Observable {

        /**
         * Re-declared in this package so the adapters, which are not Observable subclasses, can
         * set the changed flag; Observable.notifyObservers does nothing while the flag is clear.
         */
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

    public InlineCityListenerAdapter cityListener;
    public CityNotifier cityNotifier;
    public SearchTask districtTask;

    public final class InlineCityListenerAdapter implements SearchParams.SearchCallback {

        private InlineCityListenerAdapter() {
            // Do nothing
        }

        /**
         * Sets the flag first so notifyObservers actually delivers; observers run synchronously on
         * the calling thread before postEvent returns, and error 0 marks success.
         */
        private void postEvent(SubordinateResult result, int error) {
            cityNotifier.setChanged();
            cityNotifier.notifyObservers(new InlineCityEvent(result, error));
        }

        @Override
        public void onSuccess(SubordinateResult result) {
            postEvent(result, 0);
        }

        @Override
        public void onFailure(int error) {
            // Failures carry a null result, so observers must check the event's error before
            // reading city.
            postEvent(null, error);
        }
    }

    public InlineDistrictListenerAdapter districtListener;
    public DistrictNotifier districtNotifier;
    public ResolveTask cityTask;

    /**
     * An observable version of {@link ResolveParams.ResolveCallback} interface that produces the same callbacks as events.
     */
    public final class DistrictNotifier extends Observable {

        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

    public final class InlineDistrictListenerAdapter implements ResolveParams.ResolveCallback {

        private InlineDistrictListenerAdapter() {
            // Do nothing
        }

        /**
         * Same sequence as the city adapter, wrapping a SuggestResult in an InlineDistrictEvent.
         */
        private void postEvent(SuggestResult result, int error) {
            districtNotifier.setChanged();
            districtNotifier.notifyObservers(new InlineDistrictEvent(result, error));
        }

        @Override
        public void onSuccess(SuggestResult result) {
            postEvent(result, 0);
        }

        @Override
        public void onFailure(int error) {
            // Failures post a null district with the given code.
            postEvent(null, error);
        }
    }

    /**
     * An event carrying a {@link SubordinateResult} or an error code.
     */
    public final class InlineCityEvent extends VersionedEvent {
        public SubordinateResult city;

        public InlineCityEvent(SubordinateResult city, int error) {
            // VersionedEvent keeps the error code; success events pass 0.
            super(error);
            this.city = city;
        }
    }

    /**
     * An event carrying a {@link SuggestResult} or an error code.
     */
    public final class InlineDistrictEvent extends VersionedEvent {

        public SuggestResult district;

        public InlineDistrictEvent(SuggestResult district, int error) {
            super(error);
            this.district = district;
        }
    }
}
