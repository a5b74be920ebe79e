/*
 * Shows a paged list of ads from the favorites repository, with a search mode when the type
 * argument is 2, and keeps rows current by observing several repository caches. loadPage copies
 * the request parameters, adds sort, limit and page, and calls loadSnapshot. The answer comes back
 * through update() as a SnapshotListCache, which replaces or extends the adapter, works out
 * whether more pages exist and switches between list and empty view. Other caches patch single
 * rows in place. Lifecycle methods set the bits 1, 2, 4 and 16 as they register things, and the
 * matching teardown runs only when its bit is set. Multi-select runs in an ActionMode, and
 * deleting goes through a confirm dialog, removeFavorites, and the next RemarkCache update.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.util.BoundingBoxE6;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.AppSettings;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.favorites.FavoritesRepository;
import ru.weltelor.android.realty.app.search.SearchRepository;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.StatusBarActionModeCallback;
import ru.weltelor.android.realty.helpers.SwipeRefreshScrollListener;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.realty.model.objects.IdListWithName;
import ru.weltelor.android.realty.model.objects.NamedId;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.adapter.SearchListAdapter;
import ru.weltelor.android.realty.ui.contract.ListView2;
import ru.weltelor.android.realty.ui.views.ConfirmDialogBuilder;
import ru.weltelor.android.realty.ui.views.InfoView;
import ru.weltelor.android.utils.library.ViewAnimator;
import ru.weltelor.android.utils.library.view.DividerItemDecoration;
import ru.weltelor.android.utils.library.view.EmptyView;

public class FavAdsFragment extends CommonSearchResultFragment.SortableChildFragment implements Observer, ListView2.ListListener {

    /**
     * Sent as "limit" with every page request. Search mode sets it to 50 again in onCreate.
     */
    private int pageSize = 50;

    private RecyclerView recyclerView;
    private EmptyView emptyView;
    /**
     * Value 2 means search mode (see isSearchMode). It falls back to 1 when the bundle has no
     * "Type".
     */
    private int type;

    /**
     * Set when a delete is confirmed from the action mode. It is cleared when the dialog is
     * dismissed or when a RemarkCache update arrives. While it is set, further delete clicks are
     * ignored and the next RemarkCache result is treated as the delete outcome.
     */
    private boolean loading = false;

    private RubricParams rubricParams;
    private Params params;
    private ParamsDesc paramsDesc;

    /**
     * Copied from the last successful snapshot. The next page is requested as currentPage + 1 with
     * this cursor, and resetPaging returns both to 0 and "".
     */
    private long currentPage = 0;
    private String cursor = "";

    /**
     * Ad to reselect after a restore, read from "SelectedAdv". It is cleared once the first page
     * has arrived or a load has failed.
     */
    private AdvShort selectedAdv;

    /**
     * loaded becomes true on the first successful snapshot, and onStart issues a fresh page-1 load
     * only while it is false. hasMore gates the endless scroll listener.
     */
    private boolean loaded = false;
    private boolean hasMore = false;

    private SwipeRefreshLayout refreshLayout;
    private SearchListAdapter adapter;
    private DeleteSelectionHandler deleteSelection;
    private ProgressDialog progressDialog;
    private ActionMode actionMode;
    /**
     * Set by refresh(). When true, deselecting the last item ends the action mode instead of only
     * redrawing its menu.
     */
    private boolean selectionMode;

    private EndlessScrollListener scrollListener;
    private View.OnClickListener retryListener;
    private View.OnClickListener emptyButtonListener;
    private String emptyText;
    private String emptyButtonText;
    private String errorButtonText;

    /**
     * Builds the bundle that onCreate and checkAuth read. RubricParams and ParamsDesc are left out
     * when null, and a missing Params is replaced by an empty one on read.
     */
    public static Bundle createArguments(final RubricParams rubricParams, final Params params, final ParamsDesc paramsDesc, final int type) {
        Bundle arguments = new Bundle();
        arguments.putInt("Type", type);
        if (rubricParams != null) {
            arguments.putParcelable("RubricParams", rubricParams);
        }
        arguments.putParcelable("Params", params);
        if (paramsDesc != null) {
            arguments.putParcelable("ParamsDesc", paramsDesc);
        }
        return arguments;
    }

    private static RubricParams getRubricParams(final Bundle arguments) {
        return arguments.getParcelable("RubricParams");
    }

    /**
     * Never returns null, so later code can use params without a check.
     */
    private static Params getParams(final Bundle arguments) {
        Params params = arguments.getParcelable("Params");
        if (params == null) {
            params = new Params();
        }
        return params;
    }

    private static ParamsDesc getParamsDesc(final Bundle arguments) {
        return arguments.getParcelable("ParamsDesc");
    }

    @Override
    protected final String getScreenName() {
        return "FavAdsFragment";
    }

    @Override
    public void onAttach(Context context) {
        // Registers as list listener and sets bit 1. onDetach undoes both.
        super.onAttach(context);
        authController.setListListener(this);
        addFlag(1);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // These four caches stay observed from onCreate to onDestroy. The list cache is observed
        // only between onStart and onStop.
        App.getFavoritesRepository().remarkCache.holder.addObserver(this);
        App.getFavoritesRepository().favoriteCache.holder.addObserver(this);
        App.getFavoritesRepository().favFlagCache.holder.addObserver(this);
        App.getSearchRepository().detailsCache.holder.addObserver(this);

        // Saved state wins over the original arguments. onSaveInstanceState writes the same keys,
        // plus the selected ad.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
        if (arguments != null) {
            type = arguments.getInt("Type", 1);
            rubricParams = FavAdsFragment.getRubricParams(arguments);
            params = FavAdsFragment.getParams(arguments);
            paramsDesc = FavAdsFragment.getParamsDesc(arguments);
            selectedAdv = arguments.getParcelable("SelectedAdv");
        }

        emptyText = getString(isSearchMode() ? R.string.sr_empty_text : R.string.favorites_empty_text);
        emptyButtonText = getString(isSearchMode() ? R.string.sr_empty_button_text : R.string.my_empty_data_button_text);
        errorButtonText = getString(R.string.error_button);

        App.getAppSettings();
        AppSettings.isShowViews();

        adapter = new SearchListAdapter(getActivity(), new ItemClickListener(), new ItemLongClickListener(), new NextPageClickListener());
        // RubricParams is optional in createArguments, so the loading message is set only when
        // it is present.
        if (rubricParams != null) {
            adapter.setLoadingMessage(rubricParams.deal);
        }

        // Retry always starts over from page 1 with an empty cursor.
        retryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage(1, "");
            }
        };

        emptyButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In search mode the empty-state button reruns the parent's query. Otherwise it
                // leaves this screen by popping the back stack.
                if (isSearchMode()) {
                    parent.performQuery();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        };

        scrollListener = new EndlessScrollListener();

        deleteSelection = new DeleteSelectionHandler();

        if (isSearchMode()) {
            // Search mode needs the parent fragment, so a missing parent fails here instead of on
            // the first load.
            if (parent == null) {
                throw new IllegalStateException("Parent fragment is null");
            }

            pageSize = 50;
            if (!parent.nearbySearch) {
                params.extractBoundingBox();
            }
        }

        // Bit 2 records that the observers above are registered, and onDestroy removes them only
        // when it is set.
        addFlag(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getChangeFlags();

        View rootView = inflater.inflate(R.layout.common_category_list, container, false);

        adapter.setSelectionMode(dualPane);

        TextView categoryTextView = (TextView) rootView.findViewById(R.id.category);

        // The header shows the rubric's detail name, resolved for the current region. When the
        // name is empty, the header is hidden and the rubric is logged.
        String name = "";
        if (rubricParams != null) {
            final RubricPath rubricPath = new RubricPath(rubricParams.toPath(), App.getAppSettings().getRegion());
            rubricPath.resolveNames();
            name = rubricPath.detailName;
        }

        if (TextUtils.isEmpty(name)) {
            FlurryLogger.logRubricInfo("FavAdsFragment", rubricParams);

            categoryTextView.setVisibility(View.GONE);
        } else {
            categoryTextView.setVisibility(View.VISIBLE);
            categoryTextView.setText(name);

            // Setting a background resource can replace the view's padding with the drawable's.
            // The current padding is captured first and set back afterwards.
            Rect padding = new Rect(
                    categoryTextView.getPaddingLeft(),
                    categoryTextView.getPaddingTop(),
                    categoryTextView.getPaddingRight(),
                    categoryTextView.getPaddingBottom()
            );
            categoryTextView.setBackgroundResource(dualPane ? R.drawable.ui_list_header_split : R.drawable.ui_list_header);
            categoryTextView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }

        final InfoView typeView = (InfoView) rootView.findViewById(R.id.type);
        typeView.setVisibility(isSearchMode() ? View.VISIBLE : View.GONE);
        typeView.setText(R.string.favorites_search_label);

        emptyView = (EmptyView) rootView.findViewById(R.id.empty);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.addOnScrollListener(scrollListener);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        refreshLayout.setColorSchemeResources(R.color.accent);

        // Set the distance that the SwipeRefreshLayout should allow the child view to be pulled before it triggers the sync event
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // 128 dp converted to pixels. At density 2.0 this gives 256 px of pull before a refresh
        // triggers.
        final int syncTriggerDistance = (int) (displayMetrics.density * 128.0F);
        refreshLayout.setDistanceToTriggerSync(syncTriggerDistance);

        recyclerView.addOnScrollListener(new SwipeRefreshScrollListener(refreshLayout));

        // Shown while a delete request runs and hidden by the RemarkCache update. It is not
        // cancelable, so the user cannot leave it while waiting.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getActivity().getString(R.string.my_progress_dialog_message));
        progressDialog.setCancelable(false);

        applyItemBackground(recyclerView);

        // Bit 4 marks a created view. onDestroyView clears the scroll listeners only when it is
        // set.
        addFlag(4);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown runs only if onCreate reached addFlag(2). It also ends any open action mode.
        if (hasFlag(2)) {
            App.getFavoritesRepository().remarkCache.holder.deleteObserver(this);
            App.getFavoritesRepository().favoriteCache.holder.deleteObserver(this);
            App.getFavoritesRepository().favFlagCache.holder.deleteObserver(this);
            App.getSearchRepository().detailsCache.holder.deleteObserver(this);

            finishActionMode();

            toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (hasFlag(4)) {
            recyclerView.clearOnScrollListeners();

            toggleFlag(4);
        }
    }

    @Override
    public void onDetach() {
        // The listener is cleared before super.onDetach, mirroring onAttach, which sets it after
        // super.
        authController.setListListener(null);
        super.onDetach();

        if (hasFlag(1)) {
            toggleFlag(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same keys as createArguments, so onCreate can read either bundle.
        outState.putParcelable("RubricParams", rubricParams);
        outState.putParcelable("Params", params);
        outState.putParcelable("ParamsDesc", paramsDesc);
        outState.putInt("Type", type);

        // The selected ad is saved only when one exists. On restore it becomes selectedAdv.
        if (adapter.hasSelection()) {
            outState.putParcelable("SelectedAdv", adapter.getSelectedItem());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Snapshot results are delivered only while the fragment is started. onStop cancels
        // pending list requests and stops observing.
        App.getFavoritesRepository().listCache.holder.addObserver(this);

        // In dual-pane mode with nothing selected, the details pane is filled with the
        // remembered ad, or the first row when it is not in the list.
        if (dualPane && hasItems() && !adapter.hasSelection()) {
            final int position = findSelectedPosition();
            final AdvShort adv = adapter.getItem(position);
            adapter.selectPosition(position);
            parent.showShortAdvertAt(adv, rubricParams, 2);
        }

        updateEmptyView();

        // The first start loads page 1. A later start while a list request is still running
        // (isOfflineMode) only restores the loading UI, since the result will still arrive.
        if (!loaded) {
            loadPage(1, "");
        } else if (isOfflineMode()) {
            startLoading();
        }

        // Bit 16 pairs this registration with the cleanup in onStop.
        addFlag(16);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (hasFlag(16)) {
            // Pending list requests are cancelled before the observer is removed.
            App.getFavoritesRepository().listCache.cancelAll();
            App.getFavoritesRepository().listCache.holder.deleteObserver(this);

            toggleFlag(16);
        }
    }

    @Override
    public final void checkAuth(Bundle args) {
        // Reloads the arguments from the given bundle, drops the current rows and paging, and
        // requests page 1 again. This is the same set-up onCreate does, for a running fragment.
        rubricParams = FavAdsFragment.getRubricParams(args);
        params = FavAdsFragment.getParams(args);
        paramsDesc = FavAdsFragment.getParamsDesc(args);
        type = args.getInt("Type", 1);

        App.getAppSettings();
        AppSettings.isShowViews();
        if (rubricParams != null) {
            adapter.setLoadingMessage(rubricParams.deal);
        }
        adapter.clear();
        resetPaging();
        loadPage(1, "");
    }

    public final boolean isSearchMode() {
        return (type == 2);
    }

    @Override
    public final void applyBounds(BoundingBoxE6 bb) {
        // Only stores the bounds in params and reloads nothing. Later requests use them because
        // loadPage copies params.pairs.
        params.setBoundingBox(bb);
    }

    @Override
    public final void refresh(final boolean b) {
        // Starts a new action mode every time it is called. The long-click path calls it only when
        // actionMode is null. The title shows the number of selected items.
        selectionMode = b;

        final AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        actionMode = compatActivity.startSupportActionMode(new ActionModeCallback());

        updateActionModeTitle();
    }

    @Override
    protected final void onDualPaneChanged(final boolean dualPane) {
        super.onDualPaneChanged(dualPane);
        // A layout change ends any action mode. The background and selection mode are reapplied
        // only once the view and adapter exist.
        finishActionMode();

        if (recyclerView != null && adapter != null) {
            applyItemBackground(recyclerView);
            adapter.setSelectionMode(dualPane);
        }
    }

    @Override
    public final void onLoadMore() {
        // Only closes the action mode. onDestroyActionMode then resets the field.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public final void onActivated() {
        // Activation and deactivation both clear the rows and reload from page 1.
        onDeactivated();
    }

    @Override
    public final void onDeactivated() {
        adapter.clear();
        resetPaging();
        loadPage(1, "");
    }

    @Override
    public final Observable getObservable() {
        // The list cache holder is the source of page results.
        return App.getFavoritesRepository().listCache.holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {

        // The cast runs before any type check, so every observable registered with this fragment
        // has to be a RequestManager.ResultHolder.
        FlurryLogger.logDataUpdate("FavAdsFragment", (RequestManager.ResultHolder) observable);

        // Each branch handles one cache type. This one carries list pages.
        if (observable instanceof FavoritesRepository.SnapshotListCache) {
            final TimedResult queryResult = ((FavoritesRepository.SnapshotListCache) observable).result;
            if (queryResult.errorCode == 0) {
                ExtendedQuery extendedQuery = (ExtendedQuery) queryResult.result;

                loaded = true;
                // The cursor comes from the result's note and the page number from the result.
                // Both feed the next loadPage call.
                cursor = extendedQuery.note;
                currentPage = extendedQuery.page;
                final List<AdvShort> ads = extendedQuery.items;

                // Page 1 replaces the rows. A later page appends only when it is non-empty.
                if (currentPage == 1) {
                    adapter.setItems(ads);
                } else if (!ads.isEmpty()) {
                    adapter.addItems(ads);
                }

                // The count in the title and the delete item's visibility follow the new row set.
                if (actionMode != null) {
                    updateActionModeTitle();
                    actionMode.invalidate();
                }

                // Example: this page returned 50 items, the adapter now holds 100, and total is
                // 120, so hasMore is true. An empty page always ends paging, whatever total says.
                hasMore = !extendedQuery.items.isEmpty() && (adapter.getItems().size() < extendedQuery.total);
                if (!hasMore) {
                    adapter.hideFooter();
                }

                updateEmptyView();

                // After a first page, removeItem shows the remembered ad (or row 0) in the
                // dual-pane details. Outside dual pane it clears the parent's selection. It does
                // not remove a row. Clearing selectedAdv makes later first pages fall back to row
                // 0.
                if (currentPage == 1) {
                    final int position = findSelectedPosition();
                    removeItem(position);
                    selectedAdv = null;
                }
            } else {
                final boolean hasItems = hasItems();
                final String message = getString(R.string.sr_error_load_ads);
                // With no rows, or during pull-to-refresh, the error goes to the empty view with a
                // retry button. The error display gets the empty view only when the list is empty.
                if (!hasItems || refreshLayout.isRefreshing()) {
                    emptyView.showEmptyWithAction(message, errorButtonText, retryListener);

                    navigationController.showErrorIn(queryResult.errorCode, !hasItems ? emptyView : null, message);
                } else {
                    // With rows on screen, the error is shown in the footer row. Endless scroll is
                    // switched off so scrolling does not retry, and startLoading switches it back
                    // on.
                    adapter.setErrorMessage(message);
                    adapter.notifyItemChanged(adapter.getItemCount() - 1);

                    scrollListener.enabled = false;
                }

                selectedAdv = null;
            }

            // The refresh spinner is stopped after every snapshot result, success or failure.
            refreshLayout.setRefreshing(false);
        } else if (observable instanceof FavoritesRepository.RemarkCache) {
            if (adapter != null) {
                final TimedResult result = ((FavoritesRepository.RemarkCache) observable).result;

                // While a delete is pending, this result decides it: success removes the selected
                // rows and failure shows the error. Either way the dialog closes and loading is
                // reset.
                if (loading) {
                    progressDialog.hide();

                    if (result.errorCode == 0) {
                        deleteSelection.commitSelection();
                    } else {
                        navigationController.showError(result.errorCode, result.message);
                    }

                    loading = false;
                } else if (result.errorCode == 0 && !((IdListWithName) result.params).ids.isEmpty()) {
                    final int position = adapter.findPositionById(((IdListWithName) result.params).ids.get(0).longValue());
                    updateItemSelection(position, false);
                    updateItemText(position, "");
                }
            }
        } else if (observable instanceof FavoritesRepository.FavIdCache) {
            final TimedResult timedResult = ((FavoritesRepository.FavIdCache) observable).result;
            if (timedResult.errorCode == 0 && adapter != null) {
                // A successful update marks the row with that id as favorite. An id not in the
                // list gives a negative position, which updateItemSelection ignores.
                final int position = adapter.findPositionById(((Long) timedResult.params).longValue());
                updateItemSelection(position, true);
            }
        } else if (observable instanceof FavoritesRepository.FavFlagCache) {
            final TimedResult timedResult = ((FavoritesRepository.FavFlagCache) observable).result;
            if (timedResult.errorCode == 0 && adapter != null) {
                // The NamedId's value becomes the row's remark text.
                final NamedId idListWithName = (NamedId) timedResult.params;
                final int position = adapter.findPositionById(idListWithName.id);
                updateItemText(position, idListWithName.value);
            }
        } else if (observable instanceof SearchRepository.DetailsSource) {
            // When full details for a listed ad arrive, the matching row takes the new values.
            TimedResult timedResult = ((SearchRepository.DetailsSource) observable).result;
            if (timedResult.errorCode == 0) {
                final AdvFull adv = (AdvFull) timedResult.result;
                if (adapter != null && adv != null) {
                    final int position = adapter.findPositionById(adv.advId);
                    if (position >= 0) {
                        final AdvShort item = adapter.getItem(position);
                        // only redraw the row when a displayed value differs
                        boolean hasChanges = !(
                                item.address.equals(adv.address) &&
                                        item.price == adv.price &&
                                        item.buildingArea == adv.buildingArea &&
                                        item.landArea == adv.landArea &&
                                        item.roomCount == adv.roomCount &&
                                        item.floor == adv.floor &&
                                        item.floors == adv.floors
                        );

                        // The row model is updated even when nothing visible changed. Only the
                        // redraw is skipped.
                        item.copyFrom(adv);

                        // landArea is converted after the copy, so the converted value replaces
                        // the copied one.
                        item.landArea = App.getAppSettings().convertArea(item.landArea, adv.areaUnit, adapter.footerState);

                        if (hasChanges) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the adapter holds at least one row.
     */
    private boolean hasItems() {
        return adapter.getItems().size() > 0;
    }

    private void startLoading() {
        // With rows on screen, the pull-to-refresh spinner alone shows progress when it runs.
        // Otherwise the footer switches to progress. With no rows, the list is hidden behind a
        // loading empty view and pull-to-refresh is disabled.
        if (hasItems()) {
            if (refreshLayout.isRefreshing()) {
                this.adapter.hideFooter();
            } else {
                // show the progress footer at the end of the list
                SearchListAdapter adapter = this.adapter;
                adapter.showFooter = true;
                adapter.showError = false;
                adapter.errorMessage = null;
                this.adapter.notifyItemChanged(this.adapter.getItemCount() - 1);
            }
        } else {
            refreshLayout.setEnabled(false);
            showEmptyState(true);
        }

        // Re-enables endless scroll, which errors and offline attempts switch off.
        scrollListener.enabled = true;
    }

    private static boolean isOfflineMode() {
        // True while a list request is still running. Refresh and endless scroll skip new requests
        // in that case.
        return App.getFavoritesRepository().listCache.hasRunningTask();
    }

    /**
     * Only a connected device sends a request. Otherwise the method just updates the error UI.
     */
    protected final void loadPage(final long page, final String cursor) {
        if (App.getConnectionMonitor().checkOnline(false)) {
            startLoading();

            // The copy keeps sort, limit and page out of this.params, so repeated calls do not
            // pile up entries.
            Params params = new Params(this.params.pairs);
            // Sort order and direction are sent only when the parent has a sort selected.
            if (parent.getSortState().hasSelection()) {
                params.addString("order", parent.getSortState().getSelectedLabel());
                params.addString("dir", parent.getSortState().getDirection());
            }

            // Example: loadPage(3, c) with the default size sends limit=50 and page=3 together
            // with cursor c.
            params.addInt("limit", pageSize);
            params.addLong("page", page);

            App.getFavoritesRepository().loadSnapshot(rubricParams, params, cursor);
        } else {
            // Offline with rows: during a refresh the spinner stops and a toast appears, otherwise
            // the footer error message is set to null. Offline with no rows: the empty view shows
            // a connection error with retry.
            if (hasItems()) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
                } else {
                    adapter.setErrorMessage((String) null);
                }
            } else {
                refreshLayout.setEnabled(false);
                emptyView.showEmptyWithAction(getString(R.string.error_connection), errorButtonText, retryListener);
            }

            // Endless scroll stays off until a later startLoading, so scrolling does not repeat
            // the offline attempt.
            scrollListener.enabled = false;
        }
    }

    /**
     * Hides the list and shows either a loading indicator or the empty text with its action
     * button.
     */
    private void showEmptyState(final boolean useProgress) {
        recyclerView.setVisibility(View.GONE);
        if (useProgress) {
            emptyView.showLoading("");
        } else {
            emptyView.showEmptyWithAction(emptyText, emptyButtonText, emptyButtonListener);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    private void updateEmptyView() {
        final boolean hasItems = hasItems();

        // When rows exist and the list is hidden, the list fades in over the empty view. When it
        // is already visible, the empty view is simply hidden.
        if (hasItems) {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                ViewAnimator.crossfade(recyclerView, emptyView, getResources().getInteger(R.integer.short_anim_time));
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            showEmptyState(false);
        }

        // Pull-to-refresh is available only when there are rows.
        refreshLayout.setEnabled(hasItems);
    }

    /**
     * Returns paging to the state before any load, so the next result is treated as a first load.
     */
    private void resetPaging() {
        currentPage = 0;
        cursor = "";
        loaded = false;
        hasMore = false;
    }

    /**
     * Always returns a valid-looking index. Example: no remembered ad gives 0, and a remembered ad
     * missing from the list (findPositionById < 0) also gives 0.
     */
    private int findSelectedPosition() {
        int position = 0;
        if (selectedAdv != null) {
            position = adapter.findPositionById(selectedAdv.advId);
            if (position < 0) position = 0;
        }
        return position;
    }

    private void applyItemBackground(final View view) {
        // In dual pane the list gets a right-hand border. Otherwise the background is removed.
        view.setBackgroundResource(dualPane ? R.drawable.list_item_border_right : 0);
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        // The field is reset here as well as in onDestroyActionMode, so it is null even when no
        // mode was open.
        actionMode = null;
    }

    private void updateActionModeTitle() {
        // Needs a non-null actionMode. The title is the number of selected items.
        actionMode.setTitle(String.valueOf(adapter.getSelectedItems().size()));
    }

    /**
     * In dual-pane mode this shows details for the given row, or clears them with null when the
     * position is out of range; returns whether the row existed.
     */
    private boolean removeItem(final int position) {
        // Out-of-range positions, including 0 on an empty list, pass null to the parent, which
        // clears the details pane.
        final boolean hasPosition;

        if (dualPane) {
            final List<AdvShort> items = adapter.getItems();
            hasPosition = items != null && (position >= 0 && position < items.size());

            final AdvShort adv = hasPosition ? items.get(position) : null;
            parent.showShortAdvertAt(adv, rubricParams, 2);

            if (hasPosition) {
                adapter.selectPosition(position);
                refreshItem(position);
            }
        } else {
            parent.clearSelection();
            hasPosition = false;
        }

        return hasPosition;
    }

    private void updateItemSelection(final int position, final boolean value) {
        // Sets the favorite flag on the model. If the row is on screen, it also updates the star
        // and clears the note shown on it.
        if (position >= 0 && position < adapter.getItems().size()) {
            adapter.getItem(position).favorite = value;

            SearchListAdapter.ItemViewHolder holder = (SearchListAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.advView.setStarVisible(value);
                holder.bindNote("", position);
            }
        }
    }

    private void refreshItem(final int position) {
        // A row on screen has its background redrawn directly. An off-screen row is marked changed
        // instead. Negative or out-of-range positions are ignored.
        if (position >= 0 && position < adapter.getItems().size()) {
            SearchListAdapter.ItemViewHolder holder = (SearchListAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.updateBackground(position);
            } else {
                adapter.notifyItemChanged(position);
            }
        }
    }

    private void updateItemText(final int position, final String text) {
        if (position >= 0 && position < adapter.getItems().size()) {
            // Stores the remark on the model and rebinds the note when the row is on screen.
            adapter.getItem(position).favRemark = text;

            SearchListAdapter.ItemViewHolder holder = (SearchListAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.bindNote(text, position);
            }
        }
    }

    private final class NextPageClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            // Requests the next page with the stored cursor.
            loadPage(currentPage + 1, cursor);
        }
    }

    public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public final void onRefresh() {
            // While a list request is running, the pull is ignored and the spinner is stopped.
            if (!isOfflineMode()) {
                loadPage(1, "");
            } else {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    private final class ItemLongClickListener implements View.OnLongClickListener {

        @Override
        public final boolean onLongClick(final View v) {
            // The position comes from the row's layout params and is NO_POSITION while the row is
            // being laid out or removed.
            final int adapterPosition = ((RecyclerView.LayoutParams) v.getLayoutParams()).getViewAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                adapter.toggleSelection(adapterPosition);
                refreshItem(adapterPosition);

                // The first long click opens the action mode. Later ones update the count and
                // close the mode once selectionMode is on and nothing is left selected.
                if (actionMode == null) {
                    refresh(true);
                    updateActionModeTitle();
                } else {
                    updateActionModeTitle();

                    if (selectionMode && adapter.getSelectedItems().size() == 0) {
                        actionMode.finish();
                    } else {
                        actionMode.invalidate();
                    }
                }
            }
            // Always consumes the long click, so no plain click follows it.
            return true;
        }
    }

    public final class ItemClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View v) {
            final int adapterPosition = ((RecyclerView.LayoutParams) v.getLayoutParams()).getViewAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // Without an action mode, a click opens the ad in the parent and moves the single
                // selection. In dual pane both the old and new rows are redrawn.
                if (actionMode == null) {
                    final AdvShort adv = adapter.getItem(adapterPosition);
                    parent.showShortAdvert(adv, rubricParams);

                    final int prevPosition = adapter.selectedPosition;
                    adapter.selectPosition(adapterPosition);
                    if (dualPane) {
                        refreshItem(prevPosition);
                        refreshItem(adapterPosition);
                    }
                } else {
                    // Inside an action mode, a click toggles the row's selection the same way a
                    // long click does.
                    adapter.toggleSelection(adapterPosition);
                    refreshItem(adapterPosition);

                    updateActionModeTitle();

                    if (selectionMode && adapter.getSelectedItems().size() == 0) {
                        actionMode.finish();
                    } else {
                        actionMode.invalidate();
                    }
                }
            }
        }
    }

    private final class EndlessScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Example: 50 items with the last visible at 45 leaves 5, which is within the threshold,
         * so the next page is requested. A running request blocks repeats through isOfflineMode.
         */
        private int threshold = 5;
        boolean enabled = true;

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

            int totalItemCount = manager.getItemCount();
            int lastVisibleItem = manager.findLastVisibleItemPosition();

            if (enabled && hasMore && !isOfflineMode() && (totalItemCount - lastVisibleItem) <= threshold) {
                loadPage(currentPage + 1, cursor);
            }
        }
    }

    private final class DialogDismissListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Cancelling the confirm dialog resets loading so another delete can be started.
            loading = false;
            dialog.dismiss();
        }
    }

    private final class ActionModeCallback extends StatusBarActionModeCallback {

        @Override
        protected final Window getWindow2() {
            return FavAdsFragment.this.getActivity().getWindow();
        }

        @Override
        protected final int getStatusBarColor2() {
            return ContextCompat.getColor(getContext(), R.color.primary_dark);
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);

            // Menu item id 1 is delete. It is visible only when at least one row is selected, and
            // onPrepareActionMode applies the same rule again after each invalidate.
            final boolean hasSelected = !adapter.getSelectedItems().isEmpty();

            MenuItem removeItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.ab_my_remove);
            removeItem.setIcon(R.drawable.ic_delete_white_24dp);
            MenuItemCompat.setShowAsAction(removeItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            setItemVisible(removeItem, hasSelected);

            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final boolean hasSelected = !adapter.getSelectedItems().isEmpty();
            final MenuItem removeItem = menu.findItem(1);
            setItemVisible(removeItem, hasSelected);

            return true;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                    final Map<Integer, AdvShort> selected = adapter.getSelectedItemsMap();
                    final boolean isOnline = App.getConnectionMonitor().checkOnline(true);
                    // Deletes only when online, with no delete pending and a non-empty selection.
                    // The mode is finished in every case. setSelection runs before finish, and
                    // finish's onDestroyActionMode clears the adapter's selection.
                    if (isOnline && !loading && selected != null && selected.size() != 0) {
                        loading = true;
                        deleteSelection.setSelection(selected);
                    }
                    actionMode.finish();
                    break;
            }
            return true;
        }

        private void setItemVisible(final MenuItem menuItem, final boolean visible) {
            if (menuItem != null) {
                menuItem.setVisible(visible);
            }
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);

            // Positions are copied before clearSelection so the rows can still be redrawn
            // afterwards.
            final List<Integer> positions = new ArrayList<>(adapter.getSelectedPositions());
            adapter.clearSelection();

            for (int p : positions) {
                refreshItem(p);
            }

            // With actionMode null, clicks act as plain clicks again and the next long click
            // starts a new mode.
            FavAdsFragment.this.actionMode = null;
        }
    }

    /**
     * Holds a position-to-ad map from the delete request until the server answers. setSelection
     * collects the ad ids and asks the subclass to confirm. commitSelection applies the change and
     * empties the map.
     */
    protected abstract class SelectionHandler {
        protected Map<Integer, AdvShort> selected = new HashMap<>();

        protected abstract void onSelectionChanged();
        protected abstract void onConfirmDelete(final RubricParams rubricParams, final List<Long> ids);

        public final void setSelection(final Map<Integer, AdvShort> selection) {
            selected = selection;

            final ArrayList<Long> ids = new ArrayList<>();
            for (final AdvShort adv : selection.values()) {
                ids.add(adv.advId);
            }

            onConfirmDelete(rubricParams, ids);
        }

        public final void commitSelection() {
            // The subclass reads the map before it is cleared, so these two steps must stay in
            // this order.
            onSelectionChanged();
            selected.clear();
        }
    }

    protected final class DeleteSelectionHandler extends SelectionHandler {
        @Override
        protected final void onSelectionChanged() {
            // Checks whether the row shown in details is among the removed ones. If so, removeItem
            // is called again with adapter.selectedPosition after removal. In dual pane that shows
            // whatever ad is now at that position, or clears details if it is out of range.
            final boolean changeTracked = selected.keySet().contains(adapter.selectedPosition);

            adapter.removeItems(selected.keySet());
            if (changeTracked) {
                removeItem(adapter.selectedPosition);
            }

            // Deleting the last row resets paging and reloads page 1.
            if (adapter.getItems().isEmpty()) {
                resetPaging();
                loadPage(1, "");
            }
        }

        @Override
        protected final void onConfirmDelete(final RubricParams rubricParams, final List<Long> ids) {
            // Confirming shows the progress dialog and sends the removal, tagged with this
            // screen's name. The answer arrives as a RemarkCache update while loading is set.
            // Cancelling goes to DialogDismissListener.
            final ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.show();
                    App.getFavoritesRepository().removeFavorites(rubricParams, ids, "FavAdsFragment");
                }
            }, new DialogDismissListener());
            builder.setMessage(R.string.conf_dialog_message_fav);
            builder.create().show();
        }
    }
}
