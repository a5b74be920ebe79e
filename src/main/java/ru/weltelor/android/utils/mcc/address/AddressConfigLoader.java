package ru.weltelor.android.utils.mcc.address;

import java.io.IOException;
import java.util.HashMap;
import java.util.Observable;

import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.api.response.BaseResponse;
import ru.weltelor.android.utils.library.api.response.ResponseCallback;
import ru.weltelor.android.utils.library.storage.StatusResult;
import ru.weltelor.android.utils.mcc.load.AddressConfigTask;
import ru.weltelor.android.utils.mcc.load.AddressConfigTaskParams;
import ru.weltelor.android.utils.mcc.api.AddressApi;
import ru.weltelor.android.utils.mcc.api.AddressRequest;
import ru.weltelor.android.utils.mcc.api.response.ResponseAddressFieldsConfig;

/**
 * Сервис для загрузки данных о конфигурации полей в рубрике.
 */
public final class AddressConfigLoader {

    protected ConfigObservable observable;
    protected TaskListener taskListener;

    // Fields
    protected HashMap<String, AddressConfigTask> tasks = new HashMap<String, AddressConfigTask>();
    /**
     * Requests are tagged with STARTER plus the task key, so cancelLoad can cancel them through
     * the API by that tag.
     */
    protected AddressApi api;
    protected AddressCache cache;

    /**
     * Main Constructor
     */
    public AddressConfigLoader(AddressApi api, AddressCache cache) {
        this.api = api;
        this.cache = cache;
        observable = new ConfigObservable();
        taskListener = new TaskListener();
    }

    /**
     * Checks whether a task for the key is running
     */
    private boolean isLoading(String key) {
        AddressConfigTask task = tasks.get(key);
        // A task is busy until it has finished; an entry left in the map after that does not block
        // a new load.
        return ObjectUtils.isRunning(task);
    }

    /**
     * Observable для подписки на результаты загрузки.
     */
    public final ConfigObservable getObservable() {
        return observable;
    }

    /**
     * Cancel load on request is running
     */
    public final void cancelLoad(String key) {
        if (isLoading(key)) {
            api.cancel(STARTER + key);
            // Removes the task first, so that a later startLoad for the same key can start a fresh
            // task.
            tasks.remove(key).cancel(false);
        }
    }

    // Prefix for get request tag
    private static final String STARTER = "Mcc_Address_Config_Load_";

    /**
     *
     * @param offerType
     * @param rubricParams
     * @param requestTag тэг реквеста нужен для управления подпиской
     * @return true если сообщение отослано. False если запрос уже идет.
     */
    public final boolean startLoad(int offerType, RubricParams rubricParams, String requestTag) {
        boolean result = false;
        // The request tag also keys the task map, so only one load per tag runs at a time.
        if (isLoading(requestTag)) {
            // Looks like this party is busy enough
            // Waiting for response
            return false;
        } else {
            AddressConfigTask task = new AddressConfigTask();
            task.execute(new AddressConfigTaskParams(api, cache, offerType, rubricParams, requestTag, new ConfigCallback(), taskListener));
            // Registered after execute(), so a task that finishes at once removes nothing and its
            // entry stays behind, although isLoading() no longer reports it.
            tasks.put(requestTag, task);
            result = true;
        }
        return result;
    }

    /**
     * Keeps request and error code
     */
    public final class RequestEntry extends StatusResult {
        public AddressRequest request;
        public RequestEntry(AddressRequest addressRequest, long errorCode) {
            super(errorCode);
            this.request = addressRequest;
        }
    }

    /**
     * Listens for task events
     */
    public final class TaskListener implements AddressConfigTaskParams.Callback {

        /**
         * Subscribers receive a RequestEntry. A failure gives a null request with the error code,
         * a load gives the request with code 0.
         */
        private void finish(AddressRequest addressRequest, String requestTag, long errorCode) {
            // Looks like this party is over now
            tasks.remove(requestTag);

            // Notify all subscribers
            observable.setChanged();
            observable.notifyObservers(new RequestEntry(addressRequest, errorCode));

        }

        @Override
        public final void onError(String requestTag, long errorCode) {
            finish(null, requestTag, errorCode);
        }

        @Override
        public final void onSuccess(AddressRequest request, String tag) {
            finish(request, tag, 0l);
        }

    }

    /**
     * Saves the loaded config to the cache
     */
    private final class ConfigCallback implements ResponseCallback {

        @Override
        public final void onResult(BaseResponse result) {
            // Assumes the task always passes a ResponseAddressFieldsConfig; any other response
            // throws ClassCastException.
            ResponseAddressFieldsConfig response = (ResponseAddressFieldsConfig) result;
            if (cache != null) {
                try {
                    // Marks the pair as updated only after the response has been stored, so a
                    // failed write does not look fresh.
                    cache.putResponse(response.rubricId, response.formType, response.getText());

                    // Set update time.
                    cache.getTypedCache().put(
                            AddressCache.TypedCache.PREF_UPDATE, response.rubricId + response.formType, Clock.now()
                    );
                } catch (IOException io) {
                    // Builds the message but neither logs nor rethrows it, so a failed save is
                    // silently ignored.
                    new StringBuilder().append("Can't save response data: ").append(io.getMessage());
                }
            }
        }
    }

    public final class ConfigObservable extends Observable {
        @Override
        protected final void setChanged() {
            // Widens visibility, because Observable.setChanged is protected and TaskListener must
            // call it before notifying.
            super.setChanged();
        }
    }

}
