/*
 * Shows the search history as a list. A tap reopens a past query; long taps select several rows
 * for deletion through an action mode owned by the parent QueriesFragment. loadQueries clears the
 * adapter and runs a HistoryCallable on the history cache, and update then fills the adapter from
 * the TitledQueryList or shows an error and resets the history store. Deleting removes the
 * selected rows at once if the remover accepts the task, keeps their map in selectedItems, and
 * restores them if the remover later reports an error. queryType, taken from saved state,
 * arguments or checkAuth, picks the search page that taps and the empty-state button open.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.search.HistoryCallable;
import ru.weltelor.android.realty.app.search.RemoveQueriesCallable;
import ru.weltelor.android.realty.app.search.SearchRepository;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.StatusBarActionModeCallback;
import ru.weltelor.android.realty.model.objects.SavedQuery;
import ru.weltelor.android.realty.model.objects.TitledQuery;
import ru.weltelor.android.realty.model.objects.TitledQueryList;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.adapter.QueryAdapter;
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.ui.views.ConfirmDialogBuilder;
import ru.weltelor.android.utils.library.view.EmptyView;

public final class LastQueriesFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Observer {

    protected QueryAdapter adapter;
    protected ListView listView;
    protected EmptyView emptyView;
    protected QueriesFragment.ActionModeHost actionModeHost;
    protected AdvertListView formListener;
    protected List<SavedQuery> items;
    /**
     * Captured when delete is chosen and kept after the action mode ends, so a failed removal can
     * put these rows back.
     */
    Map<Integer, SavedQuery> selectedItems;
    //Data
    private int queryType = 1;
    //Listener
    private View.OnClickListener retryLoadClickListener, retryClickListener;
    private static final String S_NAME = "LastQueriesFragment";
    /**
     * Bundle key under which queryType survives recreation.
     */
    private static final String S_QUERY_TYPE = "LastQueriesFragment.queryType";

    /**
     * Lifecycle bit flags, used the same way as in the other fragments: set on setup, checked and
     * toggled off on teardown.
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
    public final void checkAuth(Bundle bundle) {
        // The search type comes from the given bundle and decides which page queries open on.
        queryType = SearchFormFragment.getSearchType(bundle);
    }

    protected final void loadQueries() {
        // Rows are cleared and the loading view shown before the request; the result arrives in
        // update through the history cache holder, which is observed only between onStart and
        // onStop.
        adapter.clear();
        emptyView.showLoading("");
        App.getSearchRepository().searchHistoryCache.execute(new HistoryCallable(App.getSearchRepository()));
    }

    @Override
    protected final void logScreenOnce() {

    }

    private void updateTitle() {
        // The title is the selected-row count and needs an active action mode; both callers ensure
        // one exists.
        actionModeHost.getActionMode().setTitle(String.valueOf(adapter.getSelectedItems().size()));
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (hasFlag(O_ATTACH)) {
            addFlag(O_ACTIVITY_CREATED);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity act = getActivity();
        try {
            formListener = (AdvertListView) act;
            // The action mode host comes from the parent fragment, so this fragment must be nested
            // in a QueriesFragment; any other parent also raises the rethrown ClassCastException.
            actionModeHost = ((QueriesFragment) getParentFragment()).actionMode;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement IFormActionListener");
        }
        addFlag(O_ATTACH);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        adapter = new QueryAdapter(getActivity());

        //Listener
        retryLoadClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Empty-history action: opens the search page for the current query type.
                formListener.showPage(queryType);
            }
        };

        retryClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Retry after a failed history load.
                loadQueries();
            }
        };

        // Removal results are observed from onCreate to onDestroy, while history results are
        // observed only between onStart and onStop.
        App.getSearchRepository().historyRemover.holder.addObserver(this);

        addFlag(O_CREATE);
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state takes precedence over arguments; with neither, queryType keeps the value
        // from checkAuth or its default of 1.
        if (savedInstanceState != null && savedInstanceState.containsKey(S_QUERY_TYPE)) {
            queryType = savedInstanceState.getInt(S_QUERY_TYPE);
        } else if (getArguments() != null) {
            queryType = SearchFormFragment.getSearchType(getArguments());
        }

        View v = inflater.inflate(R.layout.common_list, container, false);
        //View
        emptyView = (EmptyView) v.findViewById(R.id.empty);
        listView = (ListView) v.findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.basic_light_gray)));
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        addFlag(O_CREATE_VIEW);
        return v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Besides dropping the subscription and releasing the adapter, this ends any open action
        // mode so the selection bar does not outlive the fragment.
        if (hasFlag(O_CREATE)) {
            App.getSearchRepository().historyRemover.holder.deleteObserver(this);
            adapter.release();
            //actionMode
            actionModeHost.finishActionMode();

            toggleFlag(O_CREATE);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Nothing else is tied to the view, so only the flag is cleared.
        if (hasFlag(O_CREATE_VIEW)) {

            toggleFlag(O_CREATE_VIEW);
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        if (hasFlag(O_ATTACH)) {
            formListener = null;
            actionModeHost = null;

            toggleFlag(O_ATTACH);
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Without an action mode, a tap saves the query as the current search and opens it on the
        // page for queryType. In selection mode it toggles the row instead, and deselecting the
        // last row closes the action mode.
        if (actionModeHost.getActionMode() == null) {
            TitledQuery item = (TitledQuery) parent.getAdapter().getItem(position);
            App.getSearchRepository().saveSearch(item.rubricParams, item.params, item.paramsDesc);
            formListener.showParams(item.rubricParams, item.params, item.paramsDesc, queryType);
        } else {
            adapter.toggleSelection(position);
            updateTitle();
            if (adapter.getSelectedItems().size() == 0) {
                actionModeHost.getActionMode().finish();
            }
        }
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggling first makes the title count include this row. Example: the first long tap
        // selects one row, starts the action mode and shows "1"; another long tap on the same row
        // drops the count to 0 and finishes the mode. Returning true consumes the event so no
        // click follows.
        adapter.toggleSelection(position);
        if (actionModeHost.getActionMode() == null) {
            actionModeHost.startActionMode(new DeleteActionModeCallback());
            updateTitle();
        } else {
            updateTitle();
            if (adapter.getSelectedItems().size() == 0) {
                actionModeHost.getActionMode().finish();
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(S_QUERY_TYPE, queryType);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Subscribing before loadQueries ensures the history result is not missed.
        App.getSearchRepository().searchHistoryCache.holder.addObserver(this);
        loadQueries();

        addFlag(O_START);
    }

    @Override
    public final void onStop() {
        super.onStop();

        if (hasFlag(O_START)) {
            // Cancels a history load still in flight so its result is not applied after stop.
            App.getSearchRepository().searchHistoryCache.cancelAll();
            App.getSearchRepository().searchHistoryCache.holder.deleteObserver(this);

            toggleFlag(O_START);
        }
    }

    @Override
    public final void update(Observable observable, Object data) {
        RequestManager.ResultHolder holder = (RequestManager.ResultHolder) observable;
        FlurryLogger.logDataUpdate(S_NAME, holder);

        if (observable instanceof SearchRepository.SearchHistorySource) {
            TimedResult result = ((SearchRepository.SearchHistorySource) observable).result;
            // The list is rebuilt for every result. The empty state is set before the adapter gets
            // the items, so an empty history shows the no-queries message and its button.
            items = new ArrayList<>();
            if (result.errorCode == 0L) {
                for (TitledQuery holder1 : ((TitledQueryList) result.result).queries) {
                    items.add(holder1);
                }
                emptyView.showEmptyWithAction(getString(R.string.queries_empty_data_text), getString(R.string.queries_empty_data_button_text), retryLoadClickListener);
                adapter.setItems(items);
            } else {
                String message = getString(R.string.error_load_last_queries);
                emptyView.showEmptyWithAction(message, getString(R.string.error_button), retryClickListener);
                navigationController.showErrorIn(result.errorCode, emptyView, message);
                // On a load error the history store is reset as well as the error being shown.
                App.getSearchHistoryStore().reset();
            }
        }
        //Проверка удаления
        else if (observable instanceof SearchRepository.HistoryRemoveSource) {
            TimedResult mResult = ((SearchRepository.HistoryRemoveSource) observable).result;
            // Only a failure needs handling: the rows already removed at confirmation are restored
            // from selectedItems.
            if (mResult.errorCode != 0L) {
                navigationController.showError(mResult.errorCode, getString(R.string.lq_remove_failed));
                adapter.restoreItems(selectedItems);
            }
        }
    }

    private final class DeleteActionModeCallback extends StatusBarActionModeCallback {

        @Override
        protected final Window getWindow2() {
            return getActivity().getWindow();
        }

        @Override
        protected final int getStatusBarColor2() {
            return ContextCompat.getColor(getContext(), R.color.primary_dark);
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);

            // The single action, with id 1, is always shown and is matched in onActionItemClicked.
            MenuItem item = menu.add(0, 1, 0, R.string.ab_my_remove)
                    .setIcon(R.drawable.ic_delete_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False means the menu was not changed.
            return false;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                    // The map is captured before the dialog appears, because the action mode is
                    // finished right after and onDestroyActionMode clears the adapter's selection
                    // while the dialog is still open.
                    selectedItems = adapter.getSelectedItemsMap();
                    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    SearchRepository mRepo = App.getSearchRepository();
                                    // The map's keys go to the removal task, and rows leave the
                                    // adapter only if execute returns true.
                                    ArrayList<Integer> ids = new ArrayList<>(selectedItems.keySet());
                                    if (mRepo.historyRemover.execute(new RemoveQueriesCallable(mRepo, ids))) {
                                        adapter.removeItems(selectedItems.values());
                                    }
                                }
                            },
                            new DismissListener()
                    );
                    builder.setMessage(R.string.conf_dialog_message_queries);

                    builder.create().show();

                    // The action mode closes as soon as the dialog is shown, whether or not the
                    // user later confirms.
                    actionModeHost.getActionMode().finish();
                    break;
            }
            return true;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // Clears the row selection and the host's action mode state when the bar closes by any
            // route.
            super.onDestroyActionMode(mode);
            adapter.clearSelection();
            actionModeHost.clearActionMode();
        }

    }

    /**
     * Negative button: only dismisses, so nothing is removed.
     */
    private final class DismissListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
