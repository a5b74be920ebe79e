package ru.weltelor.android.realty.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Базовый адаптер с возможностью выбора элементов списка. Использует RecyclerView
 * @param <T> - Тип основного класса данных
 * @param <VH> - Тип класса View Holder
 */
public abstract class SelectableRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected Context context;
    /**
     * Выбранные итемы (для контекстного меню)
     */
    protected List<Integer> selectedPositions;

    protected List<T> items;

    /**
     * The comparator orders integers from largest to smallest. Subtraction can overflow only for
     * values far apart, which list indexes are not.
     */
    private static Comparator<Integer> DESCENDING_ORDER = new Comparator<Integer>() {
        @Override
        public int compare(Integer lhs, Integer rhs) {
            return rhs - lhs;
        }
    };

    protected SelectableRecyclerAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<T>();
        this.selectedPositions = new ArrayList<Integer>();
    }

    /**
     * Вернуть все выбранные позиции
     */
    public final List<Integer> getSelectedPositions() { return selectedPositions; }

    /**
     * Выбрать (или снять выбор) с итема
     */
    public final void toggleSelection(int position) {
        if (selectedPositions.contains(position))
            selectedPositions.remove((Integer) position);
        else selectedPositions.add(position);
    }

    /**
     * Событие удаления итемов; если после удаления элементов выделение оказалось снято,
     * то нужно его восстановить
     */
    protected void onItemsRemoved() {}

    /**
     * Удалить итемы из списка по коллекции индексов
     * @param indexCollection - коллекция с индексами итемов
     */
    public final void removeItems(Collection<Integer> indexCollection) {
        final List<Integer> positions = new ArrayList<Integer>(indexCollection);
        // Removing from the highest index down keeps the lower indexes that are still pending
        // valid. For example, removing {1, 3} as 1 then 3 would instead delete the original
        // element 4.
        Collections.sort(positions, DESCENDING_ORDER);
        for (int index: positions) {
            // Duplicate indexes would remove two different items, and an index outside the list
            // throws.
            items.remove(index);
            notifyItemRemoved(index);
        }

        // selectedPositions is left unchanged here, so the remaining entries may point at shifted
        // or missing items. Subclasses restore their selection in this hook.
        onItemsRemoved();
    }

    /**
     * Вернуть выбранные элементы
     */
    public final List<T> getSelectedItems() {
        final List<T> selected = new ArrayList<T>();
        for (int index: selectedPositions)
            if (index < items.size())
                selected.add(items.get(index));
        return selected;
    }

    /**
     * Вернуть все итемы
     */
    public final List<T> getItems() { return items; }

    public void clear() {
        items.clear();
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public void setItems(Collection<T> newItems) {
        items.clear();
        selectedPositions.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Выделен ли элемент списка с конкретным индексом
     */
    public final boolean isSelected(int index) { return selectedPositions.contains(index); }

    public final void clearSelection() { selectedPositions.clear(); }

    public final T getItem(int index) { return items.get(index); }

    public final Map<Integer, T> getSelectedItemsMap() {
        final Map<Integer, T> selected = new HashMap<Integer, T>();
        for (int index: selectedPositions) {
            if (index < items.size())
                selected.put(index, items.get(index));
        }
        return selected;
    }

    public final void addItems(Collection<T> newItems) {
        final int prevSize = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(prevSize, newItems.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
