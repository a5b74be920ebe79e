/*
 * Loads the rubric structure as a SearchParamsSet through one ExclusiveRequester. loadRubrics
 * hands it a callable that either parses JSON kept in the app's rubric prefs or calls the
 * "Rubrics" method through the catalog API client and stores the raw response text for later
 * calls. The constructor creates the requester and attaches the API listener adapter, so it must
 * run before loadRubrics.
 */
package ru.weltelor.android.realty.app.rubrics;

import org.json.JSONObject;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.CatalogApi;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.parsers.RubricsResponse;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseRubrics;
import ru.weltelor.android.realty.app.ApiCallable;
import ru.weltelor.android.realty.app.ExclusiveRequester;
import ru.weltelor.android.realty.app.ListenerAdapter;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;

/**
 * Репозиторий загрузки структуры рубрик.
 */
public final class RubricRepository {
    public RequestManager<Void, SearchParamsSet> rubrics;
    protected CatalogApi api;

    /**
     * Начать загрузку структуры рубрик.
     *
     * @param useCache Использовать ли для получения результата кэш.
     */
    public final boolean loadRubrics(final boolean useCache) {
        return rubrics.execute(new ApiCallable() {
            @Override
            public Object getCacheKey() {
                return "Realty_Rubric_Load";
            }

            @Override
            public Object call() throws Exception {
                // Local copy of the field, read when the callable runs rather than when the
                // callable is created.
                CatalogApi api = RubricRepository.this.api;
                SearchParamsSet result;
                // The key Long.parseLong("74") is the same key the network path writes under and
                // equals the regid sent there, so the stored copy is the last fetched response for
                // that same parameter.
                if (useCache && App.getRubricPrefs().exists(Long.parseLong("74"))) {
                    RubricsResponse response = new RubricsResponse();
                    response.parse(new JSONObject(App.getRubricPrefs().read(Long.parseLong("74"))));
                    result = response.rubrics;
                } else {
                    Params params = new Params();
                    params.addString("regid", "74");

                    String cacheKey = "Realty_Rubric_Load";

                    RealtyRequest request = new RealtyRequest("3", "Rubrics", params, ResponseRubrics.class, cacheKey);

                    ResponseRubrics raw = api.getClient().execute(request, ResponseRubrics.class);

                    // Stored even when useCache was true but nothing was saved yet, so a later
                    // cached load reads this text instead of calling the API.
                    App.getRubricPrefs().write(Long.parseLong("74"), raw.getText());
                    result = raw.rubrics;
                }
                return result;
            }
        });
    }

    public RubricRepository(final CatalogApi api) {
        this.api = api;

        ListenerAdapter adapter = new ListenerAdapter(api);

        rubrics = new ExclusiveRequester<Void, SearchParamsSet>(new RubricSource(), SearchParamsSet.class, false);
        rubrics.listener = adapter;
    }

    /**
     * Обработчик результата загрузки рубрик.
     */
    public final class RubricSource extends RequestManager.ResultHolder<Void, SearchParamsSet> {}
}
