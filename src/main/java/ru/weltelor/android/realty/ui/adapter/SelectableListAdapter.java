/*
 * Base for ListView adapters that hold a list of items alongside a list of selected positions,
 * leaving getView to subclasses. Every method that changes the items (setItems, removeItems,
 * restoreItems, clear) also clears the selection, and each mutating method calls
 * notifyDataSetChanged.
 */
package ru.weltelor.android.realty.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Аналог адаптера для работы со списком, поддерживающий выборочное выделение итемов
 */
public abstract class SelectableListAdapter<T> extends BaseAdapter {
    protected LayoutInflater inflater;
    /**
     * Выбранные позиции
     */
    protected List<Integer> selectedPositions;

    protected List<T> items;

    protected SelectableListAdapter(Context context) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedPositions = new ArrayList<Integer>();
        this.items = new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public final List<T> getSelectedItems() {
        final List<T> selected = new ArrayList<T>();
        // Positions at or past the end are skipped, so stale selections produce nothing.
        for (int index: selectedPositions)
            if (index < getCount())
                selected.add(getItem(index));
        return selected;
    }

    public final void toggleSelection(int i) {
        if (selectedPositions.contains(i))
            selectedPositions.remove((Integer) i);
        else selectedPositions.add(i);
        notifyDataSetChanged();
    }

    public final void removeItems(Collection<T> items) {
        selectedPositions.clear();
        // Removes by equality, so every item equal to one in the collection is dropped, whatever
        // its position.
        this.items.removeAll(items);
        notifyDataSetChanged();
    }

    public final void restoreItems(Map<Integer, T> itemsMap) {
        final List<Integer> indexes = new ArrayList<Integer>(itemsMap.keySet());
        // Inserting in ascending order puts each item back at its old index: restoring {1: B, 3:
        // D} into A, C, E gives A, B, C, E and then A, B, C, D, E.
        Collections.sort(indexes);
        for (int index: indexes)
            this.items.add(index, itemsMap.get(index));

        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public final Map<Integer, T> getSelectedItemsMap() {
        final Map<Integer, T> selected = new HashMap<Integer, T>();
        for (int index: selectedPositions) {
            if (index < getCount())
                selected.put(index, getItem(index));
        }
        return selected;
    }

    public final void setItems(Collection<T> newItems) {
        selectedPositions.clear();
        // New items are added after the current ones; the list is not cleared first.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public final boolean isSelected(int position) { return selectedPositions.contains(position); }

    public final void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public void clear() {
        selectedPositions.clear();
        items.clear();
        notifyDataSetChanged();
    }
}
