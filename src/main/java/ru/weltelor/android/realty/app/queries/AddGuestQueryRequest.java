/*
 * Stores a query in the guest's local history instead of on the server. call() reads the stored
 * count and throws ApiStatusException with code 1000 when it equals 50. Otherwise it adds the
 * name, rubric params, params and description, and returns null.
 */
package ru.weltelor.android.realty.app.queries;

import org.json.JSONException;

import ru.weltelor.android.realty.api.ApiStatusException;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.BaseCallable;
import ru.weltelor.android.realty.model.objects.ParamsDesc;

/**
 * Добавление запроса в список сохраненных гостя.
 */
public final class AddGuestQueryRequest extends BaseCallable {

    final DataRepository owner;
    final String name;
    final RubricParams rubricParams;
    final Params params;
    final ParamsDesc paramsDesc;

    public AddGuestQueryRequest(DataRepository owner, String name, RubricParams rubricParams, Params params, ParamsDesc paramsDesc) {
        this.owner = owner;
        this.name = name;
        this.rubricParams = rubricParams;
        this.params = params;
        this.paramsDesc = paramsDesc;
    }

    @Override
    public Object call() throws JSONException, ApiStatusException {
        int cnt = owner.history.getQueriesCount();
        // Equality check: at 49 stored queries the add goes through and makes 50, so the next call
        // throws.
        if (cnt == 50) {
            throw new ApiStatusException(1000L, "Max size of guest storage reached!");
        }

        // JSONException from the store propagates out of call().
        owner.history.addQuery(name, rubricParams, params, paramsDesc);

        return null;
    }
}
