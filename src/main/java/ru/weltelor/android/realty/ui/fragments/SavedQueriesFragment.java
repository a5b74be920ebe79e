/*
 * Shows the saved search queries as a list and lets the user open or delete them. The list holds
 * either the account's queries from the server or the guest's locally stored ones. An
 * ItemController picked by the login state (GuestActions or UserActions) loads, opens and removes
 * items. The fragment observes result holders of the data repository and the guest notify manager
 * and reacts to each result type in update. A delete runs from the long-press action mode through
 * deleteSelected and the confirm dialog in ConfirmDeleteController to the controller's remove
 * request, then back through update to onDeleteCompleted. Bit flags pair setup with teardown
 * callbacks, and flag 16 marks the started state that gates reloads.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.guest.FetchQueriesRequest;
import ru.weltelor.android.realty.app.guest.GuestNotifyManager;
import ru.weltelor.android.realty.app.guest.SyncQueriesRequest;
import ru.weltelor.android.realty.app.queries.DeleteLocalQueriesRequest;
import ru.weltelor.android.realty.app.queries.LoadQueriesRequest;
import ru.weltelor.android.realty.app.queries.RemoveQueriesRequest;
import ru.weltelor.android.realty.app.queries.RemoveQueryRequest;
import ru.weltelor.android.realty.app.queries.SaveQueriesRequest;
import ru.weltelor.android.realty.app.queries.DataRepository.QueriesAddResult;
import ru.weltelor.android.realty.app.queries.DataRepository.QueriesChangedEvent;
import ru.weltelor.android.realty.app.queries.DataRepository.QueriesCountResult;
import ru.weltelor.android.realty.app.queries.DataRepository.QueriesRemoveResult;
import ru.weltelor.android.realty.app.queries.DataRepository.QueryDeleteResult;
import ru.weltelor.android.realty.app.queries.DataRepository.RubricQueriesLoadResult;
import ru.weltelor.android.realty.app.queries.DataRepository.SavedQueriesLoadResult;
import ru.weltelor.android.realty.app.queries.DataRepository.GuestQueriesSaveResult;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.StatusBarActionModeCallback;
import ru.weltelor.android.realty.model.objects.SavedQueryList;
import ru.weltelor.android.realty.model.objects.SavedQuery;
import ru.weltelor.android.realty.model.objects.TitledQuery;
import ru.weltelor.android.realty.model.objects.TitledQueryList;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.adapter.QueryAdapter;
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.ui.contract.MapView2;
import ru.weltelor.android.realty.ui.views.ConfirmDialogBuilder;
import ru.weltelor.android.utils.library.IdUtils;
import ru.weltelor.android.utils.library.view.EmptyView;

/**
 * Запросы, сохраненные разными способами
 */
public final class SavedQueriesFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Observer {
    protected QueryAdapter adapter;
    protected AdvertListView formListener;
    protected MapView2 queryController;
    protected ParentCallback parentCallback;
    protected ListView listView;
    protected EmptyView emptyView;
    protected QueriesFragment.ActionModeHost actionModeHost;
    protected ConfirmDeleteController selectionHandler;
    private String errorButtonText;
    private View.OnClickListener retryListener;
    private View.OnClickListener resetListener;
    /**
     * Set while a delete confirmation is pending. DismissListener clears it on cancel, or
     * onDeleteCompleted clears it once the remove result arrives, so deleteSelected ignores
     * repeated taps in between.
     */
    protected boolean pendingDialog = false;
    /**
     * False until a list load succeeds. A controller change or a data change resets it, so the
     * next onStart reloads the list.
     */
    protected boolean dataLoaded = false;
    /**
     * Search type passed to the SearchFormFragment helpers and to every formListener call.
     * onCreateView reads it from saved state or arguments and checkAuth from saved state;
     * otherwise it stays at 1.
     */
    private int mode = 1;

    /**
     * Negative button of the delete confirmation: clears pendingDialog so another delete can be
     * requested.
     */
    private final class DismissListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            pendingDialog = false;
            dialog.dismiss();
        }
    }

    /**
     * Holds the items chosen for deletion between the confirm dialog and the remove result, so a
     * failed removal can put them back into the list.
     */
    protected abstract class SelectionBase {
        protected Map<Integer, SavedQuery> selected;

        protected abstract void onConfirm(List<Long> ids);

        /**
         * Stores the selection, converts it to ids with whichever controller is current at that
         * moment, and hands the ids to onConfirm.
         */
        public final void select(Map<Integer, SavedQuery> items) {
            selected = items;
            onConfirm(controller.toIds(items));
        }

        public final void clearSelected() {
            selected = null;
        }
    }

    /**
     * Drops the confirmed items from the adapter at once, before the remove result arrives, and
     * restores them if that result reports an error.
     */
    protected final class ConfirmDeleteController extends SelectionBase {

        protected void refreshSelection() {
            adapter.removeItems(selected.values());
        }

        @Override
        protected void onConfirm(final List<Long> ids) {
            // The positive action runs removeIds and then refreshSelection. pendingDialog stays
            // set until onDeleteCompleted clears it.
            ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    controller.removeIds(ids);
                    refreshSelection();
                }
            }, new DismissListener());
            dialog.setMessage(R.string.conf_dialog_message_queries);
            dialog.create().show();
        }

        /**
         * Called when removal fails: puts the stored items back into the adapter and forgets them.
         * It expects select to have run before, since it reads selected.
         */
        public void restoreSelection() {
            if (selected.size() > 0) {
                adapter.restoreItems(selected);
            }
            clearSelected();
        }
    }

    /**
     * Switches the adapter's active state off while the list scrolls away from both ends, and back
     * on when scrolling stops.
     */
    private final class ScrollStateListener implements AbsListView.OnScrollListener {
        boolean atTop = false;
        boolean atBottom = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: first visible 5 with 10 visible of 15 in total gives atBottom true, since 5
            // + 10 = 15. First visible 0 gives atTop true.
            atTop = firstVisibleItem == 0;
            atBottom = (firstVisibleItem + visibleItemCount) == totalItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // While scrolling, the adapter is active only long enough to refresh its rows when the
            // list is at an edge, then stays inactive until the list goes idle.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                boolean hasAction = atTop || atBottom;
                adapter.setActive(hasAction);
                if (hasAction) {
                    adapter.notifyDataSetChanged();
                }
                adapter.setActive(false);
            }
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                adapter.setActive(true);
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Интервейс контроллера элементов, меняющего ряд действий, в зависимости от принадлежности
     * элемента гостевому сохраненному запросу
     */
    private interface ItemController {
        List<Long> toIds(Map<Integer, SavedQuery> items);
        void openItem(int position);
        void removeIds(List<Long> ids);
        boolean isDeletable();
        void loadItems();
    }

    /**
     * Controller for an authorized user: works with server-side queries identified by their query
     * ids.
     */
    private final class UserActions implements ItemController {

        @SuppressWarnings("unchecked")
        @Override
        public List<Long> toIds(final Map<Integer, SavedQuery> items) {
            List<Long> ids = new ArrayList<>();
            for (SavedQuery query : items.values()) {
                ids.add(query.getQueryId());
            }
            return ids;
        }

        @Override
        public void openItem(final int position) {
            SavedQuery item = adapter.getItem(position);
            // In the default search type, opening a saved query marks it as seen (new count 0).
            if (SearchFormFragment.isDefaultSearchType(mode)) {
                App.getDataRepository().clearRequest.execute(new RemoveQueryRequest(App.getDataRepository(), item.getQueryId()));
            }
            // With map bounds, the query opens through hideParams with its id and bounding box
            // packed into Params. Without bounds, showAdvertAt opens it by id alone.
            RubricParams rubric = RubricParams.create(item.getDeal(), item.getRubric(), item.getSubrubric());
            if (item.getMapBounds() != null) {
                Params params = new Params();
                params.addLong("query", item.getQueryId());
                params.setBoundingBox(item.getMapBounds());
                formListener.hideParams(rubric, params, null, mode);
            } else {
                formListener.showAdvertAt(rubric, item.getQueryId(), mode);
            }
            // Sets the adapter's counter for this query to 0 right away, without waiting for a
            // reload.
            adapter.counters.put(item.getQueryId(), 0L);
        }

        @Override
        public void removeIds(List<Long> ids) {
            // The result comes back through update, because onCreate observes the changedRequest
            // holder.
            App.getDataRepository().changedRequest.execute(new RemoveQueriesRequest(App.getDataRepository(), ids));
        }

        @Override
        public boolean isDeletable() {
            // Also decides adapter.showCounters in checkController and onCreateView, so counters
            // appear only for the default search type.
            return SearchFormFragment.isDefaultSearchType(mode);
        }

        @Override
        public void loadItems() {
            // When offline, no request is made. The empty view shows the connection error with a
            // button that runs reloadItems.
            if (!App.getConnectionMonitor().checkOnline(false)) {
                emptyView.showEmptyWithAction(getString(R.string.error_connection), errorButtonText, resetListener);
            } else {
                // Alongside the load, runs a guest notify check for the logged-in user id. A
                // successful true result leads update to request the guest query count.
                App.getGuestNotifyManager().checkTask.execute(new SyncQueriesRequest(App.getGuestNotifyManager(), App.getAuthManager().storage.loadAuth().userId));
                // The list loader is observed only for this load; onStop removes the observer and
                // cancels the loader.
                App.getDataRepository().queriesLoader.holder.addObserver(SavedQueriesFragment.this);
                App.getDataRepository().queriesLoader.execute(new LoadQueriesRequest(App.getDataRepository()));
            }

        }

    }

    /**
     * Controller for a guest: works with queries stored locally under integer ids and opens them
     * from their stored params.
     */
    private final class GuestActions implements ItemController {

        @SuppressWarnings("unchecked")
        @Override
        public List<Long> toIds(final Map<Integer, SavedQuery> items) {
            ArrayList<Long> ts = new ArrayList<>();
            for (Integer id : items.keySet()) {
                // Guest items are keyed by their integer local id, so the map keys are widened to
                // long; removeIds narrows them back with IdUtils.clampToInt.
                ts.add((long) id.intValue());
            }
            return ts;
        }

        @Override
        public void openItem(final int position) {
            // Guest rows are TitledQuery objects, which carry rubric params, params and their
            // description.
            TitledQuery item = (TitledQuery)adapter.getItem(position);
            if (item.getMapBounds() != null) {
                formListener.hideParams(item.rubricParams, item.params, item.paramsDesc, mode);
            } else {
                formListener.showParams(item.rubricParams, item.params, item.paramsDesc, mode);
            }
        }

        @Override
        public void removeIds(List<Long> ids) {
            // Локальные запросы хранятся с целочисленными идентификаторами
            List<Integer> localIds = new ArrayList<>();
            for (Long id : ids) {
                localIds.add(Integer.valueOf(IdUtils.clampToInt(id.longValue())));
            }
            App.getDataRepository().removeRequest.execute(new DeleteLocalQueriesRequest(App.getDataRepository(), localIds));
        }

        @Override
        public boolean isDeletable() {
            // Used only to set showCounters. Guest items can still be removed through the action
            // mode, since deleteSelected does not check this.
            return false;
        }

        @Override
        public void loadItems() {
            // The guest list loader is observed here and released in onStop, like the account
            // loader.
            App.getDataRepository().guestQueriesLoader.holder.addObserver(SavedQueriesFragment.this);
            App.getDataRepository().loadGuestQueries();
        }
    }

    /**
     * Guest behaviour is the default; checkController replaces it when the user is authorized.
     */
    protected ItemController controller = new GuestActions();

    /**
     * Обрботчик контекстуального меню при выборе заявок
     */
    private final class ActionModeCallback extends StatusBarActionModeCallback {

        /**
         * Window and status bar colour that the base StatusBarActionModeCallback works with while
         * the action mode is shown.
         */
        @Override
        protected Window getWindow2() {
            return getActivity().getWindow();
        }

        @Override
        protected int getStatusBarColor2() {
            return ContextCompat.getColor(getContext(), R.color.primary_dark);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            // Adds the only action, id 2, which onActionItemClicked matches.
            MenuItem item = menu.add(Menu.NONE, 2, 0,
                    R.string.ab_my_remove);
            item.setIcon(R.drawable.ic_delete_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case 2:
                    // Starts the delete confirmation, then finishes the action mode. Finishing
                    // clears the adapter's selection through onDestroyActionMode.
                    deleteSelected(SavedQueriesFragment.this, selectionHandler, adapter.getSelectedItemsMap());
                    actionModeHost.getActionMode().finish();
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection and notifies the host that the mode has ended.
            super.onDestroyActionMode(mode);
            adapter.clearSelection();
            actionModeHost.onActionModeDestroyed();
        }

    }

    // Запрашивает подтверждение удаления, если есть связь, нет открытого диалога и что-то выбрано
    private static void deleteSelected(SavedQueriesFragment fragment, SelectionBase selection,
            Map<Integer, SavedQuery> items) {
        // Example: two items selected, online, no dialog open, so pendingDialog becomes true and
        // the confirm dialog opens. A second tap before the dialog closes does nothing.
        if (App.getConnectionMonitor().checkOnline(true) && !fragment.pendingDialog
                && items != null && items.size() != 0) {
            // Raised before select, so the flag is already set when the dialog appears.
            fragment.pendingDialog = true;
            selection.select(items);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        try {
            // The host activity must be both AdvertListView and MapView2, and the parent fragment
            // both ParentCallback and QueriesFragment. Any failed cast is rethrown as a
            // ClassCastException with a message.
            formListener = (AdvertListView) activity;
            queryController = (MapView2) activity;
            parentCallback = (ParentCallback) getParentFragment();
            actionModeHost = ((QueriesFragment) getParentFragment()).actionMode;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IFormActionListener and IQueryController");
        }
        // Flag 1 lets onDetach clear these references only when they were set.
        addFlag(1);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // The adapter must exist before checkController runs, because checkController writes its
        // showCounters.
        adapter = new QueryAdapter(getActivity());
        checkController();
        adapter.setActive(true);
        selectionHandler = new ConfirmDeleteController();
        errorButtonText = getString(R.string.error_button);
        // retryListener reopens the search page for the current mode from the empty-data button.
        // resetListener reloads the list after an error.
        retryListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                formListener.showPage(mode);
            }
        };
        resetListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadItems();
            }
        };
        // These holders stay observed until onDestroy, so results that arrive while stopped still
        // update state. The reload then waits for onStart through dataLoaded.
        App.getDataRepository().changedRequest.holder.addObserver(this);
        App.getDataRepository().queryRequest.holder.addObserver(this);
        App.getDataRepository().addRequest.holder.addObserver(this);
        App.getDataRepository().guestSaveRequest.holder.addObserver(this);
        App.getGuestNotifyManager().checkTask.holder.addObserver(this);
        App.getDataRepository().removeRequest.holder.addObserver(this);
        // Flag 2 makes onDestroy remove these observers and release the adapter and host only when
        // onCreate ran.
        addFlag(2);
    }

    @Override
    protected void logScreenOnce() {
    }

    @Override
    public void checkAuth(Bundle savedInstanceState) {
        // Re-reads the search type and reloads only if the login state changed while started;
        // otherwise onStart handles the reload.
        mode = SearchFormFragment.getSearchType(savedInstanceState);
        if (checkController() && hasFlag(16)) {
            reloadItems();
        }
    }

    /**
     * Picks the account's or the guest's controller by the current login; true when it changed,
     * and the list must be loaded again.
     */
    private boolean checkController() {
        // Example: logged in with a GuestActions controller compares true with false, so the
        // controller is replaced and true is returned. Logged in with UserActions compares true
        // with true and returns false.
        if (App.isAuthorized() == controller instanceof UserActions) {
            return false;
        }
        controller = App.isAuthorized() ? new UserActions() : new GuestActions();
        adapter.showCounters = controller.isDeletable();
        // Forces a reload on the next onStart, because the shown list belongs to the previous
        // login state.
        dataLoaded = false;
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Saved state wins over arguments. With neither, mode keeps its current value.
        if (savedInstanceState != null) {
            mode = SearchFormFragment.getSearchType(savedInstanceState);
        } else if (getArguments() != null) {
            mode = SearchFormFragment.getSearchType(getArguments());
        }
        // Set again here because mode may have changed, and for an authorized user isDeletable
        // depends on it.
        adapter.showCounters = controller.isDeletable();

        View view = inflater.inflate(R.layout.common_list, container, false);
        emptyView = (EmptyView) view.findViewById(R.id.empty);
        // По умолчанию ничего не грузится
        onLoadMore();
        listView = (ListView) view.findViewById(R.id.list);
        // The list shows the empty view whenever the adapter has no rows, whether that view is in
        // loading, error or empty-data state.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.basic_light_gray)));
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(new ScrollStateListener());
        addFlag(4);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Without an action mode, a tap opens the query. Inside one, the tap toggles selection and
        // ends the mode when the last item is unselected.
        if (actionModeHost.getActionMode() == null) {
            controller.openItem(position);
        } else {
            adapter.toggleSelection(position);
            updateTitle();
            if (adapter.getSelectedItems().size() == 0) {
                actionModeHost.getActionMode().finish();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Toggles first, so a new action mode starts with the pressed item selected and a title of
        // 1. Returning true consumes the press, so no click follows.
        adapter.toggleSelection(position);
        if (actionModeHost.getActionMode() == null) {
            actionModeHost.startActionMode(new ActionModeCallback());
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
    public void onStart() {
        super.onStart();
        adapter.setActive(true);
        // A login or logout made meanwhile (e.g. on the login screen shown over this one)
        // changes the controller.
        checkController();
        // Reloads when nothing is loaded yet or something marked the list stale; otherwise only
        // refreshes the rows.
        if (!dataLoaded) {
            reloadItems();
        } else {
            adapter.notifyDataSetChanged();
        }
        // Flag 16 is set after the reload and marks the started state that update checks before
        // reloading.
        addFlag(16);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasFlag(16)) {
            adapter.setActive(false);
            // Detaches from both list loaders, whichever one the controller subscribed to, and
            // cancels pending account list loads.
            App.getDataRepository().guestQueriesLoader.holder.deleteObserver(this);
            // Отключаем текущий список
            App.getDataRepository().queriesLoader.cancelAll();
            App.getDataRepository().queriesLoader.holder.deleteObserver(this);
            toggleFlag(16);
        }
    }

    /**
     * Needs emptyView, so it works only after the view exists. The adapter is emptied before the
     * controller's load so that old rows disappear.
     */
    private void reloadItems() {
        // Очищаем адаптер и загружаем список заново
        adapter.clear();
        emptyView.showLoading("");
        controller.loadItems();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // In the fragment lifecycle this runs after onDestroy, so onDestroy can still use
        // actionModeHost before it is cleared here.
        if (hasFlag(1)) {
            formListener = null;
            queryController = null;
            parentCallback = null;
            actionModeHost = null;
            toggleFlag(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // guestQueriesCountLoader is removed too, because update subscribes to it after a
        // successful notify check.
        if (hasFlag(2)) {
            App.getDataRepository().changedRequest.holder.deleteObserver(this);
            App.getDataRepository().queryRequest.holder.deleteObserver(this);
            App.getDataRepository().addRequest.holder.deleteObserver(this);
            App.getDataRepository().guestSaveRequest.holder.deleteObserver(this);
            App.getGuestNotifyManager().checkTask.holder.deleteObserver(this);
            App.getDataRepository().guestQueriesCountLoader.holder.deleteObserver(this);
            App.getDataRepository().removeRequest.holder.deleteObserver(this);
            adapter.release();
            actionModeHost.release();
            toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (hasFlag(4)) {
            toggleFlag(4);
        }
    }

    private void updateTitle() {
        // The title is the number of selected items. It needs an active action mode.
        actionModeHost.getActionMode().setTitle(String.valueOf(adapter.getSelectedItems().size()));
    }

    @Override
    protected String getScreenName() {
        return "SavedQueriesFragment";
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every result is logged first, then handled according to the concrete holder type.
        FlurryLogger.logDataUpdate("SavedQueriesFragment", (RequestManager.ResultHolder) observable);
        if (observable instanceof SavedQueriesLoadResult) {
            //noinspection unchecked
            TimedResult<?, SavedQueryList> timedResult = ((SavedQueriesLoadResult)observable).result;
            // On success, the loaded account queries are passed to a SaveQueriesRequest on
            // syncRequest and then shown. On failure, the empty view offers a reload and the
            // navigation controller shows the error code.
            if (timedResult.errorCode == 0L) {
                dataLoaded = true;
                App.getDataRepository().syncRequest.execute(new SaveQueriesRequest(App.getDataRepository(), timedResult.result.queries));
                // Показываем все заявки
                showItems(timedResult.result.queries);
            } else {
                // Выводим ошибку
                String errorText = getString(R.string.saved_queries_load_failed);
                emptyView.showEmptyWithAction(errorText, errorButtonText, resetListener);
                navigationController.showErrorIn(timedResult.errorCode, emptyView, errorText);
            }
        } else if (observable instanceof QueriesChangedEvent) {
            TimedResult<?, ?> timedResult = ((QueriesChangedEvent)observable).result;
            // Remove results go to onDeleteCompleted, which settles the pending selection.
            onDeleteCompleted(timedResult);
        } else if (observable instanceof QueryDeleteResult) {
            TimedResult<?, ?> timedResult = ((QueryDeleteResult)observable).result;
            onDataChanged(timedResult);
        } else if (observable instanceof RubricQueriesLoadResult) {
            //noinspection unchecked
            TimedResult<?, TitledQueryList> timedResult = ((RubricQueriesLoadResult)observable).result;
            if (timedResult.errorCode == 0L) {
                dataLoaded = true;
                // Copying into an ArrayList<SavedQuery> widens the TitledQuery list for showItems;
                // TitledQuery must be a SavedQuery for this to compile.
                showItems(new ArrayList<SavedQuery>(timedResult.result.queries));
            } else {
                // Выводим ошибку
                String errorText = getString(R.string.saved_queries_load_failed);
                emptyView.showEmptyWithAction(errorText, errorButtonText, resetListener);
                navigationController.showErrorIn(timedResult.errorCode, emptyView, errorText);
            }
        } else if (observable instanceof GuestNotifyManager.CheckNotifyTask) {
            TimedResult<?, Boolean> r = ((GuestNotifyManager.CheckNotifyTask)observable).result;
            if (r.errorCode == 0L) {
                // A true notify result subscribes to the guest query count for a single result;
                // the count handler unsubscribes again.
                if (r.result) {
                    App.getDataRepository().guestQueriesCountLoader.holder.addObserver(this);
                    App.getDataRepository().loadGuestQueriesCount();
                }
            }
        } else if (observable instanceof QueriesAddResult) {
            TimedResult<?, ?> timedResult = ((QueriesAddResult)observable).result;
            onDataChanged(timedResult);
        } else if (observable instanceof QueriesCountResult) {
            //noinspection unchecked
            QueriesCountResult qcres = (QueriesCountResult)observable;
            App.getDataRepository().guestQueriesCountLoader.holder.deleteObserver(this);
            TimedResult<?, Integer> timedResult = qcres.result;
            if (timedResult.errorCode == 0L) {
                // When the count is above zero, the parent is told through onHidden and a
                // FetchQueriesRequest runs for the logged-in user id.
                if (timedResult.result > 0) {
                    parentCallback.onHidden();
                    App.getGuestNotifyManager().disableTask.execute(new FetchQueriesRequest(App.getGuestNotifyManager(), App.getAuthManager().storage.loadAuth().userId));
                }
            }
        } else if (observable instanceof GuestQueriesSaveResult) {
            TimedResult<?, Integer> timedResult = ((GuestQueriesSaveResult)observable).result;
            if (timedResult.errorCode != 0L) {
                Toast.makeText(getActivity(), getString(R.string.guest_queries_save_failed), Toast.LENGTH_LONG).show();
            } else {
                // Marks the list stale even when only part was saved. A result that differs from
                // the request params shows the partial-failure toast.
                dataLoaded = false;
                if (!timedResult.result.equals(timedResult.params)) {
                    Toast.makeText(getActivity(), getString(R.string.guest_queries_part_failed), Toast.LENGTH_LONG).show();
                }
                if (hasFlag(16)) {
                    reloadItems();
                }
            }
        } else if (observable instanceof QueriesRemoveResult) {
            TimedResult<?, ?> timedResult = ((QueriesRemoveResult)observable).result;
            // Handled like QueriesChangedEvent, so both remove paths end in onDeleteCompleted.
            onDeleteCompleted(timedResult);
        }
    }

    private void onDataChanged(TimedResult<?, ?> timedResult) {
        // После изменения данных список перечитывается
        if (timedResult.errorCode == 0L) {
            // A failed change leaves the list and dataLoaded as they are. When the fragment is
            // stopped, the reload waits for onStart.
            dataLoaded = false;
            if (hasFlag(16)) {
                reloadItems();
            }
        }
    }

    private void onDeleteCompleted(TimedResult<?, ?> timedResult) {
        // Success forgets the items already taken out of the adapter. Failure shows an error and
        // puts them back. Either way a new delete may start afterwards.
        if (timedResult.errorCode == 0L) {
            selectionHandler.clearSelected();
        } else {
            navigationController.showError(timedResult.errorCode, getString(R.string.error_action_saved_queries, "удалить"));
            selectionHandler.restoreSelection();
        }
        pendingDialog = false;
    }

    private void showItems(List<SavedQuery> oItems) {
        // Moves the empty view from its loading state to the empty-data message, so an empty
        // result shows that text.
        onLoadMore();
        adapter.setItems(oItems);
    }

    /**
     * Shows the no-queries text with a button that opens the search page for the current mode.
     */
    private void onLoadMore() {
        String emptyText = getString(R.string.queries_empty_data_text);
        emptyView.showEmptyWithAction(emptyText, getString(R.string.queries_empty_data_button_text), retryListener);
    }

    /**
     * Implemented by the parent fragment, as the cast in onAttach requires. onHidden is called
     * when the guest query count comes back above zero.
     */
    public interface ParentCallback {
        void onHidden();
    }

}
