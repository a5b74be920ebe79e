/*
 * Shows search results as a paged, infinitely scrolling list of ads that can be refreshed by
 * swiping. It loads them through the shared search repository. Rubric, search params and
 * description are read from the arguments or the saved state, the adapter is built in onCreate and
 * the views are wired in onCreateView. In onStart the fragment subscribes to search results and
 * asks for page 1 if nothing has loaded yet. loadPage only sends a request; the answer arrives in
 * update, which replaces or appends rows, stores the page number and the continuation key, and
 * decides whether more pages exist. update also applies favorite, remark and detail results from
 * other caches to the matching row. The numeric flags 1, 2, 4 and 16 record which registrations
 * were made, so each teardown method undoes only what its setup did.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.util.BoundingBoxE6;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.favorites.FavoritesRepository;
import ru.weltelor.android.realty.app.search.SearchRepository;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.SwipeRefreshScrollListener;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvList;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.realty.model.objects.IdListWithName;
import ru.weltelor.android.realty.model.objects.NamedId;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.adapter.AdsAdapter;
import ru.weltelor.android.utils.library.ViewAnimator;
import ru.weltelor.android.utils.library.view.DividerItemDecoration;
import ru.weltelor.android.utils.library.view.EmptyView;

/**
 * Фрагмент со списком результатов поиска.
 */
public class SearchResultListFragment extends CommonSearchResultFragment.SortableChildFragment implements Observer {

    /**
     * Bundle keys shared by newArguments and onSaveInstanceState, so onCreate can read first-time
     * arguments and restored state through the same readers.
     */
    private static final String ARG_RUBRIC = "RubricParams";
    private static final String ARG_PARAMS = "Params";
    private static final String ARG_PARAMS_DESC = "ParamsDesc";
    private static final String STATE_SELECTED_ADV = "SelectedAdv";

    private RubricParams rubricParams;
    private Params searchParams;
    private ParamsDesc paramsDesc;
    private String emptyText;
    private String emptyButtonText;
    private String errorButtonText;
    private View.OnClickListener retryClickListener;
    private View.OnClickListener emptyButtonListener;

    /**
     * page is the page number taken from the last successful result, and the next page is
     * requested as page + 1. lastQuery is the continuation key from that result; an empty string
     * starts a fresh search.
     */
    private long page = 0;
    private String lastQuery = "";
    // удалось загрузить
    private boolean loaded = false;
    // можно ли загрузить еще данные
    private boolean hasMore = false;

    /**
     * Its autoLoad flag is turned off by offline or failed loads and turned back on by
     * showLoading.
     */
    private InfiniteScrollListener scrollListener;
    private AdsAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Selection restored from saved state. findSelectedIndex uses it when page 1 arrives or
     * onStart runs, and update then clears it.
     */
    private AdvShort selectedAdv;
    private EmptyView emptyView;

    /**
     * Id of the ad whose context menu is open. onCreateContextMenu sets it, and
     * onContextItemSelected uses it and resets it to 0, because the menu item alone does not carry
     * the ad.
     */
    long selectedAdvId;

    /**
     * Returns the parsed value only when params is non-null, has the key and the value parses.
     * Otherwise it returns the default: for example AreaUnit "3" gives 3, while "abc" throws
     * NumberFormatException, which is caught, so the default is kept.
     */
    private static long parseLongParam(Params params, String name, long defaultValue) {
        try {
            if (params != null && params.containsKey(name)) {
                defaultValue = Long.parseLong(params.get(name));
            }
        } catch (NumberFormatException ex) {
            String.format("Can't parse to long param '%s' with value '%s'", name, params.get(name));
        }
        return defaultValue;
    }

    /**
     * Rubric and description are stored only when non-null. The search params are always stored,
     * even when null, and the readers return null for absent keys.
     */
    public static Bundle newArguments(RubricParams rubricParams, Params searchParams,
                                      ParamsDesc paramsDesc) {
        final Bundle arguments = new Bundle();
        if (rubricParams != null) {
            arguments.putParcelable(ARG_RUBRIC, rubricParams);
        }
        arguments.putParcelable(ARG_PARAMS, searchParams);
        if (paramsDesc != null) {
            arguments.putParcelable(ARG_PARAMS_DESC, paramsDesc);
        }
        return arguments;
    }

    @Override
    protected final String getScreenName() {
        return "SearchResultListFrag";
    }

    /**
     * The search results holder that onStart subscribes to and onStop unsubscribes from.
     */
    @Override
    public final Observable getObservable() {
        return App.getSearchRepository().searchParamsCache.holder;
    }

    // альтернатива notifyItemChanged
    private void refreshItem(int position) {
        // Positions outside the list, such as -1 when nothing was selected before, are ignored. A
        // bound holder only has its selection background redrawn. A row without a holder is
        // notified, so it rebinds when it appears.
        if (position >= 0 && position < adapter.items.size()) {
            final AdsAdapter.AdvViewHolder holder = (AdsAdapter.AdvViewHolder)
                    recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                // частичное обновление
                holder.setSelectedBackground(position);
            } else {
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Обновляет отметку избранного у объявления по результату запроса.
     */
    private void updateFavorite(long advId, long parentId, boolean status) {
        // update passes the request's error code as parentId, so any nonzero value leaves the row
        // untouched.
        if (parentId != 0) {
            return;
        }
        if (adapter == null || advId == 0) {
            return;
        }
        // An ad that is no longer in the list (index -1) is skipped.
        final int position = adapter.indexOfId(advId);
        if (position == -1) {
            return;
        }
        final AdvShort adv = adapter.getItem(position);
        if (adv == null) {
            return;
        }
        // The model is changed first so that a later rebind shows the new state. A visible holder
        // is then patched directly instead of being notified.
        adv.favorite = status;
        // сбрасываем примечание
        adv.favRemark = "";
        // обновляем бинд
        final AdsAdapter.AdvViewHolder holder = (AdsAdapter.AdvViewHolder)
                recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.setItemSelected(status);
            holder.hideNote();
        }
    }

    private void applyItemBackground(View recyclerView) {
        // In dual-pane mode the list gets a right border next to the details pane; 0 clears the
        // background.
        final int res = dualPane ? R.drawable.list_item_border_right : 0;
        recyclerView.setBackgroundResource(res);
    }

    /**
     * Each reader returns null when its key is absent from the bundle.
     */
    private static RubricParams readRubricParams(Bundle args) {
        return (RubricParams) args.getParcelable(ARG_RUBRIC);
    }

    private static Params readParams(Bundle args) {
        return (Params) args.getParcelable(ARG_PARAMS);
    }

    private static ParamsDesc readParamsDesc(Bundle args) {
        return (ParamsDesc) args.getParcelable(ARG_PARAMS_DESC);
    }

    /**
     * sameLocation true shows a spinner in the empty view, which showLoading uses while there are
     * no rows. false shows the empty text with a button that reruns the parent query.
     */
    private void showEmpty(boolean sameLocation) {
        recyclerView.setVisibility(View.GONE);
        if (sameLocation) {
            emptyView.showLoading("");
        } else {
            emptyView.showEmptyWithAction(emptyText, emptyButtonText, emptyButtonListener);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * When rows appear while the list is hidden, it crossfades in. Swipe refresh is enabled only
     * when there are rows, so an empty screen cannot be pulled.
     */
    private void updateViewState() {
        final boolean hasAdvs = hasAdvs();
        if (hasAdvs) {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                ViewAnimator.crossfade(recyclerView, emptyView,
                        getResources().getInteger(R.integer.short_anim_time));
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            showEmpty(false);
        }
        refreshLayout.setEnabled(hasAdvs);
    }

    private boolean hasAdvs() {
        return adapter.items.size() > 0;
    }

    /**
     * True while a search request is running. The scroll and refresh listeners check it so they do
     * not send a second request.
     */
    private static boolean isSearchLoading() {
        return App.getSearchRepository().searchParamsCache.hasRunningTask();
    }

    /**
     * Falls back to 0 when there is no saved selection or the saved ad is not among the loaded
     * rows. It returns 0 even for an empty list, so callers must check the range.
     */
    private int findSelectedIndex() {
        if (selectedAdv != null) {
            final int index = adapter.indexOfId(selectedAdv.advId);
            if (index >= 0) {
                return index;
            }
        }
        // первый по порядку выбираем автоматически
        return 0;
    }

    /**
     * Сброс к изначальному виду.
     */
    private void resetPaging() {
        // Returns the paging fields to their initial values, so the next result is treated as a
        // fresh first load.
        page = 0;
        lastQuery = "";
        loaded = false;
        hasMore = false;
    }

    /**
     * With rows and a swipe in progress, the top spinner shows progress and the footer is hidden.
     * Otherwise the footer at the last adapter position becomes a plain spinner with no error.
     * With no rows, the whole screen shows the spinner and refresh is disabled. autoLoad is turned
     * back on because a failure may have turned it off.
     */
    private void showLoading() {
        if (hasAdvs()) {
            if (refreshLayout.isRefreshing()) {
                adapter.hideFooter();
            } else {
                adapter.footerShown = true;
                adapter.failed = false;
                adapter.message = null;
                adapter.notifyItemChanged(adapter.getItemCount() - 1);
            }
        } else {
            refreshLayout.setEnabled(false);
            showEmpty(true);
        }
        scrollListener.autoLoad = true;
    }

    /**
     * Для случая отсутствия загруженных объявлений: полноэкранный режим.
     * Для случая уже загруженных: для режима SwipeRefresh - спиннер, для постраничной пагинации
     * с автоподгрузкой - спиннер внутри списка.
     */
    protected final void loadPage(long page, String query) {
        // Only sends the request; update receives the answer. For example, page 3 with key "k"
        // adds limit=50 and page=3 to the params and calls loadSnapshots(rubricParams, params,
        // "k").
        if (App.getConnectionMonitor().isOnline()) {
            showLoading();
            final SearchRepository searchRepository = App.getSearchRepository();
            final Params params = new Params(searchParams.pairs);
            // Sort order and direction are sent only when the parent has a sort selected.
            if (parent.getSortState().hasSelection()) {
                params.addString("order", parent.getSortState().getSelectedLabel());
                params.addString("dir", parent.getSortState().getDirection());
            }
            params.addInt("limit", 50);
            params.addLong("page", page);
            searchRepository.loadSnapshots(rubricParams, params, query);
        } else {
            // Offline with rows: a swipe in progress is stopped with a toast, otherwise the footer
            // shows its message. Offline without rows: the empty view shows a connection error
            // with a retry button. In both cases autoLoad is turned off, so further scrolling does
            // not keep retrying.
            final boolean hasAdvs = hasAdvs();
            if (hasAdvs) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getContext(), R.string.error_connection,
                            Toast.LENGTH_LONG).show();
                } else {
                    adapter.showFooterMessage((String) null);
                }
            } else {
                refreshLayout.setEnabled(false);
                emptyView.showEmptyWithAction(getString(R.string.error_connection), errorButtonText,
                        retryClickListener);
            }
            scrollListener.autoLoad = false;
        }
    }

    @Override
    public final void checkAuth(Bundle arguments) {
        // Rereads everything from the given arguments, resets the area format, clears the list and
        // restarts at page 1. rubricParams.deal is read, so the arguments must carry a rubric.
        rubricParams = readRubricParams(arguments);
        searchParams = readParams(arguments);
        paramsDesc = readParamsDesc(arguments);

        final long areaUnit = parseLongParam(searchParams, "AreaUnit",
                App.getAppSettings().getDefaultAreaUnit());
        final String dealCode = rubricParams.deal;

        adapter.setArea(dealCode, areaUnit);
        adapter.clear();

        resetPaging();
        loadPage(1, "");
    }

    /**
     * Применяет ограничивающую рамку к параметрам поиска.
     */
    @Override
    public final void applyBounds(BoundingBoxE6 bb) {
        // Only changes the stored params; the new bounds take effect on the next loadPage.
        searchParams.setBoundingBox(bb);
    }

    /**
     * Обновляет данные авторизации.
     */
    @Override
    public final void onHidden() {
        // Reloads the token from auth storage and enables long clicks, which open the favorites
        // menu, only for an authorized user.
        rubricParams.token = App.getAuthManager().storage.loadAuth().token;
        adapter.canLongClick = App.isAuthorized();
    }

    /**
     * Сообщаем адаптеру о смене режима отслеживания для перерисовки соответствующей ячейки.
     */
    @Override
    protected final void onDualPaneChanged(boolean dualPane) {
        super.onDualPaneChanged(dualPane);
        // Before onCreate or onCreateView there is nothing to restyle, so only the flag is
        // recorded by the superclass.
        if (recyclerView != null && adapter != null) {
            applyItemBackground(recyclerView);
            adapter.setTabletMode(dualPane);
        }
    }

    @Override
    public final void onActivated() {
        // Both activation and deactivation clear the list and reload page 1 from scratch.
        onDeactivated();
    }

    @Override
    public final void onDeactivated() {
        adapter.clear();
        resetPaging();
        loadPage(1, "");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Flag 1 marks attachment and is cleared in onDetach.
        addFlag(1);
    }

    /** Нажатие по элементу контекстного меню списка. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        // Item ids 1 and 2 are the ones added in onCreateContextMenu. The request is sent only
        // when online, and its result comes back through the favorites caches observed in update.
        switch (item.getItemId()) {
            // Добавить в избранное
            case 1:
                if (App.getConnectionMonitor().checkOnline(true)) {
                    App.getFavoritesRepository().addFavorite(rubricParams, selectedAdvId);
                }
                // Reset whether or not the request was sent, so a stale id never reaches a later
                // menu.
                selectedAdvId = 0;
                break;
            // Убрать из избранного
            case 2:
                if (App.getConnectionMonitor().checkOnline(true)) {
                    // Removal takes a list, so a one-element list with the chosen id is passed
                    // along with this screen's name.
                    App.getFavoritesRepository().removeFavorites(rubricParams, new ArrayList<Long>() {{
                        add(selectedAdvId);
                    }}, getScreenName());
                }
                selectedAdvId = 0;
                break;
            default:
                ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These four holders are observed for the whole life of the fragment and removed in
        // onDestroy under flag 2. The search results holder is handled separately in onStart and
        // onStop.
        App.getFavoritesRepository().favoriteCache.holder.addObserver(this);
        App.getFavoritesRepository().remarkCache.holder.addObserver(this);
        App.getFavoritesRepository().favFlagCache.holder.addObserver(this);
        App.getSearchRepository().detailsCache.holder.addObserver(this);

        emptyText = getString(R.string.empty);
        emptyButtonText = getString(R.string.sr_empty_button_text);
        errorButtonText = getString(R.string.error_button);
        // The retry button restarts at page 1 with an empty continuation key.
        retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage(1, "");
            }
        };
        // The empty-result button hands control back to the parent to run the query again.
        emptyButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.performQuery();
            }
        };

        // Saved state takes precedence over the arguments because it also carries the selected ad.
        final Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (bundle != null) {
            rubricParams = readRubricParams(bundle);
            searchParams = readParams(bundle);
            paramsDesc = readParamsDesc(bundle);
            selectedAdv = (AdvShort) bundle.getParcelable(STATE_SELECTED_ADV);
        }

        final long areaUnit = parseLongParam(searchParams, "AreaUnit",
                App.getAppSettings().getDefaultAreaUnit());

        // The adapter reports row clicks, footer clicks for the next page, and this fragment to
        // it.
        adapter = new AdsAdapter(
                getActivity(),
                new ItemClickListener(),
                new NextPageClickListener(),
                this
        );
        // rubricParams must be non-null here as well.
        final String dealCode = rubricParams.deal;
        adapter.setArea(dealCode, areaUnit);

        scrollListener = new InfiniteScrollListener();

        // parent is needed from here on, for bounds and later for showing ads.
        if (parent == null) {
            throw new IllegalStateException();
        }
        // Outside nearby search, extractBoundingBox is called on the params before any page is
        // requested.
        if (!parent.nearbySearch) {
            searchParams.extractBoundingBox();
        }

        // Flag 2 tells onDestroy that the observers above were registered.
        addFlag(2);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The position comes from the row's layout params; NO_POSITION means the row is not bound
        // to an adapter item, and then no menu items are added.
        final int position =
                ((RecyclerView.LayoutParams) v.getLayoutParams()).getViewAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            final AdvShort selObj = adapter.getItem(position);
            menu.setHeaderTitle(selObj.address);
            // The menu offers only the action that fits the current flag: remove (id 2) for a
            // favorite, add (id 1) otherwise.
            if (selObj.favorite) {
                // Убрать из избранного
                menu.add(0, 2, 0, R.string.favorites_remove);
            } else {
                // Добавить в избранное
                menu.add(0, 1, 0, R.string.favorites_add);
            }
            selectedAdvId = selObj.advId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getChangeFlags();
        final View view = inflater.inflate(R.layout.common_recycler_list, container, false);

        // Tablet mode and long-click permission are applied before the adapter is attached.
        adapter.setTabletMode(dualPane);
        adapter.canLongClick = App.isAuthorized();

        emptyView = (EmptyView) view.findViewById(R.id.empty);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        final RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getContext());
        recyclerView.addItemDecoration(itemDecoration);

        // Two scroll listeners are attached: one for infinite loading and one that coordinates
        // with swipe refresh. onDestroyView clears both.
        recyclerView.addOnScrollListener(scrollListener);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        refreshLayout.setColorSchemeResources(R.color.accent);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // The trigger distance is 128 dp converted to pixels; for example, density 2.0 gives 256
        // px.
        final int offsetStart = (int) (dm.density * 128f);
        refreshLayout.setDistanceToTriggerSync(offsetStart);
        recyclerView.addOnScrollListener(new SwipeRefreshScrollListener(refreshLayout));

        applyItemBackground(recyclerView);

        // Flag 4 tells onDestroyView that listeners were added to this view.
        addFlag(4);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observers only if onCreate got far enough to register them.
        if (hasFlag(2)) {
            App.getFavoritesRepository().favoriteCache.holder.deleteObserver(this);
            App.getFavoritesRepository().remarkCache.holder.deleteObserver(this);
            App.getFavoritesRepository().favFlagCache.holder.deleteObserver(this);
            App.getSearchRepository().detailsCache.holder.deleteObserver(this);
            toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (hasFlag(4)) {
            // All scroll listeners are removed, including the infinite one; onCreateView adds them
            // again for the next view.
            recyclerView.clearOnScrollListeners();
            toggleFlag(4);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the attach flag set in onAttach.
        if (hasFlag(1)) {
            toggleFlag(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the argument keys, so onCreate reads a restored bundle the same way as fresh
        // arguments.
        outState.putParcelable(ARG_RUBRIC, rubricParams);
        outState.putParcelable(ARG_PARAMS, searchParams);
        outState.putParcelable(ARG_PARAMS_DESC, paramsDesc);

        // The selection is saved so that dual-pane mode can select the same ad again after
        // recreation.
        if (adapter.hasSelection()) {
            outState.putParcelable(STATE_SELECTED_ADV, adapter.hasSelection() ?
                    (AdvShort) adapter.items.get(adapter.selectedPosition) : null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Results are delivered only between onStart and onStop.
        App.getSearchRepository().searchParamsCache.holder.addObserver(this);

        // In dual-pane mode the details pane must show something, so the remembered or first ad is
        // chosen when nothing is selected.
        if (dualPane && hasAdvs() && !adapter.hasSelection()) {
            // The saved ad's index, or 0, becomes the selection and is shown with mode 2, the same
            // value update uses.
            final int position = findSelectedIndex();
            final AdvShort selAdv = adapter.getItem(position);
            adapter.selectedPosition = position;
            parent.showShortAdvertAt(selAdv, rubricParams, 2);
        }

        updateViewState();

        // The first start requests page 1. If data is already loaded and a request is still
        // running, the spinner is shown again.
        if (!loaded) {
            loadPage(1, "");
        } else if (isSearchLoading()) {
            showLoading();
        }
        // Flag 16 tells onStop that the search observer was added.
        addFlag(16);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasFlag(16)) {
            // Running search tasks are cancelled before unsubscribing, so no result is delivered
            // while the fragment is stopped.
            App.getSearchRepository().searchParamsCache.cancelAll();
            App.getSearchRepository().searchParamsCache.holder.deleteObserver(this);
            toggleFlag(16);
        }
    }

    /**
     * Обновление от менеджера/репозитория.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Every observed holder is logged as a RequestManager.ResultHolder, then handled by its
        // type.
        FlurryLogger.logDataUpdate(getScreenName(), (RequestManager.ResultHolder) observable);
        if (observable instanceof SearchRepository.SearchParamsSource) {
            TimedResult result = ((SearchRepository.SearchParamsSource) observable).result;
            // Error code 0 means success; any other value goes to the error branch below.
            if (result.errorCode == 0) {
                final ExtendedQuery offers = (ExtendedQuery) result.result;
                loaded = true;
                page = offers.page;
                // The snapshot key the next pages continue from.
                lastQuery = offers.note;

                final List<AdvShort> items = offers.items;
                // Page 1 replaces the list. A later page is appended, and an empty later page
                // changes nothing.
                if (page == 1) {
                    adapter.setItems(items);
                } else if (!items.isEmpty()) {
                    final int oldSize = adapter.items.size();
                    adapter.addAll(items);
                    if (adapter.items.size() > oldSize) {
                        // Only the appended range is inserted; the check skips the call when
                        // addAll added nothing.
                        adapter.notifyItemRangeInserted(oldSize, adapter.items.size() - oldSize);
                    }
                }

                // For example, 100 rows loaded of a total of 120 leaves hasMore true, so scrolling
                // near the end asks for page + 1. At 120 of 120 the footer is hidden and paging
                // stops.
                hasMore = adapter.items.size() < offers.total;
                // Завершаем пагинацию, если кончились объявления
                if (!hasMore) {
                    adapter.hideFooter();
                }
                updateViewState();
                // после обновления списка объявлений
                if (page == 1) {
                    // Selection is restored only after a first page, because that is when the
                    // whole list was replaced.
                    final int position = findSelectedIndex();
                    // In dual-pane mode the list and the details pane go side by side, so the
                    // details pane is always given an item, or null when the index is out of
                    // range. The saved selection is used once and then cleared.
                    if (dualPane) {
                        final List<AdvShort> advs = adapter.items;
                        final boolean correct = advs != null && position >= 0 && position < advs.size();
                        final AdvShort selAdv = correct ? advs.get(position) : null;
                        parent.showShortAdvertAt(selAdv, rubricParams, 2);
                        if (correct) {
                            // обновляем выделение в адаптере
                            final int oldPosition = adapter.selectedPosition;
                            adapter.selectedPosition = position;
                            refreshItem(oldPosition);
                            refreshItem(position);
                        }
                    } else {
                        // Single-pane mode has nothing to preselect, so the parent's selection is
                        // cleared.
                        parent.clearSelection();
                    }
                    selectedAdv = null;
                }
            } else {
                // With rows and no swipe in progress, the failure came from loading a further
                // page. The footer shows the error, and autoLoad is turned off until the footer or
                // a new load calls showLoading. Otherwise the empty view offers a retry, and the
                // navigation controller gets the empty view only when there are no rows.
                final boolean hasItems = hasAdvs();
                final String errorMessage = getString(R.string.sr_error_load_ads);
                // только если выполняем подгрузку
                if (hasItems && !refreshLayout.isRefreshing()) {
                    adapter.showFooterMessage(errorMessage);
                    adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    scrollListener.autoLoad = false;
                } else {
                    emptyView.showEmptyWithAction(errorMessage, errorButtonText, retryClickListener);
                    final EmptyView view = hasItems ? null : emptyView;
                    navigationController.showErrorIn(result.errorCode, view, errorMessage);
                }
                selectedAdv = null;
            }
            // The swipe spinner is stopped after every search result, whether it succeeded or
            // failed.
            refreshLayout.setRefreshing(false);
        } else if (observable instanceof FavoritesRepository.FavIdCache) {
            final FavoritesRepository.FavIdCache holder = (FavoritesRepository.FavIdCache) observable;
            // The cache's params hold the ad id, and the row is marked as a favorite.
            updateFavorite(((Long) holder.result.params).longValue(), holder.result.errorCode, true);
        } else if (observable instanceof FavoritesRepository.RemarkCache) {
            final FavoritesRepository.RemarkCache holder = (FavoritesRepository.RemarkCache) observable;
            final IdListWithName idList = (IdListWithName) holder.result.params;
            // The first id in the list is used; an empty list gives 0, which updateFavorite
            // ignores.
            long remarkAdvId = idList.ids.size() > 0 ?
                    idList.ids.get(0).longValue() : 0;
            updateFavorite(remarkAdvId, holder.result.errorCode, false);
        } else if (observable instanceof FavoritesRepository.FavFlagCache) {
            final TimedResult result =
                    ((FavoritesRepository.FavFlagCache) observable).result;
            // A remark result carries the ad id and the remark text. The text is stored on the row
            // and shown at once if the row is visible.
            if (result.errorCode == 0 && adapter != null) {
                final NamedId resultData = (NamedId) result.params;
                final int position = adapter.indexOfId(resultData.id);
                if (position != RecyclerView.NO_POSITION) {
                    final AdvShort adv = adapter.getItem(position);
                    if (adv != null) {
                        adv.favRemark = resultData.value;
                        final AdsAdapter.AdvViewHolder holder = (AdsAdapter.AdvViewHolder)
                                recyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            holder.showNote(resultData.value, position);
                        }
                    }
                }
            }
        } else if (observable instanceof SearchRepository.DetailsSource) {
            final TimedResult result =
                    ((SearchRepository.DetailsSource) observable).result;
            // When full details load, the row is refreshed with them. It is redrawn only if a
            // displayed field differs.
            if (result.errorCode == 0) {
                final AdvFull adv = (AdvFull) result.result;
                if (adapter != null && adv != null) {
                    int position = adapter.indexOfId(adv.advId);
                    if (position >= 0) {
                        final AdvShort source = adapter.getItem(position);
                        // The comparison runs before copyFrom, because the copy makes both sides
                        // equal.
                        final boolean changed = !source.address.equals(adv.address)
                                || source.price != adv.price
                                || source.buildingArea != adv.buildingArea
                                || source.landArea != adv.landArea
                                || source.roomCount != adv.roomCount
                                || source.floor != adv.floor
                                || source.floors != adv.floors;
                        source.copyFrom(adv);
                        // The copied land area is converted from the ad's unit into the adapter's
                        // display rule.
                        source.landArea = App.getAppSettings()
                                .convertArea(source.landArea, adv.areaUnit, adapter.areaFormatRule);
                        if (changed) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                }
            }
        }
    }

    /** Реагирует на выбор элемента. */
    public final class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A row that is no longer bound to an adapter item reports NO_POSITION and is ignored.
            final int position =
                    ((RecyclerView.LayoutParams) v.getLayoutParams()).getViewAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                final AdvShort selAdv = adapter.getItem(position);
                parent.showShortAdvert(selAdv, rubricParams);

                // The selection moves even in single-pane mode, but the rows are only redrawn when it
                // is shown.
                final int oldPosition = adapter.selectedPosition;
                adapter.selectedPosition = position;
                if (dualPane) {
                    refreshItem(oldPosition);
                    refreshItem(position);
                }
            }
        }

    }

    /** Режим бесконечной прокрутки. */
    private final class InfiniteScrollListener extends RecyclerView.OnScrollListener {

        /** Разрешается ли загружать следующие страницы. */
        boolean autoLoad = true;

        /**
         * How many rows from the end a load starts. For example, with 50 rows and the last visible
         * at index 45, 50 - 45 = 5 ≤ 5, so the next page is requested.
         */
        private int prefetchThreshold = 5;

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            final LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
            final int totalItemCount = lm.getItemCount();
            final int lastVisibleItem = lm.findLastVisibleItemPosition();
            final boolean canPrefetch = totalItemCount - lastVisibleItem <= prefetchThreshold;
            // A load needs all four conditions: auto loading is allowed, the server reported more
            // rows, no request is running, and the end is near.
            if (autoLoad && hasMore && !isSearchLoading() && canPrefetch) {
                loadPage(page + 1, lastQuery);
            }
        }

    }

    /** Загрузка следующей страницы. */
    private final class NextPageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The footer button loads the next page even when autoLoad is off, and loadPage then
            // turns auto loading back on.
            loadPage(page + 1, lastQuery);
        }

    }

    /** Обновление путем смахивания. */
    public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public final void onRefresh() {
            // A swipe during a running search is dropped, and its spinner is stopped. Otherwise
            // page 1 is loaded with an empty key, so the answer replaces the list.
            if (!isSearchLoading()) {
                loadPage(1, "");
            } else {
                refreshLayout.setRefreshing(false);
            }
        }

    }

}
