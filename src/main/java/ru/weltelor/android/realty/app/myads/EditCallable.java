/*
 * Wraps the edit-advert request as an ApiCallable: call adds the advert id to the base params,
 * builds a FileUploadRequest with the edit params alongside, runs it through the repository's API
 * client and returns updatedAdvId. The fixed cache key is shared by every edit, whatever the
 * advert id.
 */
package ru.weltelor.android.realty.app.myads;

import ru.weltelor.android.realty.api.request.FileUploadRequest;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.response.ResponseAdvUpdate;
import ru.weltelor.android.realty.app.ApiCallable;

/**
 * Обёртка над запросом изменения объявления.
 */
public final class EditCallable implements ApiCallable {

    /** Репозиторий */
    final MyAdsRepository repository;
    /** Базовые параметры */
    final BaseParams baseParams;
    /** ИД объявления */
    final long adId;
    /** Параметры для изменения объявления */
    final Params editParams;

    /**
     * Конструктор
     *
     * @param repository  репозиторий
     * @param baseParams  базовые параметры
     * @param adId        ИД объявления
     * @param editParams  параметры для изменения объявления
     */
    public EditCallable(MyAdsRepository repository, BaseParams baseParams,
                        long adId, Params editParams) {
        this.repository = repository;
        this.baseParams = baseParams;
        this.adId = adId;
        this.editParams = editParams;
    }

    @Override
    public final Object getCacheKey() {
        return "Realty_My_Edit";
    }

    @Override
    public final Object call() throws Exception {
        final Params params = baseParams.toParams();
        // The id travels with the base params, not with editParams: for adId 42 the params gain
        // AdvID=42 before the request is built.
        params.addLong("AdvID", adId);
        // The tag passed last matches getCacheKey, so the request and the callable share one key.
        final FileUploadRequest request = new FileUploadRequest("3", "My_Edit", params, editParams,
                ResponseAdvUpdate.class, "Realty_My_Edit");

        // Exceptions from execute leave call unchanged and reach the loader, since call declares
        // throws Exception.
        ResponseAdvUpdate response = repository.api.getClient()
                .execute(request, ResponseAdvUpdate.class);
        return response.updatedAdvId;
    }
}
