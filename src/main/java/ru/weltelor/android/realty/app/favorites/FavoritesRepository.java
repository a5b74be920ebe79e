/*
 * Wraps the favorites server calls in request managers: the constructor builds one RequestManager
 * per result kind, two of them ExclusiveRequester instances, and gives all of them one
 * ListenerAdapter created from the same FavoritesApi. Each public method hands its manager an
 * ApiCallable and returns the manager's boolean answer. The callable's getCacheKey string is the
 * same as the tag given to the request it builds, and where the method passes a key, the result is
 * filed under it. Request parameters are assembled inside call(), from values the method captured.
 */
package ru.weltelor.android.realty.app.favorites;

import android.text.TextUtils;

import java.util.List;

import ru.weltelor.android.realty.api.FavoritesApi;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseAddFavorite;
import ru.weltelor.android.realty.api.response.ResponseSnapshotList;
import ru.weltelor.android.realty.app.ApiCallable;
import ru.weltelor.android.realty.app.ExclusiveRequester;
import ru.weltelor.android.realty.app.ListenerAdapter;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.model.objects.AdvList;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.realty.model.objects.IdListWithName;
import ru.weltelor.android.realty.model.objects.NamedId;
import ru.weltelor.android.realty.model.objects.SelectionState;
import ru.weltelor.android.realty.model.objects.TimedFlag;

public final class FavoritesRepository {

    /**
     * The holder classes are inner (non-static) classes, so they can only be created with an
     * enclosing repository, as the constructor does; each fixes the key and value types its
     * manager works with.
     */
    public final class FavIdCache extends RequestManager.ResultHolder<Long, TimedFlag> {
    }

    public final class RemarkCache extends RequestManager.ResultHolder<IdListWithName, SelectionState> {
    }

    public final class FavFlagCache extends RequestManager.ResultHolder<NamedId, Boolean> {
    }

    public final class InfoCache extends RequestManager.ResultHolder<Void, AdvList> {
    }

    public final class SnapshotListCache extends RequestManager.ResultHolder<Void, ExtendedQuery> {
    }

    /**
     * Keyed by advert id; addFavorite files its result under the advId it was given.
     */
    public RequestManager<Long, TimedFlag> favoriteCache;
    /**
     * Keyed by the removed id list together with its name, as passed by removeFavorites.
     */
    public RequestManager<IdListWithName, SelectionState> remarkCache;
    public RequestManager<NamedId, Boolean> favFlagCache;
    /**
     * Void key: snapshot loads are not told apart by key, and loadSnapshot passes none.
     */
    public RequestManager<Void, ExtendedQuery> listCache;
    private RequestManager<Void, AdvList> infoCache;

    FavoritesApi api;

    public FavoritesRepository(FavoritesApi api) {
        this.api = api;
        // One listener instance is shared by all five managers, so each reports through the same
        // adapter built on this api.
        ListenerAdapter listener = new ListenerAdapter(api);

        favoriteCache = new RequestManager<Long, TimedFlag>(
                new FavIdCache(), TimedFlag.class, Long.class);
        favoriteCache.listener = listener;

        remarkCache = new RequestManager<IdListWithName, SelectionState>(
                new RemarkCache(), SelectionState.class, IdListWithName.class);
        remarkCache.listener = listener;

        favFlagCache = new RequestManager<NamedId, Boolean>(
                new FavFlagCache(), Boolean.class, NamedId.class);
        favFlagCache.listener = listener;

        infoCache = new ExclusiveRequester<Void, AdvList>(
                new InfoCache(), AdvList.class, true);
        infoCache.listener = listener;

        listCache = new ExclusiveRequester<Void, ExtendedQuery>(
                new SnapshotListCache(), ExtendedQuery.class, true);
        listCache.listener = listener;
    }

    public boolean addFavorite(final RubricParams rubric, final long advId) {
        return favoriteCache.execute(new ApiCallable() {
            @Override public Object getCacheKey() {
                return "Realty_Favs_Add";
            }

            @Override public Object call() throws Exception {
                Params params = rubric.toParams();
                // The advert id is added after the rubric fields, under the server parameter name
                // AdvID.
                params.addLong("AdvID", advId);
                RealtyRequest request = new RealtyRequest("3", "Favorites_Add",
                        params, ResponseAddFavorite.class, "Realty_Favs_Add");
                // Only the favorite field of the parsed response is returned, which the manager
                // receives as the result for advId.
                return api.getClient().execute(
                        request, ResponseAddFavorite.class)
                        .favorite;
            }
        }, advId);
    }

    public boolean removeFavorites(final RubricParams rubric, final List<Long> ids, final String name) {
        return remarkCache.execute(new ApiCallable() {
            @Override public Object getCacheKey() {
                return "Realty_Favs_Remove";
            }

            @Override public Object call() throws Exception {
                // Removal goes through FavoritesApi directly rather than building a RealtyRequest
                // here; the same ids and name also form the IdListWithName key passed below.
                return api.removeFavorites(rubric, ids);
            }
        }, new IdListWithName(ids, name));
    }

    public boolean loadSnapshot(final RubricParams rubric, final Params filterParams,
                                final String snapshotKey) {
        return listCache.execute(new ApiCallable() {
            @Override public Object getCacheKey() {
                return "Realty_Favs_LoadSnapshot";
            }

            @Override public Object call() throws Exception {
                Params params = rubric.toParams();
                // Filter params are added after the rubric params, into the same Params object.
                params.addAll(filterParams);
                // ss_key is sent only when a snapshot key is given; null or empty omits it.
                if (!TextUtils.isEmpty(snapshotKey)) {
                    params.addString("ss_key", snapshotKey);
                }
                RealtyRequest request = new RealtyRequest("3", "FavoritesSnapshot",
                        params, ResponseSnapshotList.class, "Realty_Favs_LoadSnapshot");
                return api.getClient().execute(
                        request, ResponseSnapshotList.class)
                        .snapshotList;
            }
        });
    }

}
