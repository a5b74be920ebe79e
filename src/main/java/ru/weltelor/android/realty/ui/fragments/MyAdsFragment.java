/*
 * Shows the user's ads as a paged, selectable list and runs bulk show, hide, prolong and delete
 * actions on them. Pages are requested through loadAds, which builds request parameters and hands
 * them to the shared MyAdsRepository. Results come back asynchronously through update(), which
 * this fragment receives as an Observer of several repository holders. Prolong and show first
 * fetch stats so that checkLimits can run, and only then call the chosen AdsAction, whose server
 * result returns through update() and handleResponse to the action's onActionDone. The snapshot
 * holder is observed only between onStart and onStop and the others between onCreate and
 * onDestroy, while numbered flags record which lifecycle steps ran so that teardown undoes only
 * those.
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
import android.support.v7.app.AlertDialog;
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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.util.BoundingBoxE6;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.myads.MyAdsRepository;
import ru.weltelor.android.realty.app.search.SearchRepository;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.StatusBarActionModeCallback;
import ru.weltelor.android.realty.helpers.SwipeRefreshScrollListener;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.model.objects.StatsSummary;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.adapter.AdvShortAdapter;
import ru.weltelor.android.realty.ui.contract.ListView2;
import ru.weltelor.android.realty.ui.views.ConfirmDialogBuilder;
import ru.weltelor.android.realty.ui.views.InfoView;
import ru.weltelor.android.utils.library.IdUtils;
import ru.weltelor.android.utils.library.ViewAnimator;
import ru.weltelor.android.utils.library.view.DividerItemDecoration;
import ru.weltelor.android.utils.library.view.EmptyView;

public class MyAdsFragment extends CommonSearchResultFragment.SortableChildFragment implements Observer, ListView2.ListListener {

    /**
     * Builds the bundle that onCreate and checkAuth read back under the same keys. A null rubric
     * params or description is left out, so the readers get null; a null Params is replaced by an
     * empty one in getParams.
     */
    public static Bundle createArguments(RubricParams rubricParams, Params params, ParamsDesc paramsDesc, int listType) {
        Bundle result = new Bundle();
        result.putInt("Type", listType);
        if (rubricParams != null) {
            result.putParcelable("RubricParams", rubricParams);
        }
        result.putParcelable("Params", params);
        if (paramsDesc != null) {
            result.putParcelable("ParamsDesc", paramsDesc);
        }
        return result;
    }

    /**
     * Requests the next page when the user scrolls near the end of the list.
     */
    private class PagingScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Worked example: with 50 rows loaded and row 45 the last visible, 50 - 45 = 5 is within
         * the threshold, so page currentPage + 1 is requested.
         */
        private int visibleThreshold = 5;

        /**
         * Cleared when a load fails or the device is offline, so scrolling does not keep retrying;
         * reloadList sets it again on the next explicit load.
         */
        boolean loadEnabled = true;

        public PagingScrollListener() {
            super();
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
            int totalItemCount = layoutManager.getItemCount();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            // canRefresh() is true while a snapshot task is running, so no second page request is
            // fired while one is pending; hasMore stops requests once every row is in.
            if (loadEnabled && hasMore && !MyAdsFragment.canRefresh()) {
                if (totalItemCount - lastVisibleItem <= visibleThreshold) {
                    loadAds(currentPage + 1, pageToken);
                }
            }
        }
    }

    /**
     * Pull to refresh reloads page 1 with an empty token only when no snapshot task is running;
     * otherwise the spinner is just stopped, and the pending load's result still arrives through
     * update().
     */
    private final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            if (!canRefresh()) {
                loadAds(1, "");
            } else {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Given to the delete confirmation as its second listener; clearing actionInProgress lets
     * another action start.
     */
    private final class CancelDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            actionInProgress = false;
            dialog.dismiss();
        }
    }

    /**
     * Outside action mode a tap opens the ad in the parent and moves the highlight; inside action
     * mode it toggles the row's selection.
     */
    private final class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) v.getLayoutParams();
            // getViewAdapterPosition can return NO_POSITION while the adapter is changing, so such
            // clicks are ignored.
            int position = params.getViewAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                if (actionMode == null) {
                    AdvShort adv = adapter.getItem(position);
                    parent.showShortAdvert(adv, rubricParams);
                    int prevPos = adapter.selectedPosition;
                    adapter.setSelectedPosition(position);
                    // The old and new rows are repainted only in dual-pane mode, because the
                    // highlight background is applied only in that mode.
                    if (dualPane) {
                        refreshItem(prevPos);
                        refreshItem(position);
                    }
                } else {
                    adapter.toggleSelection(position);
                    refreshItem(position);
                    updateActionTitle();
                    // In multi-select mode, deselecting the last row closes action mode; otherwise
                    // the menu is rebuilt through onPrepareActionMode so the show and hide items
                    // match the new selection.
                    if (multiSelect && adapter.getSelectedItems().size() == 0) {
                        actionMode.finish();
                    } else {
                        actionMode.invalidate();
                    }
                }
            }
        }
    }

    /**
     * A long press selects the row and, if no action mode is open, starts one in multi-select mode
     * via refresh(true). Returning true consumes the event, so no ordinary click follows it.
     */
    private final class ItemLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) v.getLayoutParams();
            int position = params.getViewAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                adapter.toggleSelection(position);
                refreshItem(position);
                if (actionMode == null) {
                    refresh(true);
                    updateActionTitle();
                } else {
                    updateActionTitle();
                    if (multiSelect && adapter.getSelectedItems().size() == 0) {
                        actionMode.finish();
                    } else {
                        actionMode.invalidate();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Backs the adapter's load-more footer button; it asks for the page after the last one
     * received, with the saved token.
     */
    private final class LoadMoreClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            loadAds(currentPage + 1, pageToken);
        }
    }

    /**
     * Common flow of a bulk action: performAction filters the chosen ads, executeAction starts the
     * server request, and handleResponse calls complete() once the result arrives.
     */
    protected abstract class AdsAction {

        /**
         * Adapter position mapped to ad for the entries actually sent to the server; onActionDone
         * uses the keys to update or remove the right rows. Entries keep the iteration order of
         * the map passed to performAction.
         */
        protected Map<Integer, AdvShort> selectedItems = new LinkedHashMap<>();

        /**
         * Set by isActionAllowed when any ad was rejected, so one toast covers the whole batch.
         */
        private boolean errorShown = false;

        /**
         * Each ad must pass isActionAllowed. Ads with isActiveNew() true are also skipped unless
         * the action requires confirmation, which only RemoveAction does. Example: choosing Hide
         * for one normal ad and one with isActiveNew() sends only the first id. If nothing
         * remains, actionInProgress is cleared at once, because no server result will arrive to
         * clear it.
         */
        public final void performAction(Map<Integer, AdvShort> advs) {
            List<Long> ids = new ArrayList<>();
            selectedItems.clear();
            for (Map.Entry<Integer, AdvShort> advEntry : advs.entrySet()) {
                AdvShort adv = advEntry.getValue();
                if (isActionAllowed(adv)) {
                    if (isConfirmRequired() || !adv.isActiveNew()) {
                        ids.add(adv.advId);
                        selectedItems.put(advEntry.getKey(), advEntry.getValue());
                    }
                }
            }
            // The error toast is shown before the request is sent, whether or not any ids remain.
            showErrorIfNeeded();
            if (ids.size() > 0) {
                executeAction(MyAdsFragment.this.rubricParams, ids);
            } else {
                actionInProgress = false;
            }
        }

        protected abstract void executeAction(RubricParams rubrics, List<Long> ids);

        protected boolean isConfirmRequired() {
            return false;
        }

        /**
         * Rejects ads with isNewNoModeration() true and records that a rejection happened.
         */
        protected boolean isActionAllowed(AdvShort item) {
            errorShown |= item.isNewNoModeration();
            return !item.isNewNoModeration();
        }

        protected abstract void onActionDone();

        protected void showErrorIfNeeded() {
            if (errorShown) {
                Toast.makeText(getActivity(),
                    R.string.my_moderate_action_error, Toast.LENGTH_LONG).show();
                errorShown = false;
            }
        }

        /**
         * Final, so every action clears selectedItems after its onActionDone, ready for the next
         * performAction.
         */
        protected final void complete() {
            onActionDone();
            selectedItems.clear();
        }

        /**
         * Counts the sent ads that are not visible; ShowAction passes this number to checkLimits.
         */
        protected final int countUnblocked() {
            int result = 0;
            for (AdvShort item : selectedItems.values()) {
                if (!item.isVisible()) {
                    ++result;
                }
            }
            return result;
        }

        /**
         * Counts the sent ads that are hidden or not in the open state; ProlongAction checks this
         * number against the limits.
         */
        protected final int countNotProlongable() {
            int result = 0;
            for (AdvShort item : selectedItems.values()) {
                if (!item.isVisible() || !item.isOpenState()) {
                    ++result;
                }
            }
            return result;
        }
    }

    /**
     * Extends the chosen ads after a limits check and a choice of period.
     */
    protected final class ProlongAction extends AdsAction {

        public ProlongAction() {
            super();
        }

        /**
         * Read when the action is built in onCreate, which runs after attach, so getResources() is
         * available.
         */
        private String[] prolongTitles = getResources().getStringArray(R.array.prolong_titles);

        /**
         * Set when an ad is refused because ApiUtils.isNegativeOne holds for its price; reported
         * by showErrorIfNeeded.
         */
        private boolean hadError = false;

        @Override
        protected void executeAction(final RubricParams rubrics, final List<Long> ids) {
            // stats was stored by update() just before performAction ran, so the limits checked
            // here are current.
            if (!checkLimits(rubrics.toPath(), countNotProlongable())) {
                actionInProgress = false;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.my_prolong_dialog_title);
                // No item is preselected (-1). The chosen index is sent one-based as a string: the
                // first title sends "1", the third "3".
                builder.setSingleChoiceItems(prolongTitles, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.show();
                        App.getMyAdsRepository().prolongAds(rubrics, ids, String.valueOf(which + 1));
                        dialog.dismiss();
                    }
                });
                // Backing out of the dialog ends the action, so another one can start.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        actionInProgress = false;
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        @Override
        protected boolean isActionAllowed(AdvShort item) {
            // The base check runs first, and only ads it allows are checked for the price marker,
            // so a single ad sets at most one of the two errors.
            boolean result = super.isActionAllowed(item);
            if (result) {
                result = !ApiUtils.isNegativeOne(item.price);
                hadError |= !result;
            }
            return result;
        }

        @Override
        protected void onActionDone() {
            // Instead of patching rows, the list is cleared and reloaded from page 1. The selected
            // ad is remembered first, so the page-1 branch of update() can select it again through
            // getSelectedPosition.
            selectedAdv = adapter.getSelectedAdv();
            // Position -1 is out of range, so in dual pane the parent is shown no ad, and in
            // single pane the parent's selection is cleared.
            selectItem(-1, false);
            adapter.clear();
            resetPaging();
            loadAds(1, "");
        }

        @Override
        protected void showErrorIfNeeded() {
            super.showErrorIfNeeded();
            if (hadError) {
                Toast.makeText(getActivity(),
                        R.string.my_contract_prolong_error, Toast.LENGTH_LONG).show();
                hadError = false;
            }
        }
    }

    /**
     * Hides the chosen ads with no limits check, so performAction loads no stats first.
     */
    protected final class HideAction extends AdsAction {

        public HideAction() {
            super();
        }

        @Override
        protected void executeAction(RubricParams rubrics, List<Long> ids) {
            progressDialog.show();
            App.getMyAdsRepository().hideAds(rubrics, ids);
        }

        /**
         * Rows are patched in place: visible is set to 0 and only the on-screen state view is
         * redrawn.
         */
        @Override
        protected void onActionDone() {
            for (Map.Entry<Integer, AdvShort> entry : selectedItems.entrySet()) {
                entry.getValue().visible = 0;
                refreshItemState(entry.getKey());
            }
        }
    }

    /**
     * Makes hidden ads visible again after checking that the limits allow the number being
     * unhidden.
     */
    protected final class ShowAction extends AdsAction {

        public ShowAction() {
            super();
        }

        @Override
        protected void executeAction(RubricParams rubrics, List<Long> ids) {
            if (!checkLimits(rubrics.toPath(), countUnblocked())) {
                actionInProgress = false;
            } else {
                progressDialog.show();
                App.getMyAdsRepository().showAds(rubrics, ids);
            }
        }

        @Override
        protected void onActionDone() {
            for (Map.Entry<Integer, AdvShort> entry : selectedItems.entrySet()) {
                entry.getValue().visible = 1;
                refreshItemState(entry.getKey());
            }
        }
    }

    /**
     * Deletes the chosen ads after a confirmation dialog.
     */
    protected final class RemoveAction extends AdsAction {

        public RemoveAction() {
            super();
        }

        @Override
        protected void executeAction(final RubricParams rubrics, final List<Long> ids) {
            // Confirming sends the request; the second listener clears actionInProgress instead.
            ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getActivity(),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.show();
                    App.getMyAdsRepository().deleteAds(rubrics, ids);
                }
            }, new CancelDialogListener());
            builder.setMessage(R.string.conf_dialog_message_ads);
            builder.create().show();
        }

        /**
         * Returning true lets ads with isActiveNew() into the batch as well.
         */
        @Override
        protected boolean isConfirmRequired() {
            return true;
        }

        @Override
        protected void onActionDone() {
            // Checked before removal, because removeItems shifts positions. If the highlighted row
            // was deleted, the adapter's updated selectedPosition is shown in the parent.
            boolean pendingSelected = selectedItems.keySet().contains(adapter.selectedPosition);
            adapter.removeItems(selectedItems.keySet());
            if (pendingSelected) {
                selectItem(adapter.selectedPosition, true);
            }
            // When the last loaded rows are deleted, paging is reset and page 1 is requested
            // again.
            if (adapter.getItems().isEmpty()) {
                resetPaging();
                loadAds(1, "");
            }
        }
    }

    /**
     * Ad to reselect after a reload or restore; getSelectedPosition matches it by advId, and it is
     * cleared after a page-1 result or a failed load.
     */
    private AdvShort selectedAdv;

    private RubricParams rubricParams;

    private Params params;

    private ParamsDesc paramsDesc;

    private int listType;

    private AdvShortAdapter adapter;

    /**
     * Filled by the last successful StatsTask and read by checkLimits; null until one arrives,
     * which performAction waits for before prolong and show.
     */
    private StatsSummary stats;

    private RecyclerView recyclerView;

    private SwipeRefreshLayout refreshLayout;

    private EmptyView emptyView;

    /**
     * Non-null only while the contextual action bar is open; onDestroyActionMode and
     * finishActionMode reset it.
     */
    private ActionMode actionMode;

    private PagingScrollListener scrollListener;

    /**
     * Rows requested per page, sent as "limit".
     */
    private int pageSize = 50;

    private String emptyText;

    private String emptyButtonText;

    private String errorButtonText;

    private View.OnClickListener emptyButtonListener;

    private View.OnClickListener retryClickListener;

    /**
     * Stops bulk actions from overlapping. It is set in ActionModeCallback.performAction and
     * cleared on cancel, an empty batch, a failed limits check, a stats error and in
     * handleResponse. It also tells update() whether a hide, show, prolong or delete result
     * belongs to this fragment's own action.
     */
    private boolean actionInProgress = false;

    /**
     * True when action mode was started by a long press through refresh(true); then clearing the
     * last selection closes action mode.
     */
    private boolean multiSelect;

    private ProlongAction prolongAction;

    private HideAction hideAction;

    private ShowAction showAction;

    private RemoveAction removeAction;

    /**
     * Action waiting for stats, with pendingAdvs as its selection; both are set together and
     * resumed in the StatsTask branch of update().
     */
    private AdsAction currentAction;

    private Map<Integer, AdvShort> pendingAdvs;

    private ProgressDialog progressDialog;

    /**
     * 0 means nothing is loaded yet; otherwise this is the page number of the last snapshot
     * result, so the next request is currentPage + 1.
     */
    private long currentPage = 0;

    /**
     * Taken from the last result's note and passed back with the next page request; empty for page
     * 1.
     */
    private String pageToken = "";

    /**
     * Set by the first successful snapshot; onStart loads page 1 only while it is false.
     */
    private boolean loaded = false;

    /**
     * True while the last page was non-empty and fewer rows are loaded than the server total.
     */
    private boolean hasMore = false;

    /**
     * A visible row only needs its background redrawn; a row without a holder is marked changed so
     * it is rebound later. Out-of-range positions such as -1 are ignored.
     */
    private void refreshItem(int position) {
        if (position >= 0 && position < adapter.getItems().size()) {
            AdvShortAdapter.ItemViewHolder holder = (AdvShortAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.updateBackground(position);
            } else {
                adapter.notifyItemChanged(position);
            }
        }
    }

    private boolean hasItems() {
        return adapter.getItems().size() > 0;
    }

    /**
     * With rows, the list is crossfaded in if hidden, otherwise the empty view is simply hidden;
     * with none, the empty message is shown. Pull to refresh is enabled only when rows exist.
     */
    private void updateContentVisibility() {
        boolean hasItems = hasItems();
        if (hasItems) {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                ViewAnimator.crossfade(recyclerView, emptyView, getResources().getInteger(R.integer.short_anim_time));
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            showEmptyState(false);
        }
        refreshLayout.setEnabled(hasItems);
    }

    /**
     * Falls back to row 0 when no ad is remembered or the remembered ad is not among the loaded
     * rows.
     */
    private int getSelectedPosition() {
        if (selectedAdv != null) {
            int index = adapter.indexOfId(selectedAdv.advId);
            if (index >= 0) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Returns whether a real row was selected. updateParent picks the mode passed to
     * showShortAdvertAt: 2 when true, 0 when false. In single pane nothing is highlighted, and the
     * parent's selection is cleared.
     */
    private boolean selectItem(int position, boolean updateParent) {
        boolean result = false;
        if (dualPane) {
            List<AdvShort> items = adapter.getItems();
            result = items != null && position >= 0 && position < items.size();
            AdvShort adv = result ? items.get(position) : null;
            parent.showShortAdvertAt(adv, rubricParams, updateParent ? 2 : 0);
            if (result) {
                adapter.setSelectedPosition(position);
                refreshItem(position);
            }
        } else {
            parent.clearSelection();
        }
        return result;
    }

    /**
     * Returns paging to its unloaded state; callers then request page 1 with an empty token.
     */
    private void resetPaging() {
        currentPage = 0;
        pageToken = "";
        loaded = false;
        hasMore = false;
    }

    private void showEmptyState(boolean loading) {
        recyclerView.setVisibility(View.GONE);
        if (loading) {
            emptyView.showLoading("");
        } else {
            emptyView.showEmptyWithAction(emptyText, emptyButtonText, emptyButtonListener);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Signals a load under way. With rows, the footer becomes a loading row, or is removed during
     * pull to refresh because that spinner already shows. With no rows, the empty view shows
     * loading. Paging is re-enabled in every case.
     */
    private void reloadList() {
        if (hasItems()) {
            if (refreshLayout.isRefreshing()) {
                adapter.removeFooter();
            } else {
                adapter.showFooter = true;
                adapter.hasError = false;
                adapter.errorMessage = null;
                // The footer is the adapter's last item, so its index is getItemCount() - 1.
                adapter.notifyItemChanged(adapter.getItemCount() - 1);
            }
        } else {
            refreshLayout.setEnabled(false);
            showEmptyState(true);
        }
        scrollListener.loadEnabled = true;
    }

    private String formatAdsCount(long num) {
        // The plural form is chosen from the count clamped to int, while the full long is
        // formatted into the text.
        return getResources().getQuantityString(R.plurals.numberOfAds, IdUtils.clampToInt(num), num);
    }

    // checks the overall and the per-rubric limits; shows a message and returns false when exceeded
    private boolean checkLimits(String rubric, int count) {
        // stats.minId serves as the overall cap. Example: cap 10, 8 in use, 3 requested gives 3 +
        // 8 = 11 > 10, so the toast shows 10 and 2 remaining.
        long maxId = stats.minId;
        long usedOverall = stats.total;
        if (count + usedOverall > maxId) {
            Toast.makeText(getActivity(),
                    getString(R.string.my_info_error, maxId, formatAdsCount(maxId - usedOverall)),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        // A rubric absent from counts gets no per-rubric check. Example: a limit of 2 with 3
        // requested fails, and the message shows the rubric's active count plus 2, along with 2
        // itself.
        if (stats.counts.containsKey(rubric)) {
            long limit = stats.counts.get(rubric);
            if (limit <= 0) {
                Toast.makeText(getActivity(), R.string.my_info_rubric_limit, Toast.LENGTH_LONG).show();
                return false;
            }
            if (limit < count) {
                long used = stats.rubricStats.get(rubric).active;
                Toast.makeText(getActivity(),
                        getString(R.string.my_info_rubric_error, used + limit, formatAdsCount(limit)),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the number of selected rows as the title; actionMode must be non-null here.
     */
    private void updateActionTitle() {
        actionMode.setTitle(String.valueOf(adapter.getSelectedItems().size()));
    }

    /**
     * Also clears the field itself, because finish() is skipped when no mode is open.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;
    }

    /**
     * Does nothing while adapter is null, that is, before onCreate has run. Otherwise it hides the
     * spinner, runs complete() on success or shows the error on failure, and ends the action in
     * both cases.
     */
    private void handleResponse(RequestManager.ResultHolder task, AdsAction action) {
        TimedResult response = task.result;
        if (adapter != null) {
            progressDialog.hide();
            if (response.errorCode == 0) {
                action.complete();
            } else {
                navigationController.showError(response.errorCode, response.message);
            }
            actionInProgress = false;
        }
    }

    /**
     * True while a snapshot load is running; callers use it to avoid starting a second one.
     */
    private static boolean canRefresh() {
        return App.getMyAdsRepository().snapshotLoader.hasRunningTask();
    }

    private static RubricParams getRubricParams(Bundle args) {
        return args.getParcelable("RubricParams");
    }

    private static Params getParams(Bundle args) {
        Params result = args.getParcelable("Params");
        if (result == null) {
            result = new Params();
        }
        return result;
    }

    private static ParamsDesc getParamsDesc(Bundle args) {
        return args.getParcelable("ParamsDesc");
    }

    /**
     * Order, dir, page and limit are added to a new Params built from the stored pairs on each
     * call, not to the stored params object.
     */
    protected final void loadAds(long page, String pageToken) {
        if (App.getConnectionMonitor().checkOnline(false)) {
            reloadList();
            MyAdsRepository mgr = App.getMyAdsRepository();
            RubricParams rubricParams = MyAdsFragment.this.rubricParams;
            Params params = new Params(this.params.pairs);
            // Sort order and direction are sent only when the parent's sort state has a selection.
            if (parent.getSortState().hasSelection()) {
                params.addString("order", parent.getSortState().getSelectedLabel());
                params.addString("dir", parent.getSortState().getDirection());
            }
            params.addLong("page", page);
            params.addInt("limit", pageSize);
            mgr.loadSnapshot(rubricParams, params, pageToken);
        } else {
            // Offline with rows: a pull to refresh just stops and shows a toast, otherwise the
            // footer shows the error. With no rows, the empty view offers a retry. Scroll paging
            // stays off until the next load.
            if (hasItems()) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
                } else {
                    adapter.showError(null);
                }
            } else {
                refreshLayout.setEnabled(false);
                emptyView.showEmptyWithAction(getString(R.string.error_connection), errorButtonText, retryClickListener);
            }
            scrollListener.loadEnabled = false;
        }
    }

    @Override
    protected final String getScreenName() {
        return "MyAdsFragment";
    }

    /**
     * Re-reads all arguments and restarts paging from page 1; "Type" defaults to 1, a list that is
     * not a search result.
     */
    @Override
    public final void checkAuth(Bundle args) {
        rubricParams = getRubricParams(args);
        params = getParams(args);
        paramsDesc = getParamsDesc(args);
        listType = args.getInt("Type", 1);
        adapter.clear();
        resetPaging();
        loadAds(1, "");
    }

    /**
     * Only stores the box; nothing is reloaded here.
     */
    @Override
    public void applyBounds(BoundingBoxE6 boundingBox) {
        params.setBoundingBox(boundingBox);
    }

    /**
     * Starts action mode over the current selection; multiSelect decides whether emptying the
     * selection closes it.
     */
    @Override
    public void refresh(boolean multiSelect) {
        this.multiSelect = multiSelect;
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
        updateActionTitle();
    }

    @Override
    protected void onDualPaneChanged(boolean value) {
        super.onDualPaneChanged(value);
        // Action mode is closed before the layout switches between dual and single pane, so
        // the selection state does not carry across.
        finishActionMode();
        if (recyclerView != null && adapter != null) {
            applyItemBackground(recyclerView);
            adapter.setTabletMode(value);
        }
    }

    /**
     * Closes any open action mode; no page is loaded here.
     */
    @Override
    public void onLoadMore() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Activation behaves like deactivation: the list is cleared and page 1 is reloaded.
     */
    @Override
    public void onActivated() {
        onDeactivated();
    }

    @Override
    public void onDeactivated() {
        adapter.clear();
        resetPaging();
        loadAds(1, "");
    }

    @Override
    public Observable getObservable() {
        return App.getMyAdsRepository().snapshotLoader.holder;
    }

    /**
     * Type 2 marks a search-result list, which changes the empty texts, the empty button and
     * bounding box handling.
     */
    public final boolean isSearchResult() {
        return listType == 2;
    }

    /**
     * Flag 1 records the listener registration for onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        authController.setListListener(this);
        addFlag(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These holders stay observed until onDestroy; the snapshot holder is observed only
        // between onStart and onStop.
        App.getMyAdsRepository().prolongLoader.holder.addObserver(this);
        App.getMyAdsRepository().hideLoader.holder.addObserver(this);
        App.getMyAdsRepository().showLoader.holder.addObserver(this);
        App.getMyAdsRepository().deleteLoader.holder.addObserver(this);
        App.getMyAdsRepository().statsLoader.holder.addObserver(this);
        App.getSearchRepository().detailsCache.holder.addObserver(this);
        prolongAction = new ProlongAction();
        hideAction = new HideAction();
        showAction = new ShowAction();
        removeAction = new RemoveAction();
        // Saved state takes precedence over the original arguments, since it holds the same keys
        // plus SelectedAdv.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            listType = args.getInt("Type", 1);
            rubricParams = getRubricParams(args);
            params = getParams(args);
            paramsDesc = getParamsDesc(args);
            selectedAdv = args.getParcelable("SelectedAdv");
        }
        emptyText = getString(isSearchResult() ? R.string.sr_empty_text : R.string.my_empty_list_text);
        emptyButtonText = getString(isSearchResult() ? R.string.sr_empty_button_text : R.string.my_empty_data_button_text);
        errorButtonText = getString(R.string.error_button);
        retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAds(1, "");
            }
        };
        emptyButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In search mode the button repeats the query; otherwise it leaves this screen by
                // popping the back stack.
                if (isSearchResult()) {
                    parent.performQuery();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        };
        adapter = new AdvShortAdapter(getActivity(), new ItemClickListener(), new ItemLongClickListener(),
                new LoadMoreClickListener());
        scrollListener = new PagingScrollListener();
        // Search mode reads nearbySearch from the parent, so the parent must exist. Unless the
        // search is nearby, the bounding box is taken out of params.
        if (isSearchResult()) {
            if (parent == null) {
                throw new IllegalStateException("Parent fragment is null");
            }
            pageSize = 50;
            if (!parent.nearbySearch) {
                params.extractBoundingBox();
            }
        }
        // Flag 2 marks a completed onCreate, so onDestroy unsubscribes only what was subscribed.
        addFlag(2);
    }

    /**
     * In dual pane the list gets a right-border drawable; resource 0 removes the background in
     * single pane.
     */
    private void applyItemBackground(View v) {
        if (dualPane) {
            v.setBackgroundResource(R.drawable.list_item_border_right);
        } else {
            v.setBackgroundResource(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getChangeFlags();
        View rootView = inflater.inflate(R.layout.common_category_list, container, false);
        adapter.setTabletMode(dualPane);
        TextView rubricView = (TextView) rootView.findViewById(R.id.category);
        String rubricName = "";
        if (rubricParams != null) {
            RubricPath rubricPath = new RubricPath(rubricParams.toPath(), App.getAppSettings().getRegion());
            rubricPath.resolveNames();
            rubricName = rubricPath.detailName;
        }
        if (TextUtils.isEmpty(rubricName)) {
            FlurryLogger.logRubricInfo("MyAdsFragment", rubricParams);
            rubricView.setVisibility(View.GONE);
        } else {
            rubricView.setVisibility(View.VISIBLE);
            rubricView.setText(rubricName);
            // Padding is saved and restored because setting a background drawable can replace the
            // view's padding with the drawable's own.
            Rect padding = new Rect(rubricView.getPaddingLeft(), rubricView.getPaddingTop(),
                    rubricView.getPaddingRight(), rubricView.getPaddingBottom());
            rubricView.setBackgroundResource(dualPane ? R.drawable.ui_list_header_split : R.drawable.ui_list_header);
            rubricView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
        InfoView typeView = (InfoView) rootView.findViewById(R.id.type);
        typeView.setVisibility(isSearchResult() ? View.VISIBLE : View.GONE);
        typeView.setText(R.string.my_ads_search_label);
        emptyView = (EmptyView) rootView.findViewById(R.id.empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        refreshLayout.setColorSchemeResources(R.color.accent);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 128 dp converted to pixels: at density 2.0 the pull must travel 256 px.
        refreshLayout.setDistanceToTriggerSync((int) (128 * metrics.density));
        recyclerView.addOnScrollListener(new SwipeRefreshScrollListener(refreshLayout));
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.my_progress_dialog_message));
        // Not cancelable, so the spinner stays until a result hides it.
        progressDialog.setCancelable(false);
        applyItemBackground(recyclerView);
        // Flag 4 marks a built view; onDestroyView removes the scroll listeners only when it is
        // set.
        addFlag(4);
        return rootView;
    }

    private class ActionModeCallback extends StatusBarActionModeCallback {

        /**
         * Starts an action for the current selection unless one is already in progress or nothing
         * is selected. Prolong and show need limits, so stats are loaded first and the action
         * resumes in update(); hide and remove start at once. The map is taken here because
         * onActionItemClicked finishes action mode right afterwards, and onDestroyActionMode
         * clears the adapter's selection.
         */
        private void performAction(AdsAction action) {
            Map<Integer, AdvShort> advs = adapter.getSelectedItemsMap();
            if (App.getConnectionMonitor().checkOnline(true)) {
                if (!actionInProgress && advs != null && advs.size() != 0) {
                    actionInProgress = true;
                    pendingAdvs = advs;
                    currentAction = action;
                    if (action instanceof ProlongAction || action instanceof ShowAction) {
                        progressDialog.show();
                        App.getMyAdsRepository().loadStats(BaseParams.createDefault());
                    } else {
                        currentAction.performAction(advs);
                    }
                }
            }
        }

        private void setItemVisible(MenuItem item, boolean value) {
            if (item != null) {
                item.setVisible(value);
            }
        }

        @Override
        protected Window getWindow2() {
            return getActivity().getWindow();
        }

        @Override
        protected int getStatusBarColor2() {
            return ContextCompat.getColor(getContext(), R.color.primary_dark);
        }

        /**
         * Menu ids 1 to 4 (show, hide, prolong, remove) match the switch in onActionItemClicked.
         * Show appears only if some selected ad is hidden, and hide only if some is visible.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            List<AdvShort> items = adapter.getSelectedItems();
            boolean hasItems = items.size() > 0;
            boolean canShow = false;
            for (AdvShort item : items) {
                if (!item.isVisible()) {
                    canShow = true;
                    break;
                }
            }
            boolean canHide = false;
            for (AdvShort item : items) {
                if (item.isVisible()) {
                    canHide = true;
                    break;
                }
            }
            MenuItem item = menu.add(0, 1, 0, R.string.ab_my_show).setIcon(R.drawable.ic_visibility_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            setItemVisible(item, hasItems && canShow);
            item = menu.add(0, 2, 0, R.string.ab_my_hide).setIcon(R.drawable.ic_visibility_off_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            setItemVisible(item, hasItems && canHide);
            item = menu.add(0, 3, 0, R.string.ab_my_prolong).setIcon(R.drawable.ic_update_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            setItemVisible(item, hasItems);
            item = menu.add(0, 4, 0, R.string.ab_my_remove).setIcon(R.drawable.ic_delete_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            setItemVisible(item, hasItems);
            return true;
        }

        /**
         * Applies the same visibility rules again after each selection change, triggered through
         * invalidate().
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            List<AdvShort> items = adapter.getSelectedItems();
            boolean hasItems = items.size() > 0;
            boolean canShow = false;
            for (AdvShort item : items) {
                if (!item.isVisible()) {
                    canShow = true;
                    break;
                }
            }
            boolean canHide = false;
            for (AdvShort item : items) {
                if (item.isVisible()) {
                    canHide = true;
                    break;
                }
            }
            setItemVisible(menu.findItem(1), hasItems && canShow);
            setItemVisible(menu.findItem(2), hasItems && canHide);
            setItemVisible(menu.findItem(3), hasItems);
            setItemVisible(menu.findItem(4), hasItems);
            return true;
        }

        /**
         * Unknown ids return without closing. Each known action closes action mode right after it
         * is started, whether or not the action goes on.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                    performAction(showAction);
                    break;
                case 2:
                    performAction(hideAction);
                    break;
                case 3:
                    performAction(prolongAction);
                    break;
                case 4:
                    performAction(removeAction);
                    break;
                default:
                    return true;
            }
            actionMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            // Positions are copied before clearSelection, so the formerly selected rows can still
            // be repainted.
            List<Integer> positions = new ArrayList<>(adapter.getSelectedPositions());
            adapter.clearSelection();
            for (Integer position : positions) {
                refreshItem(position);
            }
            actionMode = null;
        }
    }

    /**
     * Runs teardown only when flag 2 shows that onCreate completed; toggleFlag then clears it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hasFlag(2)) {
            App.getMyAdsRepository().deleteLoader.holder.deleteObserver(this);
            App.getMyAdsRepository().prolongLoader.holder.deleteObserver(this);
            App.getMyAdsRepository().hideLoader.holder.deleteObserver(this);
            App.getMyAdsRepository().showLoader.holder.deleteObserver(this);
            App.getMyAdsRepository().statsLoader.holder.deleteObserver(this);
            App.getSearchRepository().detailsCache.holder.deleteObserver(this);
            finishActionMode();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            toggleFlag(2);
        }
    }

    /**
     * clearOnScrollListeners drops both the paging and the swipe listeners added in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (hasFlag(4)) {
            recyclerView.clearOnScrollListeners();
            toggleFlag(4);
        }
    }

    /**
     * Removes the listener set in onAttach, then clears flag 1.
     */
    @Override
    public void onDetach() {
        authController.setListListener(null);
        super.onDetach();
        if (hasFlag(1)) {
            toggleFlag(1);
        }
    }

    /**
     * Keys match those read in onCreate; SelectedAdv is saved only when a row is highlighted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("RubricParams", rubricParams);
        outState.putParcelable("Params", params);
        outState.putParcelable("ParamsDesc", paramsDesc);
        outState.putInt("Type", listType);
        if (adapter.hasSelection()) {
            outState.putParcelable("SelectedAdv", adapter.getSelectedAdv());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getMyAdsRepository().snapshotLoader.holder.addObserver(this);
        // In dual-pane mode an item is always selected: the remembered one if present, otherwise
        // the first row.
        if (dualPane && hasItems() && !adapter.hasSelection()) {
            int position = getSelectedPosition();
            AdvShort adv = adapter.getItem(position);
            adapter.setSelectedPosition(position);
            parent.showShortAdvertAt(adv, rubricParams, 2);
        }
        updateContentVisibility();
        // The first start loads page 1. On later starts, if a snapshot load is still running, only
        // the loading indicator is restored and the result is awaited.
        if (!loaded) {
            loadAds(1, "");
        } else if (canRefresh()) {
            reloadList();
        }
        // Flag 16 tells onStop that the snapshot observer was added.
        addFlag(16);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasFlag(16)) {
            // Cancels pending stats and snapshot loads and stops observing snapshots; onStart
            // subscribes again.
            App.getMyAdsRepository().statsLoader.cancelAll();
            App.getMyAdsRepository().snapshotLoader.cancelAll();
            App.getMyAdsRepository().snapshotLoader.holder.deleteObserver(this);
            toggleFlag(16);
        }
    }

    /**
     * Redraws only the state of an on-screen row from its current data; rows without a holder are
     * left alone.
     */
    private void refreshItemState(int position) {
        if (position >= 0 && position < adapter.getItems().size()) {
            AdvShortAdapter.ItemViewHolder holder = (AdvShortAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                AdvShort adv = adapter.getItem(position);
                holder.itemView.setState(adv);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Each branch reads the task's TimedResult, where errorCode 0 means success.
        FlurryLogger.logDataUpdate("MyAdsFragment", (RequestManager.ResultHolder) observable);
        if (observable instanceof MyAdsRepository.SnapshotTask) {
            TimedResult response = ((MyAdsRepository.SnapshotTask) observable).result;
            if (response.errorCode != 0) {
                boolean hasItems = hasItems();
                String message = getString(R.string.my_load_failed);
                // A failure with rows and no pull to refresh keeps the rows, shows the error in
                // the footer and stops scroll paging; otherwise the empty view carries the error
                // and a retry button.
                if (hasItems && !refreshLayout.isRefreshing()) {
                    adapter.showError(message);
                    adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    scrollListener.loadEnabled = false;
                } else {
                    emptyView.showEmptyWithAction(message, errorButtonText, retryClickListener);
                    navigationController.showErrorIn(response.errorCode, hasItems ? null : emptyView, message);
                }
                selectedAdv = null;
            } else {
                ExtendedQuery result = (ExtendedQuery) response.result;
                loaded = true;
                pageToken = result.note;
                currentPage = result.page;
                List<AdvShort> items = result.items;
                // Page 1 replaces the rows; later pages append, and an empty later page adds
                // nothing.
                if (currentPage == 1) {
                    adapter.setItems(items);
                } else if (!items.isEmpty()) {
                    adapter.addItems(items);
                }
                if (actionMode != null) {
                    updateActionTitle();
                    actionMode.invalidate();
                }
                // Example with a total of 120 and 50 per page: after page 2 there are 100 < 120
                // rows, so more remain; page 3 adds 20, 120 is not below 120, and the footer is
                // removed.
                hasMore = !result.items.isEmpty() && adapter.getItems().size() < result.total;
                if (!hasMore) {
                    adapter.removeFooter();
                }
                updateContentVisibility();
                // Only a first page reselects: the remembered ad if it was loaded, otherwise row
                // 0, and then selectedAdv is dropped.
                if (currentPage == 1) {
                    selectItem(getSelectedPosition(), true);
                    selectedAdv = null;
                }
            }
            // Stops the pull to refresh spinner for success and failure alike.
            refreshLayout.setRefreshing(false);
        } else if (observable instanceof MyAdsRepository.ProlongTask) {
            MyAdsRepository.ProlongTask task = (MyAdsRepository.ProlongTask) observable;
            // Prolong results are used only for this fragment's own pending action.
            if (actionInProgress) {
                handleResponse(task, prolongAction);
            }
        } else if (observable instanceof MyAdsRepository.HideTask) {
            MyAdsRepository.HideTask task = (MyAdsRepository.HideTask) observable;
            if (actionInProgress) {
                handleResponse(task, hideAction);
            } else {
                // When no action of this fragment is pending, a successful hide is still applied
                // by id from response.params; ids not among the loaded rows are skipped.
                TimedResult response = task.result;
                if (response.errorCode == 0) {
                    List<?> ids = (List<?>) response.params;
                    for (Object id : ids) {
                        int index = adapter.indexOfId(((Long) id).longValue());
                        if (index >= 0) {
                            AdvShort adv = adapter.getItem(index);
                            adv.visible = 0;
                            refreshItemState(index);
                        }
                    }
                }
            }
        } else if (observable instanceof MyAdsRepository.ShowTask) {
            MyAdsRepository.ShowTask task = (MyAdsRepository.ShowTask) observable;
            if (actionInProgress) {
                handleResponse(task, showAction);
            } else {
                // The same id-based patch as for hide, setting visible to 1.
                TimedResult response = task.result;
                if (response.errorCode == 0) {
                    List<?> ids = (List<?>) response.params;
                    for (Object id : ids) {
                        int index = adapter.indexOfId(((Long) id).longValue());
                        if (index >= 0) {
                            AdvShort adv = adapter.getItem(index);
                            adv.visible = 1;
                            refreshItemState(index);
                        }
                    }
                }
            }
        } else if (observable instanceof MyAdsRepository.DeleteTask) {
            MyAdsRepository.DeleteTask task = (MyAdsRepository.DeleteTask) observable;
            if (actionInProgress) {
                handleResponse(task, removeAction);
            } else {
                // For deletes outside this fragment's action, rows are removed by id, the parent
                // is updated if the highlighted ad went away, and an emptied list reloads page 1.
                TimedResult response = task.result;
                if (response.errorCode == 0) {
                    AdvShort selected = adapter.getSelectedAdv();
                    // Checked before removeByIds, since afterwards the selected ad is gone from
                    // the list.
                    boolean selectedPresent = selected != null && ((List<?>) response.params).contains(Long.valueOf(selected.advId));
                    adapter.removeByIds((Collection<Long>) response.params);
                    if (selectedPresent) {
                        selectItem(adapter.selectedPosition, true);
                    }
                    if (adapter.getItems().isEmpty()) {
                        resetPaging();
                        loadAds(1, "");
                    }
                }
            }
        } else if (observable instanceof MyAdsRepository.StatsTask) {
            MyAdsRepository.StatsTask task = (MyAdsRepository.StatsTask) observable;
            TimedResult response = task.result;
            // The spinner is hidden even on error. In that case actionInProgress is cleared, so a
            // further action can start.
            progressDialog.hide();
            if (response.errorCode != 0) {
                actionInProgress = false;
                navigationController.showError(response.errorCode, getString(R.string.my_load_stats_failed));
            } else {
                // With an action waiting, the new stats let its limits check run, so it resumes
                // with the selection captured when it was chosen.
                stats = (StatsSummary) response.result;
                if (actionInProgress) {
                    currentAction.performAction(pendingAdvs);
                }
            }
        } else if (observable instanceof SearchRepository.DetailsSource) {
            SearchRepository.DetailsSource task = (SearchRepository.DetailsSource) observable;
            TimedResult response = task.result;
            if (response.errorCode == 0) {
                // Full details of an ad update the matching short row in place; the row is redrawn
                // only if address, price, inState, moderate or newState differ.
                AdvFull adv = (AdvFull) response.result;
                if (adapter != null && adv != null) {
                    int index = adapter.indexOfId(adv.advId);
                    if (index >= 0) {
                        AdvShort item = adapter.getItem(index);
                        boolean changed = !item.address.equals(adv.address)
                                || item.price != adv.price
                                || item.inState != adv.inState
                                || item.moderate != adv.moderate
                                || item.newState != adv.newState
                                ;
                        item.copyFrom(adv);
                        if (changed) {
                            adapter.notifyItemChanged(index);
                        }
                    }
                }
            }
        }
    }
}
