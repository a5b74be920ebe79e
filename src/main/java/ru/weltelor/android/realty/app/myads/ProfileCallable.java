/*
 * Wraps the profile request as an ApiCallable: call turns the base params into a RealtyRequest,
 * executes it with the repository's API client and returns the response's profile field.
 * MyAdsRepository.loadProfile runs it through detailsLoader under the fixed cache key.
 */
package ru.weltelor.android.realty.app.myads;

import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.response.ResponseProfile;
import ru.weltelor.android.realty.app.ApiCallable;

/**
 * Обёртка над запросом получения данных профиля.
 */
public final class ProfileCallable implements ApiCallable {

    /** Репозиторий */
    final MyAdsRepository repository;
    /** базовые параметры */
    final BaseParams baseParams;

    /**
     * Конструктор
     *
     * @param repository  репозиторий
     * @param baseParams  базовые параметры
     */
    public ProfileCallable(MyAdsRepository repository, BaseParams baseParams) {
        this.repository = repository;
        this.baseParams = baseParams;
    }

    @Override
    public final Object getCacheKey() {
        return "Realty_My_Profile";
    }

    @Override
    public final Object call() throws Exception {
        // The final tag equals the cache key.
        final RealtyRequest request = new RealtyRequest("3", "My_Profile", baseParams.toParams(),
                ResponseProfile.class, "Realty_My_Profile");

        // Failures from execute propagate out of call.
        ResponseProfile response = repository.api.getClient()
                .execute(request, ResponseProfile.class);
        return response.profile;
    }
}
