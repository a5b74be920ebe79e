/*
 * Backs a RecyclerView of short ad cards, optionally followed by one footer row that shows
 * loading, offline or error with a retry button. Ads live in items with a parallel itemIds list;
 * addAll skips ids already present. The footer is drawn from footerShown, failed and message, and
 * it sits at index items.size(). In tablet mode, selectedPosition gives one card a selected
 * background and changes the divider drawn by a favorite's note.
 */
package ru.weltelor.android.realty.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.views.AdvShortView;
import ru.weltelor.android.realty.ui.views.LoadingStateFooter;
import ru.weltelor.android.realty.ui.views.NoteView;

public final class AdsAdapter extends RecyclerView.Adapter {
    /**
     * These must match the cases in onCreateViewHolder, which throws on any other type.
     */
    private static final int ITEM_TYPE_AD = 0;
    private static final int ITEM_TYPE_FOOTER = 1;

    private boolean tabletMode = false;
    /**
     * -1 means no selection, the same value as RecyclerView.NO_POSITION used by clear and
     * setItems.
     */
    public int selectedPosition = -1;

    /**
     * When false, long clicks on cards are consumed and no context menu appears.
     */
    public boolean canLongClick = true;

    // Данные
    public List<AdvShort> items = new ArrayList<>();
    /**
     * Kept index-aligned with items: addAll adds to both and clear empties both.
     */
    private List<Long> itemIds = new ArrayList<>();

    /**
     * Returns -1 when the id is not in the list.
     */
    public int indexOfId(long advId) {
        return itemIds.indexOf(advId);
    }

    public AdvShort getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
        itemIds.clear();
        selectedPosition = RecyclerView.NO_POSITION;
        // The footer is hidden by clear, but setItems leaves it as it is.
        footerShown = false;
        notifyDataSetChanged();
    }

    private View.OnLongClickListener longClickBlocker = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long click, so the context menu listener is not reached.
            return !canLongClick;
        }
    };

    public boolean footerShown;
    public boolean failed;
    public String message;
    /**
     * Sets the error state but does not notify, so the caller must refresh the list.
     */
    public void showFooterMessage(String message) {
        footerShown = true;
        failed = true;
        this.message = message;
    }

    // Настройки
    private String areaName;
    /**
     * 0 means no override; the card keeps its own format rule.
     */
    public long areaFormatRule;
    private Context context;
    private int itemBackground;
    private View.OnCreateContextMenuListener contextMenuListener;
    private View.OnClickListener clickListener;
    private View.OnClickListener retryListener;

    public AdsAdapter(Context context, View.OnClickListener itemListener, View.OnClickListener retryListener, View.OnCreateContextMenuListener contextMenuListener) {
        this.context = context;
        this.clickListener = itemListener;
        this.retryListener = retryListener;
        this.contextMenuListener = contextMenuListener;

        // Для версий Android < 3 ставим фон элементу списка
        itemBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                ? R.drawable.list_selector
                : 0;
    }

    public void setArea(String shortName, long formatRule) {
        // Установить родительскую область объявления
        this.areaName = shortName;
        this.areaFormatRule = formatRule;
    }

    /**
     * Duplicates by advId, within the batch or against existing rows, are skipped. No notify is
     * sent, so a caller using this directly must refresh the list.
     */
    public void addAll(Collection<AdvShort> newItems) {
        for (AdvShort item : newItems) {
            if (!itemIds.contains(item.advId)) {
                itemIds.add(item.advId);
                items.add(item);
            }
        }
    }

    public void setItems(List<AdvShort> newItems) {
        items.clear();
        itemIds.clear();
        selectedPosition = RecyclerView.NO_POSITION;

        addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows only when the mode really changes, since backgrounds and note dividers
     * depend on it.
     */
    public void setTabletMode(boolean tabletMode) {
        if (this.tabletMode != tabletMode) {
            this.tabletMode = tabletMode;
            notifyDataSetChanged();
        }
    }

    public void hideFooter() {
        if (footerShown) {
            footerShown = false;
            // footerShown is set to false first, so getItemCount now equals items.size(), which is
            // the index the footer had.
            notifyItemRemoved(getItemCount());
        }
    }

    public boolean hasSelection() {
        // Positions at or past items.size() count as no selection, which excludes the footer.
        return selectedPosition >= 0 && selectedPosition < items.size();
    }

    @Override
    public int getItemCount() {
        return items.size() + (footerShown ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return itemIds.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 10 ads with the footer shown gives 11 rows; position 10 equals items.size() and
        // is the footer.
        return position == items.size()
                ? ITEM_TYPE_FOOTER
                : ITEM_TYPE_AD;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM_TYPE_AD) {
            AdvViewHolder vh = (AdvViewHolder) holder;
            AdvShort c = getItem(position);

            // фон элемента списка
            vh.setSelectedBackground(position);

            // The format rule is pushed to the card before bind, so bind formats with it.
            if (areaFormatRule != 0) {
                vh.card.setAreaFormatRule(areaFormatRule);
            }
            vh.card.bind(c, areaName);

            if (c.favorite) {
                // Only favorites show a note; others clear theirs, since views are recycled.
                vh.showNote(c.favRemark, position);
            } else {
                vh.hideNote();
            }
        } else {
            FooterViewHolder vh = (FooterViewHolder) holder;

            // Loading shows when not failed. Failed with an empty message means offline. Failed
            // with a message shows that message with a retry label.
            if (!failed) {
                // загрузка
                vh.footer.showLoading();
            } else if (TextUtils.isEmpty(message)) {
                // нет сообщения - значит нет интернета
                vh.footer.showOffline(retryListener);
            } else {
                // показать ошибку
                vh.footer.showError(message, context.getString(R.string.repeat), retryListener);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder item;
        switch (viewType) {
            case ITEM_TYPE_AD:
                // элемент объявления
                View adItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_list_item, parent, false);
                adItem.setOnClickListener(clickListener);
                adItem.setOnCreateContextMenuListener(contextMenuListener);
                // Every ad row gets the same three listeners; the click listener gets the row view
                // and has to find the ad itself.
                adItem.setOnLongClickListener(longClickBlocker);

                item = new AdvViewHolder(adItem);
                break;
            case ITEM_TYPE_FOOTER:
                // элемент для сообщения о действии с загрузкой
                LoadingStateFooter footer = (LoadingStateFooter) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_list_footer, parent, false);

                item = new FooterViewHolder(footer);
                break;
            default:
                throw new IllegalArgumentException("Unknown view type!");
        }
        return item;
    }

    public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public final class AdvViewHolder extends BaseViewHolder<AdvShort> {
        AdvShortView card;
        NoteView note;
        View root;

        public AdvViewHolder(View v) {
            super(v);
            root = v;
            card = (AdvShortView) root.findViewById(R.id.item);
            note = (NoteView) root.findViewById(R.id.note);
        }

        public void hideNote() {
            note.setVisibility(View.GONE);
            note.setText("");
        }

        public void setSelectedBackground(int position) {
            // Only in tablet mode does the selected row get the highlight. All other rows get the
            // default background, which clears a highlight from recycled views.
            int backgroundResource = tabletMode && selectedPosition == position
                    ? R.drawable.tablet_item_selected
                    : itemBackground;

            root.setBackgroundResource(backgroundResource);
        }

        public void showNote(String text, int position) {
            int backgroundResource = R.drawable.ui_non_divider_note;
            // In tablet mode, notes under unselected rows get a right divider, while the selected
            // row's note has none.
            if (tabletMode && position != selectedPosition) {
                backgroundResource = R.drawable.ui_right_divider_note;
            }
            note.setBackgroundResource(backgroundResource);

            // Blank or whitespace-only remarks hide the note instead of showing an empty box.
            if (text != null && text.trim().length() > 0) {
                note.setVisibility(View.VISIBLE);
                note.setText(text);
            } else {
                hideNote();
            }
        }

        public void setItemSelected(boolean selected) {
            card.setStarVisible(selected);
        }
    }

    public final class FooterViewHolder extends BaseViewHolder<Void> {
        LoadingStateFooter footer;

        public FooterViewHolder(View v) {
            super(v);
            footer = (LoadingStateFooter) v;
        }
    }
}
