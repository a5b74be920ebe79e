/*
 * Binds a list of short ad records to a RecyclerView and, when showFooter is set, adds one last
 * footer row that shows a loading, offline or error state. On top of the base adapter's
 * multi-selection it keeps a single current position, which two-pane mode highlights, plus the ad
 * at that position, so the selection can follow that ad after rows are removed. Row backgrounds
 * and note dividers depend on both selections and on twoPane, so they are recomputed on each bind.
 * Item rows share the click listeners passed to the constructor, and the footer uses the retry
 * listener.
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
import ru.weltelor.android.realty.ui.views.AdvShortView;
import ru.weltelor.android.realty.ui.views.LoadingStateFooter;
import ru.weltelor.android.realty.ui.views.NoteView;

/**
 * Объект адаптера списка объявлений.
 */
public final class SearchListAdapter extends SelectableRecyclerAdapter<AdvShort, SearchListAdapter.SearchViewHolder> {

    /**
     * Inner, non-static holders, so the subclasses can read the adapter's selection, pane and
     * footer fields while binding.
     */
    public abstract class SearchViewHolder<T> extends RecyclerView.ViewHolder {
        public SearchViewHolder(View itemView) {
            super(itemView);
        }
    }

    public final class ItemViewHolder extends SearchViewHolder<AdvShort> {
        View rootView;
        /** Ссылка на View компонент объявления */
        public AdvShortView advView;
        NoteView noteView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            advView = (AdvShortView) rootView.findViewById(R.id.item);
            noteView = (NoteView) rootView.findViewById(R.id.note);
        }

        /**
         * Priority: a row in the multi-selection gets item_checked; otherwise the current row in
         * two-pane mode gets tablet_item_selected; otherwise selectedBackground, which is 0 from
         * API 11 on and so clears the background.
         */
        public void updateBackground(int position) {

            int backgroundRes = isSelected(position)?
                    R.drawable.item_checked : (twoPane && selectedPosition == position?
                    R.drawable.tablet_item_selected : selectedBackground);

            rootView.setBackgroundResource(backgroundRes);
        }

        public void bindNote(String remark, int position) {
            // In two-pane mode every row except the current one gets the divider variant of the
            // note background.
            noteView.setBackgroundResource(twoPane && position != selectedPosition? R.drawable.ui_right_divider_note: R.drawable.ui_non_divider_note);
            // A null or whitespace-only remark hides the note; its text is also cleared so a
            // recycled holder does not keep the previous ad's note.
            if (remark == null || remark.trim().length() <= 0) {
                noteView.setVisibility(View.GONE);
                noteView.setText("");
            } else {
                noteView.setVisibility(View.VISIBLE);
                noteView.setText(remark);
            }
        }
    }

    public final class FooterViewHolder extends SearchViewHolder<Void> {
        LoadingStateFooter footer;
        public FooterViewHolder(View itemView) {
            super(itemView);
            this.footer = (LoadingStateFooter) itemView;
        }

        public void bindFooter() {

            // With no error the footer shows loading; with an error, an empty message selects the
            // offline view and any other message is shown with a retry label from R.string.repeat,
            // both wired to footerRetryListener.
            if (!showError) footer.showLoading();
            else if (TextUtils.isEmpty(errorMessage))
                footer.showOffline(footerRetryListener);
            else footer.showError(errorMessage, context.getString(R.string.repeat), footerRetryListener);
        }
    }

    /** Состояние лоадера */
    public long footerState;
    /**
     * While true, getItemCount adds one row after the items, and that row is the footer.
     */
    public boolean showFooter;
    /** Флаг двухпанельного режима */
    private boolean twoPane = false;
    public boolean showError;
    /** Индекс выбранного итема */
    public int selectedPosition = -1;
    /**
     * Passed to each ad view on bind; setting it does not redraw rows that are already bound.
     */
    private String loadingMessage;
    public String errorMessage;
    /** Ссылка на текущее выбранное объявление */
    private AdvShort selectedItem;

    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private View.OnClickListener footerRetryListener;

    /**
     * Ид фона селектора при нажатии на строку
     */
    private int selectedBackground;

    public SearchListAdapter(Context context, View.OnClickListener onClickListener,
                             View.OnLongClickListener onLongClickListener,
                             View.OnClickListener footerRetryListener) {
        super(context);
        this.itemClickListener = onClickListener;
        this.itemLongClickListener = onLongClickListener;
        this.footerRetryListener = footerRetryListener;
        // Для версий до 11 используется селектор list_selector
        this.selectedBackground = Build.VERSION.SDK_INT < 11? R.drawable.list_selector: 0;
    }

    /**
     * Найти в списке индекс объявления по его ИД
     */
    public int findPositionById(long id) {
        // Linear scan that returns the first index whose advId matches, or -1 when none does.
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            final AdvShort item = items.get(i);
            if (item.advId == id) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Задать текст сообщения анимации лоадера
     * @param animationInfo - текст сообщения
     */
    public void setLoadingMessage(String animationInfo) {
        loadingMessage = animationInfo;
        footerState = 2L;
    }

    public void setSelectionMode(boolean twoPaneMode) {
        // Redraws only when the mode really changes, since backgrounds and note dividers depend on
        // twoPane.
        if (twoPane != twoPaneMode) {
            twoPane = twoPaneMode;
            notifyDataSetChanged();
        }
    }

    /**
     * Puts the footer into error mode without notifying, so the footer shows the new state the
     * next time it is bound; a null or empty message selects the offline view.
     */
    public void setErrorMessage(String errorMessage) {
        showFooter = true;
        showError = true;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void setItems(Collection<AdvShort> newItems) {
        // The current position is reset before the base class replaces the list and drops the
        // multi-selection.
        selectedPosition = -1;
        super.setItems(newItems);
    }

    @Override
    protected final void onItemsRemoved() {
        /**
         * В случае изменения списка требуется проверить, есть ли выбранный итем
         * в результатах
         */
        int selected = selectedItem == null? -1:
                findPositionById(selectedItem.advId);
        // Runs after the base removeItems has deleted the rows. If the remembered ad is still
        // present, it is selected at its new index; otherwise the old position is clamped into
        // range, e.g. position 5 in a list now of 3 rows becomes 2, and an empty list gives
        // position 0 with no selected ad.
        if (selected >= 0)
            selectPosition(selected);
        else selectPosition(Math.max(0, Math.min(items.size() - 1, selectedPosition)));
    }

    /**
     * Выбрать позицию
     */
    public void selectPosition(int position) {
        // Out-of-range positions are stored as given but leave selectedItem null, so hasSelection
        // and getSelectedItem report nothing.
        selectedPosition = position;
        selectedItem = position >= 0 && position < items.size()?
                items.get(position): null;
    }

    @Override
    public final void clear() {
        // The footer flag is cleared before the base class empties the items and notifies, so the
        // redraw shows no footer row.
        selectedItem = null;
        selectedPosition = -1;
        showFooter = false;
        super.clear();
    }

    /**
     * Кол-во элементов списка с учётом футера
     */
    @Override
    public final int getItemCount() {
        return super.getItemCount() + (showFooter? 1: 0);
    }

    @Override
    public final int getItemViewType(int position) {
        // The index just past the last item is the footer row; it exists only while showFooter
        // adds it to the count.
        return position == items.size()? 1: 0;
    }

    public boolean hasSelection() { return selectedPosition >= 0 &&
            selectedPosition < items.size(); }

    public AdvShort getSelectedItem() { return hasSelection()?
            items.get(selectedPosition): null; }

    public void hideFooter() {
        if (showFooter) {
            showFooter = false;
            // Once the flag is cleared, getItemCount equals items.size(), which is the index the
            // footer held: with 10 items, the footer at index 10 is the one removed.
            notifyItemRemoved(getItemCount());
        }
    }

    @Override
    public final void onBindViewHolder(final SearchListAdapter.SearchViewHolder holder, final int position) {
        if (getItemViewType(position) == 0) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final AdvShort item = getItem(position);
            // Background, ad and note are all rebound because holders are reused across positions.
            itemHolder.updateBackground(position);
            itemHolder.advView.bind(item, loadingMessage);
            itemHolder.bindNote(item.favRemark, position);
        } else {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.bindFooter();
        }
    }


    public SearchViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        SearchViewHolder viewHolder;
        switch (viewType) {
            // Holder строки элемента
            case 0:
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_list_item, parent, false);
                // The same listeners serve every item row; they are set once when the view is
                // created, not on each bind.
                itemView.setOnClickListener(itemClickListener);
                itemView.setOnLongClickListener(itemLongClickListener);
                viewHolder = new ItemViewHolder(itemView);
                break;
            // Holder для лоадера
            case 1:
                // The footer layout's root view must be a LoadingStateFooter, since both this cast
                // and FooterViewHolder rely on it.
                final LoadingStateFooter footer = (LoadingStateFooter) LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.search_list_footer, parent, false);
                viewHolder = new FooterViewHolder(footer);
                break;
            default: throw new IllegalArgumentException("Unknown view type!");
        }
        return viewHolder;
    }
}
