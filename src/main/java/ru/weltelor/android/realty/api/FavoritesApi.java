/*
 * Removes ads from favorites in one call. The rubric parameters plus an "AdvIDs" list are sent as
 * a "Favorites_Remove" RealtyRequest through the client, and the response's removedFavorite
 * selection state is returned.
 */
package ru.weltelor.android.realty.api;

import java.util.List;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseRemoveFavorite;
import ru.weltelor.android.realty.model.objects.SelectionState;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;

public final class FavoritesApi extends BaseApi {
    public FavoritesApi(ApiClient client) {
        super(client);
    }

    public final SelectionState removeFavorites(RubricParams rubricParams, List<Long> advIds) throws Exception {
        Params params = rubricParams.toParams();
        // The ids are sent as one list parameter named "AdvIDs", the same name that MyAdvApi uses.
        params.addList("AdvIDs", advIds);
        RealtyRequest request = new RealtyRequest("3", "Favorites_Remove", params, ResponseRemoveFavorite.class, "Realty_Favs_Remove");
        return this.getClient().execute(request, ResponseRemoveFavorite.class).removedFavorite;
    }
}
