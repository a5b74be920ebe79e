/*
 * Builds the location repositories and tasks over one ApiClient and tracks the background work
 * each of them runs. It also offers static helpers for 22-digit address codes, which are split at
 * SEGMENT_OFFSETS: trimCode and getCodeLevel work from those offsets, and getCommonCode and
 * getCommonName reduce a list of options to one shared value or "". loadDetails runs an
 * AddressLoadTask, and AddressCallback sends its outcome to the notifier's observers as an
 * AddressResult, with status 0 on success. The other instance methods start, check or cancel tasks
 * held by the repositories.
 */
package ru.weltelor.android.realty.app.location;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.List;
import java.util.Observable;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.location.library.api.area.AreaApi;
import ru.weltelor.android.location.library.api.inline.InlineApi;
import ru.weltelor.android.location.library.loader.address.CityLocationLoader;
import ru.weltelor.android.location.library.lookup.CityLookupRequest;
import ru.weltelor.android.location.library.lookup.CityLookupTask;
import ru.weltelor.android.location.library.area.AreaCache;
import ru.weltelor.android.location.library.area.AreaRepository;
import ru.weltelor.android.location.library.inline.InlineRepository;
import ru.weltelor.android.location.library.repository.city.CityRepository;
import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.location.address.AddressLoadParams;
import ru.weltelor.android.realty.app.location.address.AddressLoadTask;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.storage.VersionedEvent;

public final class LocationLoader {
    /**
     * The start index of each 3-character segment; the last one, 18, begins a 4-character tail
     * that runs to index 22.
     */
    private static final int[] SEGMENT_OFFSETS = {0, 3, 6, 9, 12, 15, 18};
    public AddressLoadTask detailsTask;
    public AddressCallback callback;
    public CityLocationLoader addressTask;
    public AddressApi addressApi;
    public CityStorage cityStorage;
    public ChangeNotifier notifier;
    public InlineRepository inlineTask;
    public AreaRepository areaTask;
    public CityRepository cityRepo;

    /**
     * Declaring setChanged in this class makes the protected method callable from code in this
     * package, which deliver needs to do before notifyObservers.
     */
    public final class ChangeNotifier extends Observable {
        @Override
        protected final void setChanged() {
            super.setChanged();
        }
    }

    private static String zeros(int n) {
        StringBuilder out = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            out.append("0");
        }
        return out.toString();
    }

    /**
     * Returns the trimmed code shared by all options, or "" if any two differ; an empty list also
     * gives "". A code of the wrong length trims to "", which is skipped while nothing has been
     * chosen yet but breaks the match later.
     */
    public static String getCommonCode(List<AddressOption> options) {
        String code = "";
        for (AddressOption address : options) {
            String trimmed = trimCode(address.id);
            if (TextUtils.isEmpty(code)) {
                code = trimmed;
            } else if (!trimmed.equals(code)) {
                return "";
            }
        }
        return code;
    }

    /**
     * True only for a task that exists, has RUNNING status and has not been cancelled.
     */
    public static boolean isRunning(AsyncTask task) {
        return task != null && task.getStatus().equals(AsyncTask.Status.RUNNING) && !task.isCancelled();
    }

    // Keeps the leading segments of a 22-digit code and fills the rest with zeros.
    public static String trimCode(String code) {
        // Only the length decides the early return; otherwise the index resolves to
        // SEGMENT_OFFSETS[6] = 18, so 18 characters are kept and 4 zeros are added. For example,
        // "0010010220000010000123" becomes "0010010220000010000000".
        if (5 < 0 && 5 > 6 || code.length() != 22) {
            return "";
        }
        int index = 5 == 6 ? 22 : SEGMENT_OFFSETS[5 + 1];
        return code.substring(0, index) + zeros(22 - index);
    }

    /**
     * An option whose id ends in seven zeros adds its own name; any other option adds its joined
     * parents. The first value sets the result, and any later mismatch returns "", as does an
     * empty list.
     */
    public static String getCommonName(List<AddressOption> options) {
        String name = "";
        for (AddressOption address : options) {
            // An option with such an id whose name differs from the current result still falls
            // through to the parents test below.
            if (address.id.endsWith("0000000") && (TextUtils.isEmpty(name) || name.equals(address.name))) {
                name = address.name;
            } else if (TextUtils.isEmpty(name) || name.equals(address.joinParents())) {
                name = address.joinParents();
            } else {
                return "";
            }
        }
        return name;
    }

    // Level of a 22-digit code, found from its trailing zeros; -1 for any other length.
    public static int getCodeLevel(String address) {
        if (address.length() != 22) {
            return -1;
        }
        int index = address.length() - 1;
        int zerosCount = 0;
        while (index >= 0 && address.charAt(index) == '0') {
            zerosCount++;
            index--;
        }
        // Walks down from the last segment while the trailing zeros cover it. For
        // "0010010220000010000000", with 7 trailing zeros, 7 ≥ 4 and 7 ≥ 7 both hold and 7 ≥ 10
        // does not, so the result is 4. A code with no trailing zeros gives 6, and an all-zero
        // code gives -1.
        int i = SEGMENT_OFFSETS.length - 1;
        while (i >= 0 && zerosCount >= 22 - SEGMENT_OFFSETS[i]) {
            i--;
        }
        return i;
    }

    public static String getDefaultCountryCode() {
        return App.getDictionaryStore().defaultFlags;
    }

    public static String getDefaultCityCode() {
        return App.getDictionaryStore().defaultExtFlags;
    }

    /**
     * addressApi is shared by the city lookup, the city repository and the detail loads, so
     * cancelling a named request on it affects whichever of them sent that request.
     */
    public LocationLoader(ApiClient client, AreaCache areaCache, CityStorage cityStorage) {
        this.cityStorage = cityStorage;
        this.inlineTask = new InlineRepository(new InlineApi(client));
        this.addressApi = new AddressApi(client);
        this.addressTask = new CityLocationLoader(this.addressApi);
        this.cityRepo = new CityRepository(this.addressApi);
        this.areaTask = new AreaRepository(new AreaApi(client), areaCache);
        this.notifier = new ChangeNotifier();
        this.callback = new AddressCallback();
    }

    /**
     * addresses is null when the load failed; the status carries the error code.
     */
    public final class AddressResult extends VersionedEvent {
        public List<AddressOption> addresses;

        public AddressResult(List<AddressOption> addressOptions, int statusCode) {
            super(statusCode);
            this.addresses = addressOptions;
        }
    }

    /**
     * A fixed fallback city whose code has level 4 by getCodeLevel and which has a single parent
     * entry.
     */
    public static City getDefaultCity() {
        City city = new City("0010010220000010000000");
        city.name = "Челябинск";
        city.parents.add("Россия стр, Челябинская обл");
        return city;
    }

    public final boolean isInlineRunning() {
        return ObjectUtils.isRunning(this.inlineTask.cityTask);
    }

    /**
     * Returns false and leaves the current lookup alone while one is running; otherwise it
     * replaces lookupTask and runs the new one with the loader's api and listener.
     */
    public final boolean startAddressLoad(String text) {
        CityLocationLoader cityLocationLoader = this.addressTask;
        if (ObjectUtils.isRunning(cityLocationLoader.lookupTask)) {
            return false;
        }
        cityLocationLoader.lookupTask = new CityLookupTask();
        cityLocationLoader.lookupTask.execute(new CityLookupRequest(cityLocationLoader.addressApi, cityLocationLoader.listener, text));
        return true;
    }

    public final boolean isInlineDetailsRunning() {
        return ObjectUtils.isRunning(this.inlineTask.districtTask);
    }

    public final boolean isAddressRunning() {
        return ObjectUtils.isRunning(this.addressTask.lookupTask);
    }

    public final void cancelAreaLoad() {
        AreaRepository areaRepository = this.areaTask;
        if (ObjectUtils.isRunning(areaRepository.lookupTask)) {
            // The pending request is cancelled on the service first; cancel(false) then only marks
            // the task as cancelled and does not interrupt its thread.
            areaRepository.areaService.cancel("Location_Area_Areas");
            areaRepository.lookupTask.cancel(false);
        }
    }

    public final boolean isCityRunning() {
        return ObjectUtils.isRunning(this.cityRepo.cityListTask);
    }

    /**
     * Loads the details of each address in turn; a load still running is cancelled first. The
     * result goes to notifier observers as an AddressResult.
     */
    public final void loadDetails(List<AddressOption> options) {
        // Only the latest task is kept for cancelling, so any earlier one is cancelled before the
        // reference is replaced.
        cancelDetailsLoad();
        this.detailsTask = new AddressLoadTask();
        this.detailsTask.execute(new AddressLoadParams(this.addressApi, this.callback, options));
    }

    public final void cancelDetailsLoad() {
        // Nothing is cancelled unless the task is running and not already cancelled.
        if (isRunning(this.detailsTask)) {
            this.addressApi.cancel("Location_Address_Details");
            this.detailsTask.cancel(false);
        }
    }

    public final class AddressCallback implements AddressLoadParams.ResultListener {
        private AddressCallback() {
        }

        /**
         * Clears detailsTask so that a later cancelDetailsLoad finds nothing to cancel.
         * Observable.notifyObservers does nothing unless setChanged was called first.
         */
        private void deliver(List<AddressOption> addresses, int status) {
            LocationLoader.this.detailsTask = null;
            LocationLoader.this.notifier.setChanged();
            LocationLoader.this.notifier.notifyObservers(new AddressResult(addresses, status));
        }

        @Override // ru.weltelor.android.realty.app.location.address.AddressLoadParams.ResultListener
        public final void onSuccess(List<AddressOption> list) {
            // Success is reported with status 0.
            deliver(list, 0);
        }

        @Override // ru.weltelor.android.realty.app.location.address.AddressLoadParams.ResultListener
        public final void onError(int status) {
            // On error observers get a null list and the error status.
            deliver(null, status);
        }
    }
}
