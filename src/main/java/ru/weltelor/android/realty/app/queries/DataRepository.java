/*
 * Holds the request managers for saved search queries. Server-side queries go through QueriesApi,
 * a guest's local queries through SearchHistoryStore, and per-query new-advert counts through
 * UpdateTracker. Each manager is typed by its params and result and paired with a ResultHolder
 * subclass. The request callables in this package take this object as owner and read its api,
 * tracker and history fields directly. The methods here submit a callable and return whether the
 * manager accepted it, while results go to the managers' observers.
 */
package ru.weltelor.android.realty.app.queries;

import org.json.JSONException;

import ru.weltelor.android.realty.api.QueriesApi;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.BaseCallable;
import ru.weltelor.android.realty.app.ExclusiveRequester;
import ru.weltelor.android.realty.app.ListenerAdapter;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.RequestManager.ResultHolder;
import ru.weltelor.android.realty.app.search.SearchHistoryStore;
import ru.weltelor.android.realty.model.objects.ParamsItem;
import ru.weltelor.android.realty.model.objects.QueryHeader;
import ru.weltelor.android.realty.model.objects.RubricFilter;
import ru.weltelor.android.realty.model.objects.SavedQueryList;
import ru.weltelor.android.realty.model.objects.TitledQueryList;

/**
 * Слой данных для сохраненных запросов.
 */
public final class DataRepository {

    /**
     * Each holder's generics match one manager below, e.g. QueryDeleteResult (RubricFilter,
     * QueryHeader) goes with queryRequest.
     */
    public final class QueriesChangedEvent extends ResultHolder<Void, Boolean> {
    }

    public final class ClearResult extends ResultHolder<Void, Void> {
    }

    public final class QueryDeleteResult extends ResultHolder<RubricFilter, QueryHeader> {
    }

    public final class NewCountResult extends ResultHolder<Long, Long> {
    }

    public final class DataLoadObservable extends ResultHolder<Void, ParamsItem> {
    }

    public final class SyncResult extends ResultHolder<Void, Void> {
    }

    public final class QueriesAddResult extends ResultHolder<Void, Void> {
    }

    public final class QueriesRemoveResult extends ResultHolder<Void, Void> {
    }

    public final class SavedQueriesLoadResult extends ResultHolder<Void, SavedQueryList> {
    }

    public final class RubricQueriesLoadResult extends ResultHolder<Void, TitledQueryList> {
    }

    public final class QueriesCountResult extends ResultHolder<Void, Integer> {
    }

    public final class GuestQueriesSaveResult extends ResultHolder<Integer, Integer> {
    }

    /**
     * Источник данных.
     */
    protected QueriesApi api;
    /**
     * Tracker of dates and new counts per query id, read and written by the count, save and remove
     * callables.
     */
    protected UpdateTracker tracker;
    /**
     * Local guest store, read by loadGuestQueries, loadGuestQueriesCount and the guest add and
     * delete callables.
     */
    protected SearchHistoryStore history;

    /**
     * Its result type SavedQueryList matches what LoadQueriesRequest returns.
     */
    public RequestManager<Void, SavedQueryList> queriesLoader;
    public RequestManager<Void, Boolean> changedRequest;
    public RequestManager<Void, Void> clearRequest;
    public RequestManager<RubricFilter, QueryHeader> queryRequest;
    public RequestManager<Long, Long> newCountRequest;
    public RequestManager<Void, ParamsItem> paramsItemLoader;

    public RequestManager<Void, Void> syncRequest;
    public RequestManager<Void, Void> addRequest;
    public RequestManager<Void, Void> removeRequest;

    /**
     * These three managers serve the guest's local queries rather than server calls.
     */
    public RequestManager<Void, TitledQueryList> guestQueriesLoader;
    public RequestManager<Void, Integer> guestQueriesCountLoader;
    public RequestManager<Integer, Integer> guestSaveRequest;

    /**
     * Конструктор фасада.
     *
     * @param api     апи, работающее с сетью
     * @param tracker обсервинг запросов
     * @param storage хранилище запросов гостя
     */
    public DataRepository(QueriesApi api, UpdateTracker tracker, SearchHistoryStore storage) {
        // The fields are assigned first because the callables read them through the owner.
        this.api = api;
        this.tracker = tracker;
        this.history = storage;
        // One adapter is shared by the managers that receive a listener below.
        ListenerAdapter adapter = new ListenerAdapter(api);
        queriesLoader = new ExclusiveRequester<Void, SavedQueryList>(new SavedQueriesLoadResult(), SavedQueryList.class, true);
        queriesLoader.listener = adapter;
        changedRequest = new RequestManager<Void, Boolean>(new QueriesChangedEvent(), Boolean.class);
        changedRequest.listener = adapter;
        clearRequest = new RequestManager<Void, Void>(new ClearResult(), Void.class);
        // Result class QueryHeader first, params class RubricFilter second.
        queryRequest = new RequestManager<RubricFilter, QueryHeader>(new QueryDeleteResult(), QueryHeader.class, RubricFilter.class);
        queryRequest.listener = adapter;
        // The Long params carry the query id that requestQueryCount passes in.
        newCountRequest = new RequestManager<Long, Long>(new NewCountResult(), Long.class, Long.class);
        newCountRequest.listener = adapter;
        paramsItemLoader = new ExclusiveRequester<Void, ParamsItem>(new DataLoadObservable(), ParamsItem.class, true);
        paramsItemLoader.listener = adapter;
        syncRequest = new RequestManager<Void, Void>(new SyncResult(), Void.class);
        // Built as ExclusiveRequester with flag false, while queriesLoader and paramsItemLoader
        // pass true.
        addRequest = new ExclusiveRequester<Void, Void>(new QueriesAddResult(), Void.class, false);
        removeRequest = new ExclusiveRequester<Void, Void>(new QueriesRemoveResult(), Void.class, false);
        guestQueriesLoader = new ExclusiveRequester<Void, TitledQueryList>(new RubricQueriesLoadResult(), TitledQueryList.class, false);
        guestQueriesCountLoader = new ExclusiveRequester<Void, Integer>(new QueriesCountResult(), Integer.class, false);
        guestSaveRequest = new ExclusiveRequester<Integer, Integer>(new GuestQueriesSaveResult(), Integer.class, Integer.class, false);
    }

    /**
     * The anonymous callable wraps history.getQueries() in a TitledQueryList; JSONException from
     * the store propagates.
     */
    public boolean loadGuestQueries() {
        return guestQueriesLoader.execute(new BaseCallable() {
            @Override
            public Object call() throws JSONException {
                return new TitledQueryList(history.getQueries());
            }
        });
    }

    /**
     * Loads a saved query's params; the result comes through paramsItemLoader.
     */
    public boolean getQuery(RubricParams rubricParams, long queryId) {
        return paramsItemLoader.execute(new QueryDetailsRequest(this, rubricParams, queryId));
    }

    /**
     * Counts the new adverts of a saved query; the result comes through newCountRequest with the
     * query id as its params.
     */
    public boolean requestQueryCount(long queryId) {
        // queryId is autoboxed to Long to fit newCountRequest's params type.
        return newCountRequest.execute(new QueryCountRequest(this, queryId), queryId);
    }

    public boolean loadGuestQueriesCount() {
        return guestQueriesCountLoader.execute(new BaseCallable() {
            @Override
            public Object call() {
                // The int count is autoboxed to Integer, matching guestQueriesCountLoader's result
                // type.
                return history.getQueriesCount();
            }
        });
    }
}
