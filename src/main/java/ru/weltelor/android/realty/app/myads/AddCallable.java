/*
 * Wraps the add-advert request as an ApiCallable: call builds a FileUploadRequest from the base
 * params and the add params, runs it through the repository's API client, and returns updatedAdvId
 * from the ResponseAdvUpdate. The cache key is fixed, so every add shares one key whatever its
 * params.
 */
package ru.weltelor.android.realty.app.myads;

import ru.weltelor.android.realty.api.request.FileUploadRequest;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.response.ResponseAdvUpdate;
import ru.weltelor.android.realty.app.ApiCallable;

/**
 * Обёртка над запросом добавления объявления.
 */
public final class AddCallable implements ApiCallable {

    /** Репозиторий */
    final MyAdsRepository repository;
    /** базовые параметры */
    final BaseParams baseParams;
    /** Параметры для добавления объявления */
    final Params addParams;

    /**
     * Конструктор
     *
     * @param repository  репозиторий
     * @param baseParams  базовые параметры
     * @param addParams   параметры для добавления объявления
     */
    public AddCallable(MyAdsRepository repository, BaseParams baseParams,
                       Params addParams) {
        this.repository = repository;
        this.baseParams = baseParams;
        this.addParams = addParams;
    }

    @Override
    public final Object getCacheKey() {
        return "Realty_My_Add";
    }

    @Override
    public final Object call() throws Exception {
        // The base params become the request's main parameters, while addParams go in as a
        // separate argument; the trailing tag equals the cache key.
        final FileUploadRequest request = new FileUploadRequest("3", "My_Add", baseParams.toParams(), addParams,
                ResponseAdvUpdate.class, "Realty_My_Add");

        // call declares throws Exception, so any failure from execute propagates to the loader
        // that runs this callable.
        ResponseAdvUpdate response = repository.api.getClient()
                .execute(request, ResponseAdvUpdate.class);
        return response.updatedAdvId;
    }
}
