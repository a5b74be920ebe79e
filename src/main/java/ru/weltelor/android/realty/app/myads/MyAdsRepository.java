package ru.weltelor.android.realty.app.myads;

import android.text.TextUtils;

import java.util.List;

import ru.weltelor.android.realty.api.MyAdvApi;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.response.ResponseSnapshotList;
import ru.weltelor.android.realty.api.response.ResponseStats;
import ru.weltelor.android.realty.app.ExclusiveRequester;
import ru.weltelor.android.realty.app.ApiCallable;
import ru.weltelor.android.realty.app.ListenerAdapter;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.model.objects.Advert;
import ru.weltelor.android.realty.model.objects.AdvList;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.realty.model.objects.StatsSummary;

/**
 * Репозиторий Моих объявлений.
 */
public final class MyAdsRepository {

    /** Api Моих объявлений */
    MyAdvApi api;

    /**
     * Загрузчик статистики.
     */
    public RequestManager<Void, StatsSummary> statsLoader;

    /**
     * Загрузчик для получения количества Моих объявлений
     */
    public RequestManager<Void, Long> countLoader;

    /**
     * Загрузчик для массового удаления объявлений.
     */
    public RequestManager<List, Long> deleteLoader;

    /**
     * Загрузчик для массового продления объявлений.
     */
    public RequestManager<List, Long> prolongLoader;

    /**
     * Загрузчик для массового скрытия объявлений.
     */
    public RequestManager<List, Long> hideLoader;

    /**
     * Загрузчик для массового показа объявлений.
     */
    public RequestManager<List, Long> showLoader;

    /**
     * Загрузчик для изменения объявления.
     */
    public RequestManager<Void, Long> editLoader;

    /** Загрузчик для получения данных профиля */
    private RequestManager<Void, AdvList> profileLoader;

    /** Загрузчик снапшота. */
    public RequestManager<Void, ExtendedQuery> snapshotLoader;

    /** Загрузчик для добавления объявления. */
    public RequestManager<Void, Long> addLoader;

    /** Загрузчик для получения полной информации об объявлении. */
    public RequestManager<Void, Advert> detailsLoader;

    /**
     * Конструктор. Инициализация всех загрузчиков и добавление слушателя
     * @param api Api Моих объявлений
     */
    public MyAdsRepository(MyAdvApi api) {
        // The api is stored before any loader is built; every call() below and the callables in
        // this package read it through this field.
        this.api = api;

        // добавляем слушателя
        final ListenerAdapter onRequestListener = new ListenerAdapter(api);

        // инициализация загрузчика статистики
        statsLoader = new ExclusiveRequester<>(new StatsTask(), StatsSummary.class, false);
        statsLoader.listener = onRequestListener;

        // инициализация загрузчика количества
        countLoader = new RequestManager<>(new CountTask(), Long.class);
        countLoader.listener = onRequestListener;

        // инициализация загрузчика для удаления объявлений
        deleteLoader = new RequestManager<>(new DeleteTask(), Long.class, List.class);
        deleteLoader.listener = onRequestListener;

        // инициализация загрузчика для продления объявлений
        prolongLoader = new RequestManager<>(new ProlongTask(), Long.class, List.class);
        prolongLoader.listener = onRequestListener;

        // инициализация загрузчика для скрытия объявлений
        hideLoader = new RequestManager<>(new HideTask(), Long.class, List.class);
        hideLoader.listener = onRequestListener;

        // инициализация загрузчика для показа объявлений
        showLoader = new RequestManager<>(new ShowTask(), Long.class, List.class);
        showLoader.listener = onRequestListener;

        // инициализация загрузчика для редактирования объявлений
        editLoader = new RequestManager<>(new EditTask(), Long.class);
        editLoader.listener = onRequestListener;

        // инициализация загрузчика данных профиля
        profileLoader = new ExclusiveRequester<>(new ProfileTask(), AdvList.class, true);
        profileLoader.listener = onRequestListener;

        // инициализация загрузчика снапшота
        snapshotLoader = new ExclusiveRequester<>(new SnapshotTask(), ExtendedQuery.class, true);
        snapshotLoader.listener = onRequestListener;

        // инициализация загрузчика для добавления объявлений
        addLoader = new RequestManager<>(new AddTask(), Long.class);
        addLoader.listener = onRequestListener;

        // инициализация загрузчика объектов Моих объявлений
        detailsLoader = new ExclusiveRequester<>(new DetailsTask(), Advert.class, false);
        detailsLoader.listener = onRequestListener;
    }

    /**
     * Запуск добавления объявления, результат в {@link #addLoader}.
     */
    public final boolean addAdvert(final BaseParams baseParams, final Params addParams) {
        return addLoader.execute(new AddCallable(this, baseParams, addParams));
    }

    /**
     * Запуск изменения объявления, результат в {@link #editLoader}.
     */
    public final boolean editAdvert(final BaseParams baseParams, final long adId, final Params editParams) {
        return editLoader.execute(new EditCallable(this, baseParams, adId, editParams));
    }

    /**
     * Запуск загрузки профиля, результат в {@link #detailsLoader}.
     */
    public final boolean loadProfile(final BaseParams baseParams) {
        return detailsLoader.execute(new ProfileCallable(this, baseParams));
    }

    /**
     * Запуск потока загрузчика статистики {@link #statsLoader}
     * @param baseParams базовые параметры запроса
     * @return <code>true</code>, если поток запущен. В противном случае
     * <code>false</code>
     */
    public final boolean loadStats(final BaseParams baseParams) {
        // The result is whatever execute reports: true if the thread started, false if it did not.
        return statsLoader.execute(new ApiCallable() {

            @Override
            public Object getCacheKey() {
                // A fixed key, so all stats requests share one cache entry whatever baseParams
                // hold.
                return "Realty_My_Stat";
            }

            @Override
            public Object call() throws Exception {
                final RealtyRequest request = new RealtyRequest("3", "My_Stat", baseParams.toParams(), ResponseStats.class,
                        "Realty_My_Stat");
                ResponseStats response = api.getClient().execute(request, ResponseStats.class);
                // Only the stats part of the response is handed back to the loader.
                return response.stats;
            }
        });
    }

    /**
     * Запуск потока загрузчика для удаления объявлений {@link #deleteLoader}
     * @param rubricParams базовые параметры запроса
     * @param advIds список id объявлений для удаления
     * @return <code>true</code>, если поток запущен. В противном случае
     * <code>false</code>
     */
    public final boolean deleteAds(final RubricParams rubricParams, final List<Long> advIds) {
        return deleteLoader.execute(new ApiCallable() {
            @Override
            public Object getCacheKey() {
                return "Realty_My_Delete";
            }

            @Override
            public Object call() throws Exception {
                return api.delete(rubricParams, advIds);
            }
        }, advIds);
    }

    /**
     * Запуск потока загрузчика для продления объявлений {@link #prolongLoader}
     * @param rubricParams базовые параметры запроса
     * @param advIds список id объявлений для продления
     * @param text текст
     * @return <code>true</code>, если поток запущен. В противном случае
     * <code>false</code>
     */
    public final boolean prolongAds(final RubricParams rubricParams, final List<Long> advIds, final String text) {
        return prolongLoader.execute(new ApiCallable() {
            @Override
            public Object getCacheKey() {
                return "Realty_My_Prolong";
            }

            @Override
            public Object call() throws Exception {
                return api.prolong(rubricParams, advIds, text);
            }
        }, advIds);
    }

    /**
     * Запуск потока загрузчика снапшота {@link #snapshotLoader}
     * @param rubricParams параметры рубрики
     * @param queryParams расширенные параметры фильтра
     * @param ssKey ключ для снапшота
     * @return <code>true</code>, если поток запущен. В противном случае
     * <code>false</code>
     */
    public final boolean loadSnapshot(final RubricParams rubricParams, final Params queryParams, final String ssKey) {
        return snapshotLoader.execute(new ApiCallable() {
            @Override
            public Object getCacheKey() {
                // The key holds no rubric, filter or ss_key, so snapshots for different queries
                // share this one key.
                return "Realty_My_LoadSnapshot";

            }

            @Override
            public Object call() throws Exception {
                // The rubric params come first and the filter params are appended to them, then
                // ss_key last.
                final Params params = rubricParams.toParams();
                params.addAll(queryParams);
                // An empty or null ssKey sends no ss_key parameter at all.
                if (!TextUtils.isEmpty(ssKey)) {
                    params.addString("ss_key", ssKey);
                }
                final RealtyRequest request = new RealtyRequest("3", "MySnapshot",
                        params, ResponseSnapshotList.class, "Realty_My_LoadSnapshot");

                final ResponseSnapshotList response = api.getClient().execute(request,
                        ResponseSnapshotList.class);
                // Only the snapshot list is returned, not the whole response.
                return response.snapshotList;
            }
        });
    }

    /**
     * Запуск потока загрузчика для скрытия объявлений {@link #hideLoader}
     * @param baseParams базовые параметры запроса
     * @param advIds список id объявлений для скрытия
     * @return <code>true</code>, если поток запущен. В противном случае
     * <code>false</code>
     */
    public final boolean hideAds(final RubricParams baseParams, final List<Long> advIds) {
        // The parameter is named baseParams but is typed RubricParams, as in the delete and
        // prolong calls.
        return hideLoader.execute(new ApiCallable() {
            @Override
            public Object getCacheKey() {
                return "Realty_My_Hide";
            }

            @Override
            public Object call() throws Exception {
                return api.hide(baseParams, advIds);
            }
        }, advIds);
    }

    /**
     * Запуск потока загрузчика для показа объявлений {@link #showLoader}
     * @param baseParams базовые параметры запроса
     * @param advIds список id объявлений для показа
     * @return <code>true</code>, если поток запущен. В противном случае
     * <code>false</code>
     */
    public final boolean showAds(final RubricParams baseParams, final List<Long> advIds) {
        return showLoader.execute(new ApiCallable() {
            @Override
            public Object getCacheKey() {
                return "Realty_My_Show";
            }

            @Override
            public Object call() throws Exception {
                return api.show(baseParams, advIds);
            }
        }, advIds);
    }

    /**
     * Класс задачи загрузчика статистики {@link #statsLoader}
     */
    public final class StatsTask extends RequestManager.ResultHolder<Void, StatsSummary> {
    }

    /**
     * Класс задачи загрузчика для удаления объявлений {@link #deleteLoader}
     */
    public final class DeleteTask extends RequestManager.ResultHolder<List, Long> {
    }

    /**
     * Класс задачи загрузчика для продления объявлений {@link #prolongLoader}
     */
    public final class ProlongTask extends RequestManager.ResultHolder<List, Long> {
    }

    /**
     * Класс задачи загрузчика для скрытия объявлений {@link #hideLoader}
     */
    public final class HideTask extends RequestManager.ResultHolder<List, Long> {
    }

    /**
     * Класс задачи загрузчика для показа объявлений {@link #showLoader}
     */
    public final class ShowTask extends RequestManager.ResultHolder<List, Long> {
    }

    /**
     * Класс задачи загрузчика для изменения объявления {@link #editLoader}
     */
    public final class EditTask extends RequestManager.ResultHolder<Void, Long> {
    }

    /**
     * Класс задачи загрузчика данных профиля {@link #profileLoader}
     */
    public final class ProfileTask extends RequestManager.ResultHolder<Void, AdvList> {
    }

    /**
     * Класс задачи загрузчика снапшота {@link #snapshotLoader}
     */
    public final class SnapshotTask extends RequestManager.ResultHolder<Void, ExtendedQuery> {
    }

    /**
     * Класс задачи загрузчика для создания объявления {@link #addLoader}
     */
    public final class AddTask extends RequestManager.ResultHolder<Void, Long> {
    }

    /**
     * Класс задачи загрузчика {@link #detailsLoader}
     */
    public final class DetailsTask extends RequestManager.ResultHolder<Void, Advert> {
    }

    /**
     * Класс задачи загрузчика {@link #countLoader}
     */
    public final class CountTask extends RequestManager.ResultHolder<Void, Long> {
    }
}
