/*
 * Runs search-related work through ExclusiveRequester instances created in the constructor. Result
 * lists go over the network through the LocationApi client, and so do advertisement details;
 * saving, loading and removing search history work on the app-wide SearchHistoryStore instead. The
 * public requesters accept callables from outside, and DetailsCallable reads the package-private
 * api field. The constructor attaches the API listener adapter only to the requesters that carry
 * network results.
 */
package ru.weltelor.android.realty.app.search;

import android.text.TextUtils;

import org.json.JSONException;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.LocationApi;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseSnapshotList;
import ru.weltelor.android.realty.app.ApiCallable;
import ru.weltelor.android.realty.app.BaseCallable;
import ru.weltelor.android.realty.app.ExclusiveRequester;
import ru.weltelor.android.realty.app.ListenerAdapter;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvList;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.model.objects.TitledQueryList;

public final class SearchRepository {
    public RequestManager<Void, ExtendedQuery> searchParamsCache;
    public RequestManager<Void, TitledQueryList> searchHistoryCache;
    private RequestManager<Void, Void> searchSaver;
    private RequestManager<Void, AdvList> snapshotListCache;
    public RequestManager<Void, AdvFull> detailsCache;
    public RequestManager<Void, Void> historyRemover;
    /**
     * Package-private so that callables in this package, such as DetailsCallable, can reach the
     * client.
     */
    LocationApi api;

    /**
     * Загрузить результаты поиска.
     *
     * @param rubricParams Параметры рубрики.
     * @param params Дополнительные параметры поиска.
     * @param ssKey Ключ продолжения поиска; может быть пустым.
     */
    public final boolean loadSnapshots(final RubricParams rubricParams, final Params params, final String ssKey) {
        // Search results are run through searchParamsCache, which is typed for ExtendedQuery,
        // the type of the rawList.snapshotList that call() returns.
        return this.searchParamsCache.execute(new ApiCallable() {
            @Override
            public Object getCacheKey() {
                return "Realty_Search_Uri";
            }

            @Override
            public Object call() throws Exception {
                // Request params are built fresh on each call: the rubric's own params first, then
                // everything from params, then the continuation key.
                Params newParams = rubricParams.toParams();
                newParams.addAll(params);
                // TextUtils.isEmpty covers both null and "", so either one leaves ss_key out of
                // the request.
                if (!TextUtils.isEmpty(ssKey)) {
                    newParams.addString("ss_key", ssKey);
                }
                String cacheKey = "Realty_Search_Uri";
                RealtyRequest request = new RealtyRequest("3", "ListSnapshot", newParams, ResponseSnapshotList.class,
                        cacheKey);
                // Only snapshotList is returned; the rest of the parsed response is dropped.
                ResponseSnapshotList rawList = api.getClient().execute(request, ResponseSnapshotList.class);
                return rawList.snapshotList;
            }
        });
    }

    /**
     * Сохранить запрос в истории поиска.
     *
     * @param rubricParams Параметры рубрики.
     * @param params Параметры поиска.
     * @param paramsDesc Описание параметров поиска.
     */
    public final boolean saveSearch(final RubricParams rubricParams, final Params params, final ParamsDesc paramsDesc) {
        // Every entry saved here has the name "", so addQuery detects repeats by rubric and
        // filter. A null rubricParams or params makes addQuery throw IllegalArgumentException
        // inside call().
        return searchSaver.execute(new BaseCallable() {
            @Override
            public Object call() throws JSONException {
                App.getSearchHistoryStore().addQuery(
                        "",
                        rubricParams,
                        params,
                        paramsDesc);
                return null;
            }
        });
    }

    /**
     * Обработчик результата загрузки подробностей выбранного объявления.
     */
    public final class DetailsSource extends RequestManager.ResultHolder<Void, AdvFull> {}

    /**
     * Обработчик результата сохранения запроса.
     */
    public final class SearchSaveSource extends RequestManager.ResultHolder<Void, Void> {}

    /**
     * Обработчик результата удаления последних запросов.
     */
    public final class HistoryRemoveSource extends RequestManager.ResultHolder<Void, Void> {}

    /**
     * Обработчик результата загрузки истории поиска.
     */
    public final class SearchHistorySource extends RequestManager.ResultHolder<Void, TitledQueryList> {}

    /**
     * Обработчик результата поиска объявлений.
     */
    public final class SearchParamsSource extends RequestManager.ResultHolder<Void, ExtendedQuery> {}

    /**
     * Обработчик результата загрузки списка объявлений.
     */
    public final class SnapshotSource extends RequestManager.ResultHolder<Void, AdvList> {}

    public SearchRepository(final LocationApi api) {
        this.api = api;

        // All of these requesters could share this one ListenerAdapter, but only
        // snapshotListCache, searchParamsCache and detailsCache receive it; the three requesters
        // for local history work are left without a listener here.
        ListenerAdapter adapter = new ListenerAdapter(api);

        // Each requester gets its own result holder and the class of the result it yields; the
        // third argument is true for the network requesters and false for the local ones.
        snapshotListCache = new ExclusiveRequester<Void, AdvList>(new SnapshotSource(), AdvList.class, true);
        snapshotListCache.listener = adapter;

        searchParamsCache = new ExclusiveRequester<Void, ExtendedQuery>(new SearchParamsSource(), ExtendedQuery.class,
                true);
        searchParamsCache.listener = adapter;

        searchHistoryCache = new ExclusiveRequester<Void, TitledQueryList>(new SearchHistorySource(), TitledQueryList.class,
                false);
        historyRemover = new ExclusiveRequester<Void, Void>(new HistoryRemoveSource(), Void.class, false);
        searchSaver = new ExclusiveRequester<Void, Void>(new SearchSaveSource(), Void.class, false);
        detailsCache = new ExclusiveRequester<Void, AdvFull>(new DetailsSource(), AdvFull.class, true);
        detailsCache.listener = adapter;
    }

}
