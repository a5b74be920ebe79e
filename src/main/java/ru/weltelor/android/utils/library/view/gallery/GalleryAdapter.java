/*
 * Feeds an AdapterView with two kinds of cells: image items from items, followed by the visible
 * entries of addingItems shown as add buttons. Positions below items.size() map straight to items;
 * higher positions count only visible adding items. List changes go through GalleryObserver, whose
 * default callbacks refresh the adapter. The adapter also listens for remove clicks from image
 * cells and for visibility changes of adding items. Upload progress per item key is kept in
 * progress and pushed to the cell bound for that key.
 */
package ru.weltelor.android.utils.library.view.gallery;

import android.content.Context;
import android.os.RecoverySystem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.weltelor.android.utils.library.R;

public final class GalleryAdapter extends BaseAdapter implements LinearGalleryItemView.OnRemoveButtonClickListener, AbstractGalleryItem.Listener {

    private Context context;

    /**
     * Image items occupy positions 0 to items.size()-1, and adding items always follow them.
     */
    List<GalleryItem> items;
    List<AbstractGalleryItem> addingItems;

    /**
     * Progress value per item key. A key present here makes the bound cell show its progress bar.
     */
    Map<String, Integer> progress;
    /**
     * The last cell bound for each key found in progress, replaced whenever getView binds that key
     * again.
     */
    Map<String, RecoverySystem.ProgressListener> progressViews;

    /**
     * stylable attributes
     */
    int itemStyleRes;
    /**
     * Both styles are read with obtainStyledAttributes only when a new cell is created; recycled
     * cells keep their first styling.
     */
    int addingStyleRes;

    /**
     * Attached to image cells only when drag was enabled at construction.
     */
    View.OnDragListener dragListener;
    View.OnLongClickListener longClickListener;

    /**
     * Created in the constructor. If it is null, moveItem and removeItem change the list without
     * refreshing.
     */
    GalleryObserver observer;
    private boolean dragEnabled = false;

    public GalleryAdapter(Context context, boolean isDragEnabled) {
        this.context = context;

        items = new ArrayList<GalleryItem>();
        addingItems = new ArrayList<AbstractGalleryItem>();

        progress = new HashMap<String, Integer>();
        progressViews = new HashMap<String, RecoverySystem.ProgressListener>();

        observer = new GalleryObserver();

        this.dragEnabled = isDragEnabled;
    }

    /**
     * Возвращает элемент по позиции
     *
     * @return элемент или null
     */
    public final GalleryItem getItemAt(int position) {
        GalleryItem result = null;

        // Example: with 3 items and adding items [visible, hidden, visible], position 4 becomes 1
        // and resolves to the third adding item. Positions past all visible ones return null.
        if (position >= items.size()) {
            position -= items.size();
            int visiblePosition = 0;
            for (AbstractGalleryItem addingItem : addingItems) {
                if (addingItem.visible) {
                    if (visiblePosition == position) {
                        result = addingItem;
                        break;
                    }
                    visiblePosition++;
                }
            }
        } else {
            result = items.get(position);
        }

        return result;
    }

    /* AbstractGalleryItem.Listener */

    @Override
    public final void onChanged() {
        // Visibility changes alter getCount and the position mapping, so the whole list is
        // refreshed.
        notifyDataSetChanged();
    }

    public final void moveItem(int newPosition, GalleryItem item, int columns) {
        // Rejects unknown items and targets outside items, so an image can never move into the
        // adding-button range. columns must be positive for the row division below.
        if (newPosition < 0 || newPosition >= items.size() || !items.contains(item)) return;
        int oldPosition = items.indexOf(item);

        // Within one row the item is moved, otherwise swapped
        int difference = newPosition / columns - oldPosition / columns;
        // Example with 3 columns: moving from 1 to 2 stays in row 0, so the item is reinserted and
        // its neighbours shift. Moving from 1 to 4 crosses rows, so only those two items trade
        // places.
        if (difference == 0) {
            items.remove(item);
            items.add(newPosition, item);
        } else {
            Collections.swap(items, newPosition, oldPosition);
        }

        if (observer != null) {
            observer.onRefreshed(this);
        }
    }

    /**
     * Удаляет элемент, если есть такой
     * Находит по идентификатору
     */
    public final void removeItem(GalleryItem item) {
        // Matching uses equals and removes the first equal item. The observer is notified even if
        // nothing matched.
        items.remove(item);

        if (observer != null) {
            observer.onRemoved(this, item);
        }
    }

    /**
     * Количество элементов с типом 1.
     */
    public final int countOfType() {
        // Only items of type 1 are counted. getView compares this count with an adding item's
        // limit to choose its label.
        int count = 0;
        for (GalleryItem item : items) {
            count += item.getType() == 1 ? 1 : 0;
        }
        return count;
    }

    /**
     * Определяет по идентификатору.
     * Внимание: идентификаторы должны соответствовать equals()
     *
     * @return позиция в массиве или -1, если такого элемента нет
     */
    public final int indexOfItem(GalleryItem targetItem) {
        return items.indexOf(targetItem);
    }

    /*ItemRemoveClickListener*/

    @Override
    public final void onRemoveClick(GalleryItem ii) {
        removeItem(ii);
    }

    /*Android adapter*/

    @Override
    public final int getCount() {
            // Hidden adding items are excluded, matching the position mapping in getItemAt.
            int adding = 0;
            for (AbstractGalleryItem item : addingItems) {
                adding += item.visible ? 1 : 0;
            }

            return items.size() + adding;
    }

    @Override
    public final Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they change whenever items are moved or removed.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
            // Any type other than -1 maps to the image cell. A position past the visible range
            // makes getItemAt return null, and this call then throws.
            return getItemAt(position).getType() == -1 ? 0 : 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View gridCell = null;
        switch (viewType) {
            case 0: //Adding button
                LinearGalleryAddingItemView button;
                // Recycled views are reused without reapplying style attributes. Because there are
                // two view types, a button view is never recycled as an image cell, and the
                // reverse.
                if (convertView == null) {
                    button = new LinearGalleryAddingItemView(context);
                    button.applyAttributes(context.obtainStyledAttributes(addingStyleRes, R.styleable.LinearGalleryNewItem));
                } else {
                    button = (LinearGalleryAddingItemView) convertView;
                }

                AbstractGalleryItem addingItem = (AbstractGalleryItem) getItemAt(position);
                button.setGalleryItem(addingItem);
                button.setOnAddClickListener(addingItem.getAddClickListener());
                // Example: with limit 3 and two type-1 items, the marked text is shown; with three
                // or more, the plain button text is shown.
                if (countOfType() >= addingItem.getLimit()) {
                    button.setButtonText(addingItem.getButtonText());
                } else {
                    button.setButtonText(addingItem.getMarkedText());
                }

                gridCell = button;
                break;

            case 1: //Image
                LinearGalleryItemView photoView;
                if (convertView == null) {
                    photoView = new LinearGalleryItemView(context);
                    photoView.applyAttributes(context.obtainStyledAttributes(itemStyleRes, R.styleable.LinearGalleryItem));
                } else {
                    photoView = (LinearGalleryItemView) convertView;
                }

                // Image positions are always below items.size(), so items is indexed directly.
                photoView.setGalleryItem(items.get(position));
                photoView.setOnRemoveButtonClickListener(this);

                if (dragEnabled) {
                    photoView.setOnLongClickListener(longClickListener);
                    photoView.setOnDragListener(dragListener);
                }

                String key = items.get(position).getKey();
                // Registers this cell so that later progress updates for the key reach it, then
                // shows the stored value immediately.
                if (progress.containsKey(key)) {
                    photoView.setProgressVisible(true);
                    progressViews.put(key, photoView);
                    photoView.onProgress(progress.get(key));
                } else {
                    photoView.setProgressVisible(false);
                }

                gridCell = photoView;
                break;

            default:
                throw new IllegalArgumentException("Unknown type of view");
        }

        return gridCell;
    }

    @Override
    public final int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1.
        return 2;
    }
    /**
     * Every default callback just refreshes the adapter. Subclasses can override a callback to
     * react to one kind of change.
     */
    public static class GalleryObserver {

        public void onReordered(GalleryAdapter adapter) {
            adapter.notifyDataSetChanged();
        }

        public void onAdded(GalleryAdapter adapter, GalleryItem addedItem) {
            adapter.notifyDataSetChanged();
        }

        public void onRefreshed(GalleryAdapter adapter) {
            adapter.notifyDataSetChanged();
        }

        public void onRemoved(GalleryAdapter adapter, GalleryItem removedItem) {
            adapter.notifyDataSetChanged();
        }

        public void onItemUpdated(GalleryAdapter adapter, GalleryItem updatedItem) {
            adapter.notifyDataSetChanged();
        }

        public void onItemDragged (GalleryAdapter adapter, GalleryItem oldItem) {
            adapter.notifyDataSetChanged();
        }
    }
}
