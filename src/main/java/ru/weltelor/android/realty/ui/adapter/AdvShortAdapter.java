/*
 * Feeds a RecyclerView with AdvShort rows plus an optional trailing footer row that shows a
 * loading, offline or error state with a retry action. Item rows use view type 0. The footer uses
 * type 1, sits at index items.size() and is counted only while showFooter is set. Besides the
 * multi-selection kept by the base adapter, the adapter tracks one selected position and the
 * AdvShort at it. After removeByIds, that selection follows the same ad by id or is clamped into
 * range. In tablet mode the single selection gets its own background.
 */
package ru.weltelor.android.realty.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.views.LoadingStateFooter;
import ru.weltelor.android.realty.ui.views.MyAdvShortView;

public final class AdvShortAdapter extends SelectableRecyclerAdapter<AdvShort, RecyclerView.ViewHolder> {

    /**
     * Only affects backgrounds: when set, the row at selectedPosition gets the tablet highlight.
     */
    private boolean tabletMode = false;

    /**
     * Single-selection index, -1 for none; it may point past the end after the list shrinks, so
     * readers go through hasSelection.
     */
    public int selectedPosition = -1;
    /**
     * Item that was at selectedPosition when the position was last set, used to find the same ad
     * again by advId after removals.
     */
    private AdvShort selectedAdv;

    /**
     * Background for rows that are neither checked nor tablet-selected; 0 clears any background.
     */
    private int selectorRes;
    private View.OnClickListener retryListener;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    /**
     * Footer state read by bindFooter; showFooter also adds one slot to getItemCount.
     */
    public boolean showFooter;
    public boolean hasError;
    public String errorMessage;

    public AdvShortAdapter(Context context, View.OnClickListener listener,
                           View.OnLongClickListener longClickListener, View.OnClickListener retryListener) {
        super(context);
        this.clickListener = listener;
        this.longClickListener = longClickListener;
        this.retryListener = retryListener;

        // Before Honeycomb, plain rows get an explicit selector drawable; on later versions 0
        // leaves them without a background resource.
        this.selectorRes = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.drawable.list_selector : 0;
    }

    /**
     * Linear scan returning the first index whose advId matches, or -1 when none does.
     */
    public int indexOfId(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).advId == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Switches the footer to its error form by setting fields only; nothing is notified, so the
     * change shows on the next bind.
     */
    public void showError(String message) {
        showFooter = true;
        hasError = true;
        errorMessage = message;
    }

    /**
     * Rebinds every row, but only when the mode actually changes.
     */
    public void setTabletMode(boolean tabletMode) {
        if (this.tabletMode == tabletMode) {
            return;
        }

        this.tabletMode = tabletMode;

        notifyDataSetChanged();
    }

    @Override
    public void setItems(Collection<AdvShort> items) {
        // An index into the old list means nothing for the new one, so the single selection is
        // dropped before the items are replaced.
        selectedPosition = -1;
        super.setItems(items);
    }

    @Override
    protected void onItemsRemoved() {
        // Keeps the selection on the same ad if it survived, otherwise clamps the old index into
        // the list. Example: with 5 items and index 4 selected, removing that item leaves 3, and
        // min(2, 4) gives 2. With an empty list, min(-1, i) and then max(0, …) give 0, stored with
        // a null item, so hasSelection is false.
        final int index = selectedAdv == null ? -1 : indexOfId(selectedAdv.advId);
        if (index >= 0) {
            setSelectedPosition(index);
        } else {
            setSelectedPosition(Math.max(0, Math.min(items.size() - 1, selectedPosition)));
        }
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Out-of-range positions, including -1, store a null item.
        this.selectedAdv = (position < 0 || position >= items.size()) ? null : items.get(position);
    }

    public void removeByIds(Collection<Long> ids) {
        // Ids are removed and notified one at a time, so each notified index refers to the list as
        // it stands after the earlier removals.
        for (Long id : ids) {
            int index = indexOfId(id);
            items.remove(index);
            notifyItemRemoved(index);
        }

        // Selection repair runs once, after all removals.
        onItemsRemoved();
    }

    @Override
    public void clear() {
        // Resets both the index and the remembered item and hides the footer before the base
        // clears the items.
        selectedAdv = null;
        selectedPosition = -1;
        showFooter = false;
        super.clear();
    }

    @Override
    public int getItemCount() {
        // The footer takes one extra slot after the items.
        return super.getItemCount() + (showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The slot right after the last item is the footer (type 1); every other position is an ad
        // (type 0).
        return position == items.size() ? 1 : 0;
    }

    public boolean hasSelection() {
        // Also false when selectedPosition is stale after the list shrank.
        return selectedPosition >= 0 && selectedPosition < items.size();
    }

    public AdvShort getSelectedAdv() {
        return hasSelection() ? items.get(selectedPosition) : null;
    }

    public void removeFooter() {
        if (showFooter) {
            showFooter = false;
            // The flag is already cleared, so getItemCount equals the item count, which is the
            // index the footer used: with 10 items the footer sat at 10, and 10 is notified.
            notifyItemRemoved(getItemCount());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The background is recomputed on every bind because holders are reused across positions
        // with different selection states.
        if (getItemViewType(position) == 0) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            AdvShort advShort = getItem(position);

            itemViewHolder.updateBackground(position);
            itemViewHolder.itemView.setAdvShort(advShort);
        } else {
            ((FooterViewHolder) holder).bindFooter();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseViewHolder viewHolder;
        switch (viewType) {
            case 0:
                // The click listeners are shared by all ad rows and attached once per created
                // view, not on each bind.
                MyAdvShortView myAdvShortView = (MyAdvShortView) LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.my_list_item, viewGroup, false);
                myAdvShortView.setOnClickListener(clickListener);
                myAdvShortView.setOnLongClickListener(longClickListener);

                viewHolder = new ItemViewHolder(myAdvShortView);
                break;
            case 1:
                LoadingStateFooter view = (LoadingStateFooter) LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.search_list_footer, viewGroup, false);

                viewHolder = new FooterViewHolder(view);
                break;
            // getItemViewType only yields 0 and 1, so any other type is rejected here.
            default:
                throw new IllegalArgumentException("Unknown view type!");
        }

        return viewHolder;
    }

    public final class FooterViewHolder extends BaseViewHolder<Void> {
        LoadingStateFooter footer;

        public FooterViewHolder(View itemView) {
            super(itemView);

            footer = (LoadingStateFooter) itemView;
        }

        /**
         * Without an error, the footer shows more data loading. An error with an empty message
         * shows the offline state; otherwise the message is shown with a repeat button. Both error
         * forms use retryListener.
         */
        public void bindFooter() {
            if (!hasError) {
                footer.showLoading();
            } else {
                if (TextUtils.isEmpty(errorMessage)) {
                    footer.showOffline(retryListener);
                } else {
                    footer.showError(errorMessage, context.getString(R.string.repeat), retryListener);
                }
            }
        }
    }

    public final class ItemViewHolder extends BaseViewHolder<AdvShort> {
        public MyAdvShortView itemView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.itemView = (MyAdvShortView) itemView;
        }

        /**
         * Priority order: checked in the base adapter's multi-selection first, then the tablet
         * single-selection highlight, then the plain selector.
         */
        public void updateBackground(int position) {
            int bgResId;

            if (isSelected(position)) {
                bgResId = R.drawable.item_checked;
            } else if (tabletMode && selectedPosition == position) {
                bgResId = R.drawable.tablet_item_selected;
            } else {
                bgResId = selectorRes;
            }

            itemView.setBackgroundResource(bgResId);
        }
    }

    /**
     * Common base so onCreateViewHolder can hold either holder kind in one variable.
     */
    public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }
}
