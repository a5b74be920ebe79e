/*
 * Shows, as a pull-to-refresh list, the rubrics that hold favorites, with counts taken from a
 * stats summary loaded through the my-ads repository. loadFavorites checks connectivity and
 * authorization, then subscribes to the stats loader and starts a load. update receives the result
 * and stores it in rubric for refreshList, or shows an error in the empty view. Three favorites
 * caches are observed from onCreate to onDestroy; their results either patch the count of the last
 * tapped rubric or clear statsLoaded so the next onStart reloads. Lifecycle bit flags record which
 * setup steps ran, so each teardown undoes only those.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.myads.MyAdsRepository;
import ru.weltelor.android.realty.app.favorites.FavoritesRepository;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.SwipeRefreshScrollListener;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.model.objects.RubricStats;
import ru.weltelor.android.realty.model.objects.SelectionState;
import ru.weltelor.android.realty.model.objects.StatsSummary;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.adapter.CategoriesAdapter;
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.realty.ui.contract.RubricView;
import ru.weltelor.android.utils.library.view.EmptyView;

public class FavRubricsFragment extends BaseFragment implements AdapterView.OnItemClickListener, Observer, PanelView.PanelListener {

    protected ListView listView;
    protected CategoriesAdapter adapter;
    protected EmptyView emptyView;
    protected RubricView controller;
    protected AdvertListView formListener;
    protected StatsSummary rubric;
    private SwipeRefreshLayout refreshLayout;
    private View.OnClickListener retryClickListener, reloadClickListener, authClickListener;
    private String emptyText, emptyNewSearchText, errorButtonText;
    private RubricPath selectedRubric;
    /**
     * Set only by a successful stats result and cleared whenever a favorites change cannot be
     * patched in place; onStart uses it to choose between a full reload and redrawing the cached
     * summary.
     */
    private boolean statsLoaded = false;

    private static final String S_NAME = "FavRubricsFragment";

    /**
     * Distinct powers of two so they combine in one flag set; each setup callback adds its bit and
     * the matching teardown acts only if the bit is present, then toggles it off so a repeated
     * call does nothing.
     */
    private static final int O_ATTACH = 1;
    private static final int O_CREATE = 2;
    private static final int O_CREATE_VIEW = 4;
    private static final int O_ACTIVITY_CREATED = 8;
    private static final int O_START = 16;

    @Override
    protected final String getScreenName() {
        return S_NAME;
    }

    @Override
    public final void onHidden() {
        // Reloads the stats, then drops the panel listener that the auth button may have
        // registered.
        loadFavorites();
        errorHandler.removePanelListener(this);
    }

    /**
     * Writes a new favorites count into the cached stats of the rubric last opened from the list,
     * so the list is correct on return without a reload. If no rubric was tapped, or the summary
     * has no entry for its path, it clears statsLoaded instead so onStart reloads. Example: a
     * tapped rubric showing 3 favorites gets a result of 2 and shows 2; a result of 0 makes the
     * mapper drop the row on the next refreshList.
     */
    private void updateRubricCount(long favorites) {
        if (selectedRubric != null) {
            String path = selectedRubric.path;
            RubricStats current = rubric.rubricStats.get(path);
            if (current != null) {
                current.favorites = favorites;
            } else {
                statsLoaded = false;
            }
        } else {
            statsLoaded = false;
        }
    }

    private void refreshList() {
        // The empty state is prepared first, so if the mapper accepts no entries the list shows
        // the no-favorites message with its new-search button.
        showEmptyView();
        adapter.updateCategories(rubric.rubricStats);
    }

    private boolean hasItems() {
        return adapter.getItems().size() > 0;
    }

    private void loadFavorites() {
        // Offline with rows already shown only stops the refresh spinner and toasts, keeping the
        // list; offline with nothing shown puts a reload button in the empty view.
        if (!App.getConnectionMonitor().checkOnline(false)) {
            if (hasItems()) {
                refreshLayout.setRefreshing(false);
                Toast.makeText(getContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
            } else {
                emptyView.showEmptyWithAction(getString(R.string.error_connection), errorButtonText, reloadClickListener);
            }
        } else if (!App.isAuthorized()) {
            emptyView.showEmptyWithAction(getString(R.string.favorites_auth_failed_text), getString(R.string.not_logged_button), authClickListener);
        } else {
            // The loading indicator appears only for an empty list, so a swipe refresh keeps the
            // current rows visible.
            if (!hasItems()) {
                emptyView.showLoading("");
            }
            // Subscribing before starting the load ensures the result reaches update, which
            // removes this observer after the first stats result; onStop removes it as well.
            App.getMyAdsRepository().statsLoader.holder.addObserver(this);
            App.getMyAdsRepository().loadStats(BaseParams.createDefault());
        }
    }

    private void showEmptyView() {
        emptyView.showEmptyWithAction(emptyText, emptyNewSearchText, retryClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is set and the flag recorded only if onAttach completed.
        if (hasFlag(O_ATTACH)) {
            setTitleRes(R.string.title_favourites);
            addFlag(O_ACTIVITY_CREATED);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity act = getActivity();
        // The host activity must implement both RubricView and AdvertListView; a failed cast is
        // rethrown with the activity's description in the message.
        try {
            controller = (RubricView) act;
            formListener = (AdvertListView) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement IMyController, IFormActionListener");
        }
        addFlag(O_ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only entries with a rubric, other than the "change" entry, and with at least one
        // favorite become rows; each row carries the favorites count and 0 for the other count.
        adapter = new CategoriesAdapter(getActivity(), new CategoriesAdapter.CategoryMapper() {
            @Override
            public final boolean accepts(RubricStats src) {
                return src.rubric != null && !src.rubric.equals("change") && src.favorites > 0L;
            }

            @Override
            public final CategoriesAdapter.CategoryItem createItem(RubricStats src) {
                return new CategoriesAdapter.CategoryItem(src.rubric, 0L, src.favorites);
            }
        });
        emptyText = getString(R.string.favorites_empty_text);
        emptyNewSearchText = getString(R.string.favorites_empty_new_search);
        errorButtonText = getString(R.string.error_button);

        retryClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Empty-view action: opens page 1 through the host.
                formListener.showPage(1);
            }
        };
        authClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Login action: registers this fragment as the panel listener; it is removed again
                // in onHidden and onDestroy.
                errorHandler.setPanelListener(FavRubricsFragment.this);
            }
        };
        reloadClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                loadFavorites();
            }
        };

        // The favorites caches are observed for the fragment's whole created life, unlike the
        // stats loader, which is observed only from the start of a load until its result arrives
        // or onStop runs.
        App.getFavoritesRepository().favoriteCache.holder.addObserver(this);
        App.getFavoritesRepository().remarkCache.holder.addObserver(this);
        App.getFavoritesRepository().listCache.holder.addObserver(this);

        addFlag(O_CREATE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_refreshable_list, container, false);
        //View
        emptyView = (EmptyView) v.findViewById(R.id.empty);
        // The empty view starts in the no-favorites state until onStart decides whether to load.
        showEmptyView();

        listView = (ListView) v.findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.basic_light_gray)));
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));
        listView.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        refreshLayout.setColorSchemeResources(R.color.accent);
        listView.setOnScrollListener(new SwipeRefreshScrollListener(refreshLayout));

        addFlag(O_CREATE_VIEW);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the panel listener and cache subscriptions only if onCreate finished.
        if (hasFlag(O_CREATE)) {
            errorHandler.removePanelListener(this);
            App.getFavoritesRepository().favoriteCache.holder.deleteObserver(this);
            App.getFavoritesRepository().remarkCache.holder.deleteObserver(this);
            App.getFavoritesRepository().listCache.holder.deleteObserver(this);

            toggleFlag(O_CREATE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (hasFlag(O_CREATE_VIEW)) {
            // The scroll listener holds the refresh layout, so it is detached together with the
            // view.
            listView.setOnScrollListener(null);

            toggleFlag(O_CREATE_VIEW);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (hasFlag(O_ATTACH)) {
            controller = null;
            formListener = null;

            toggleFlag(O_ATTACH);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The tapped rubric is remembered so later favorites results can patch its count through
        // updateRubricCount.
        selectedRubric = ((CategoriesAdapter.CategoryItem) parent.getAdapter().getItem(position)).item;
        controller.onRubricClosed(RubricParams.fromRubricItem(selectedRubric));
    }

    @Override
    public void onStart() {
        super.onStart();

        // On each start, stats are reloaded if invalidated, otherwise redrawn from the cached
        // summary. Swipe-to-refresh is enabled only while rows exist; after an asynchronous load,
        // update sets it again.
        if (!statsLoaded) {
            loadFavorites();
        } else {
            refreshList();
        }
        refreshLayout.setEnabled(hasItems());

        addFlag(O_START);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (hasFlag(O_START)) {
            // Pending stats requests are cancelled and the observer removed, so no result is
            // applied while the fragment is stopped.
            App.getMyAdsRepository().statsLoader.cancelAll();
            App.getMyAdsRepository().statsLoader.holder.deleteObserver(this);

            toggleFlag(O_START);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every observed source is a ResultHolder; the branches below choose by its concrete type.
        RequestManager.ResultHolder holder = (RequestManager.ResultHolder) observable;
        FlurryLogger.logDataUpdate(S_NAME, holder);

        if (observable instanceof MyAdsRepository.StatsTask) {
            App.getMyAdsRepository().statsLoader.holder.deleteObserver(this);

            // Starting from an empty summary means a failed load leaves rubric empty rather than
            // stale.
            rubric = new StatsSummary();
            TimedResult result = ((MyAdsRepository.StatsTask) observable).result;
            refreshLayout.setRefreshing(false);

            if (result.errorCode == 0L) {
                rubric = (StatsSummary) result.result;
                statsLoaded = true;
                refreshList();
                refreshLayout.setEnabled(hasItems());
            } else {
                String message = getString(R.string.fav_stats_load_failed);
                statsLoaded = false;
                emptyView.showEmptyWithAction(message, errorButtonText, reloadClickListener);
                // With no rows the error is shown inside the empty view; otherwise it is shown
                // separately and the existing rows stay.
                if (adapter.getItems().size() == 0) {
                    navigationController.showErrorIn(result.errorCode, emptyView, message);
                } else {
                    navigationController.showError(result.errorCode, message);
                }
            }
        } else if (observable instanceof FavoritesRepository.RemarkCache) {
            TimedResult result = ((FavoritesRepository.RemarkCache) observable).result;
            if (result.errorCode == 0L) {
                // The result's lastId becomes the new favorites count of the tapped rubric.
                updateRubricCount(((SelectionState) result.result).lastId);
            }
        } else if (observable instanceof FavoritesRepository.FavIdCache) {
            TimedResult result = ((FavoritesRepository.FavIdCache) observable).result;
            if (result.errorCode == 0L) {
                // A successful change to favorite ids invalidates the stats as a whole, so the
                // next onStart reloads them instead of patching.
                statsLoaded = false;
            }
        } else if (observable instanceof FavoritesRepository.SnapshotListCache) {
            TimedResult result = ((FavoritesRepository.SnapshotListCache) observable).result;
            if (result.errorCode == 0L) {
                updateRubricCount(((ExtendedQuery) result.result).count);
            }
        }
    }

    /**
     * The swipe gesture reloads; the spinner is stopped in update, or in the offline branch of
     * loadFavorites.
     */
    private final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public final void onRefresh() {
            loadFavorites();
        }
    }
}
