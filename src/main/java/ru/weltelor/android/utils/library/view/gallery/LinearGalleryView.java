package ru.weltelor.android.utils.library.view.gallery;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.weltelor.android.utils.library.R;

/**
 * Gallery view showing items in a grid with drag-and-drop reordering.
 */
public class LinearGalleryView extends LinearLayout {

    /**
     * Interface to items add/remove flows.
     */
    public static interface OnGalleryItemsChangeListener {

        /**
         * Handler of item is added event.
         *
         * @param itemAdded item which was added
         */
        void onItemAdded(GalleryItem itemAdded);

        /**
         * Handler of item is removed event. If the param is {@code null} - it is all items cleared event.
         *
         * @param itemRemoved item which was removed
         */
        void onItemRemoved(GalleryItem itemRemoved);

        /**
         * Handler of gallery items changed event.
         *
         * @param items {@link List} of current view items.
         */
        void onItemsChanged(List<GalleryItem> items);
    }

    @TargetApi(11)
    private static final class GalleryDragShadow extends DragShadowBuilder {

        private Drawable shadowDrawable;
        private int width;
        private int height;

        public GalleryDragShadow(View usualShadow) {
            super(usualShadow);
            ImageView pic = (ImageView) usualShadow.findViewById(R.id.image);
            width = pic.getWidth();
            height = pic.getHeight();

            // get actual scale and crop
            Bitmap b = ((BitmapDrawable) pic.getDrawable()).getBitmap();
            float scaleX = 1;
            float scaleY = 1;
            // Computes the center crop that matches the view aspect; e.g. a 400x200 bitmap in a
            // 100x100 view gives scaleX 0.5, cropping x 100..300.
            if (b.getWidth() * height > b.getHeight() * width) {
                scaleX = (b.getHeight() * width * 1.f) / (b.getWidth() * height);
            } else {
                scaleY = (b.getWidth() * height * 1.f) / (b.getHeight() * width);
            }

            // An axis with scale 1 starts at 0; the other is offset by half the trimmed amount to
            // keep the crop centered.
            b = Bitmap.createBitmap(b, (scaleX == 1) ? 0 : (b.getWidth() - (int) (b.getWidth() * scaleX)) / 2,
                    (scaleY == 1) ? 0 : (b.getHeight() - (int) (b.getHeight() * scaleY)) / 2, (int) (b.getWidth()
                            * scaleX), (int) (b.getHeight() * scaleY));
            shadowDrawable = new BitmapDrawable(pic.getContext().getResources(), b);
        }

        @Override
        public final void onDrawShadow(@NonNull Canvas canvas) {
            shadowDrawable.draw(canvas);
        }

        /* (non-Javadoc)
         * @see android.view.View.DragShadowBuilder#onProvideShadowMetrics(android.graphics.Point, android.graphics.Point)
         */
        @Override
        public final void onProvideShadowMetrics(@NonNull Point outShadowSize, @NonNull Point outShadowTouchPoint) {
            // Bounds are set here because the drawable is drawn at its bounds in onDrawShadow,
            // which runs after this.
            shadowDrawable.setBounds(0, 0, width, height);
            outShadowSize.set(width, height);
            // The touch point is the shadow center, so the shadow stays centered under the finger.
            outShadowTouchPoint.set(width / 2, height / 2);
        }
    }

    /**
     * {@link GalleryAdapter} listener with drag positions logic.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private final class GalleryDragListener implements OnDragListener, OnLongClickListener {

        /**
         * when true, then drag is started and not finished yet.
         */
        private boolean dragging = false;

        /**
         * source view.
         */
        private GridCell dragSource;

        /**
         * index of dragged item in {@link LinearGalleryView#adapter}, it's saved value used to move item to proper
         * place in items storage.
         */
        private int draggedIndex = -1;

        /**
         * target index for dragged item.
         */
        private int targetIndex = -1;

        /**
         * source item for dragging.
         */
        private GalleryItem draggedItem;

        /**
         * target item for dragging.
         */
        private GalleryItem targetItem;

        /**
         * Both indices are child positions in gridView, so they must be visible children.
         */
        private void shiftItems(int fromIndex, int toIndex) {
            GridCell from = (GridCell) gridView.getChildAt(fromIndex);
            GridCell to = (GridCell) gridView.getChildAt(toIndex);
            int n = gridView.getNumColumns();
            // In the same row, items between the two positions shift by one toward the source and
            // the dragged item lands at the target; e.g. 0 to 2 moves items 1,2 into 0,1 and the
            // old item 0 into 2.
            if ((fromIndex / n - toIndex / n) == 0) {
                // one row
                GalleryItem view = from.getGalleryItem();
                int step = (int) Math.signum(toIndex - fromIndex);
                for (int i = fromIndex; i != toIndex; i += step) {
                    GridCell fromIt = (GridCell) gridView.getChildAt(i);
                    GridCell toIt = (GridCell) gridView.getChildAt(i + step);
                    fromIt.setGalleryItem(toIt.getGalleryItem());
                }
                to.setGalleryItem(view);
            } else {
                // item's rows not matches
                GalleryItem item = from.getGalleryItem();
                from.setGalleryItem(to.getGalleryItem());
                to.setGalleryItem(item);
            }
        }

        /**
         * Both indices become -1 after a drop or when an item is not found in the adapter.
         */
        public final boolean hasValidIndices() {
            return (draggedIndex >= 0) && (targetIndex >= 0);
        }

        /* (non-Javadoc)
         * @see android.view.View.OnDragListener#onDrag(android.view.View, android.view.DragEvent)
         */
        @Override
        public final boolean onDrag(View view, DragEvent event) {
            boolean result = false;

            // Only drags started from this gallery's long click are handled; other drags are
            // rejected.
            if (dragSource == null) {
                return false;
            }

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // The drag from onLongClick carries plain-text clip data, so this mime type
                    // identifies it.
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        // good mime type to set own right drag captures
                        if (view.equals(dragSource)) {
                            // it's the source view of the drag
                            dragSource.onDragStarted();
                        }
                        result = true;
                    }
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    result = true;
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    if (!(view.equals(dragSource)) && ((GridCell) view).isDropTarget()) {
                        // entered on acceptable view
                        draggedItem = dragSource.getGalleryItem();
                        targetItem = ((GridCell) view).getGalleryItem();
                        draggedIndex = adapter.indexOfItem(draggedItem);
                        targetIndex = adapter.indexOfItem(targetItem);
                        // The view and the adapter are changed together so the visible cells and
                        // item order stay matched.
                        if (hasValidIndices()) {
                            int first = gridView.getFirstVisiblePosition();
                            shiftItems(draggedIndex - first, targetIndex - first);
                            dragSource.onDragEntered((GridCell) view);
                            adapter.moveItem(targetIndex, draggedItem, gridView.getNumColumns());
                        }
                    }
                    result = true;
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    // Undoes the entered step by shifting back from target to source and moving
                    // the item back to its index.
                    if (!(view.equals(dragSource)) && ((GridCell) view).isDropTarget() && hasValidIndices()) {
                        // exited from acceptable view
                        int first = gridView.getFirstVisiblePosition();
                        shiftItems(targetIndex - first, draggedIndex - first);
                        dragSource.onDragExited((GridCell) view);
                        adapter.moveItem(draggedIndex, draggedItem, gridView.getNumColumns());
                    }
                    result = true;
                    break;

                case DragEvent.ACTION_DROP:
                    // drop view
                    result = true;
                    // Clears the indices so hasValidIndices is false at drag end, which makes the
                    // end handler report the new order.
                    draggedItem = null;
                    draggedIndex = -1;
                    targetItem = null;
                    targetIndex = -1;
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    ((GridCell) view).onDragEnded();
                    // Every cell gets this event, but dragging is reset on the first, so only one
                    // notify and report occurs per drag.
                    if (dragging && event.getResult()) {
                        dragging = false;
                        adapter.notifyDataSetChanged();
                        boolean dragSuccess = isDragEnabled() && dragListener.hasValidIndices();
                        if ((itemsChangeListener != null) && (!dragSuccess)) {
                            itemsChangeListener.onItemsChanged(getItems());
                        }
                    }
                    result = true;
                    break;

                default:
                    result = false;
            }

            return result;
        }

        /* (non-Javadoc)
         * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
         */
        @Override
        public final boolean onLongClick(View view) {
            boolean result = false;

            GridCell item = (GridCell) view;
            // Dragging is refused while any lock or progress is active or before API 11.
            result = isDragEnabled() && item.isDraggable();
            if (result) {
                item.startDrag(ClipData.newPlainText("", ""), new GalleryDragShadow(item), null, 0);
                dragSource = item;
                dragging = true;
            }

            return result;
        }

    }

    /**
     * {@link GalleryAdapter.GalleryObserver} default logic.
     */
    private final class GalleryViewCallback extends GalleryAdapter.GalleryObserver {

        /* (non-Javadoc)
         * @see ru.weltelor.android.utils.library.view.gallery.GalleryAdapter.GalleryObserver#onAdded(ru.weltelor.android.utils.library.view.gallery.GalleryAdapter, ru.weltelor.android.utils.library.view.gallery.GalleryItem)
         */
        @Override
        public final void onAdded(GalleryAdapter adapter, GalleryItem item) {
            super.onAdded(adapter, item);
            if (itemsChangeListener != null) {
                itemsChangeListener.onItemAdded(item);
            }
        }

        /* (non-Javadoc)
         * @see ru.weltelor.android.utils.library.view.gallery.GalleryAdapter.GalleryObserver#onItemDragged(ru.weltelor.android.utils.library.view.gallery.GalleryAdapter, ru.weltelor.android.utils.library.view.gallery.GalleryItem)
         */
        @Override
        public final void onItemDragged(GalleryAdapter adapter, GalleryItem item) {
            super.onItemDragged(adapter, item);
            // Ending progress lowers the lock count that beginProgress raised through
            // onItemUpdated.
            lockCount--;
        }

        /* (non-Javadoc)
         * @see ru.weltelor.android.utils.library.view.gallery.GalleryAdapter.GalleryObserver#onItemUpdated(ru.weltelor.android.utils.library.view.gallery.GalleryAdapter, ru.weltelor.android.utils.library.view.gallery.GalleryItem)
         */
        @Override
        public final void onItemUpdated(GalleryAdapter adapter, GalleryItem item) {
            super.onItemUpdated(adapter, item);
            // Starting progress raises the lock count so isDragEnabled is false while it runs.
            lockCount++;
        }

        /* (non-Javadoc)
         * @see ru.weltelor.android.utils.library.view.gallery.GalleryAdapter.GalleryObserver#onRefreshed(ru.weltelor.android.utils.library.view.gallery.GalleryAdapter)
         */
        @Override
        public final void onRefreshed(GalleryAdapter adapter) {
            boolean dragSuccess = isDragEnabled() && dragListener.hasValidIndices();
            if ((itemsChangeListener != null) && (!dragSuccess)) {
                itemsChangeListener.onItemsChanged(getItems());
            }
        }

        /* (non-Javadoc)
         * @see ru.weltelor.android.utils.library.view.gallery.GalleryAdapter.GalleryObserver#onRemoved(ru.weltelor.android.utils.library.view.gallery.GalleryAdapter, ru.weltelor.android.utils.library.view.gallery.GalleryItem)
         */
        @Override
        public final void onRemoved(GalleryAdapter adapter, GalleryItem item) {
            super.onRemoved(adapter, item);
            if (item != null) {
                // A removed item releases its key lock, so its drag lock does not stay after
                // removal.
                unlockKey(item.getKey());
            }
            if (itemsChangeListener != null) {
                itemsChangeListener.onItemRemoved(item);
            }
        }

        /* (non-Javadoc)
         * @see ru.weltelor.android.utils.library.view.gallery.GalleryAdapter.GalleryObserver#onReordered(ru.weltelor.android.utils.library.view.gallery.GalleryAdapter)
         */
        @Override
        public final void onReordered(GalleryAdapter adapter) {
            super.onReordered(adapter);
            // clear all locked subscribers
            lockedKeys.clear();
            lockCount = 0;
            if (itemsChangeListener != null) {
                itemsChangeListener.onItemRemoved(null);
            }
        }
    }

    private List<String> lockedKeys;
    /**
     * Sum of key locks and active progresses; dragging works only while it is at most 0.
     */
    private int lockCount = 0;

    public GalleryAdapter adapter;
    private GalleryDragListener dragListener;

    private GridView gridView;

    private OnGalleryItemsChangeListener itemsChangeListener;

    public LinearGalleryView(Context context) {
        super(context);
        setup();
    }

    public LinearGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setup must run first because the attributes below write into adapter and gridView.
        setup();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LinearGallery);
        // item ui style
        if (ta.hasValue(R.styleable.LinearGallery_lg_itemStyle)) {
            int resId = ta.getResourceId(R.styleable.LinearGallery_lg_itemStyle, 0);
            adapter.itemStyleRes = resId;
        }
        // control ui style (add button)
        if (ta.hasValue(R.styleable.LinearGallery_lg_newItemStyle)) {
            int resId = ta.getResourceId(R.styleable.LinearGallery_lg_newItemStyle, 0);
            adapter.addingStyleRes = resId;
        }
        // column width
        if (ta.hasValue(R.styleable.LinearGallery_lg_itemWidth)) {
            int width = ta.getDimensionPixelSize(R.styleable.LinearGallery_lg_itemWidth, 0);
            gridView.setColumnWidth(width);
        }
        // spacing between items
        if (ta.hasValue(R.styleable.LinearGallery_lg_itemSpacing)) {
            int spacing = ta.getDimensionPixelSize(R.styleable.LinearGallery_lg_itemSpacing, 0);
            gridView.setVerticalSpacing(spacing);
            gridView.setHorizontalSpacing(spacing);
        }

        ta.recycle();
    }

    private void setup() {
        lockedKeys = new ArrayList<String>();
        // Drag support is fixed at construction, so a lock active here leaves the drag listener
        // uninstalled for this view's lifetime.
        adapter = new GalleryAdapter(getContext(), isDragEnabled());
        adapter.observer = new GalleryViewCallback();
        if (isDragEnabled()) {
            dragListener = new GalleryDragListener();
            adapter.dragListener = dragListener;
            adapter.longClickListener = dragListener;
        }

        LayoutInflater.from(getContext()).inflate(R.layout.linear_gallery, this, true);
        gridView = (GridView) findViewById(R.id.grid);
        gridView.setAdapter(adapter);
    }

    /**
     * Collect current items of the gallery.
     *
     * @return items in adapter order
     */
    private List<GalleryItem> getItems() {
        List<GalleryItem> items = new ArrayList<GalleryItem>();
        for (int i = 0; i < itemCount(); i++) {
            items.add(adapter.getItemAt(i));
        }
        return items;
    }

    /**
     * Lock dragging with a certain key.
     *
     * @param key key of the lock
     */
    public final void lockKey(String key) {
        // Duplicate keys are ignored so each key counts once toward lockCount.
        if (!lockedKeys.contains(key)) {
            lockedKeys.add(key);
            lockCount++;
        }
    }

    /**
     * Register an observer for adapter event.
     *
     * @param obs observer for adapter event
     */
    public final void registerObserver(AbstractGalleryItem obs) {
        adapter.addingItems.add(obs);
        // Linking lets the observer reach the adapter; clearItems unlinks it again.
        obs.listener = adapter;
    }

    /**
     * Begin progress on current image. Also disable dragging for items.
     *
     * @param item image to update progress
     */
    public final void beginProgress(GalleryItem item) {
        // A second begin for the same key is ignored, so the lock count rises only once per item.
        if (!adapter.progress.containsKey(item.getKey())) {
            adapter.progress.put(item.getKey(), 0);
            if (adapter.observer != null) {
                adapter.observer.onItemUpdated(adapter, item);
            }
        }
    }

    /**
     * Update progress on current image.
     *
     * @param item image to update progress
     * @param progress new progress value
     */
    public final void updateProgress(GalleryItem item, int progress) {
        if (adapter.progress.containsKey(item.getKey())) {
            adapter.progress.put(item.getKey(), progress);
            if (adapter.progressViews.containsKey(item.getKey())) {
                adapter.progressViews.get(item.getKey()).onProgress(progress);
            }
        }
    }

    /**
     * Whether dragging of items is currently possible.
     *
     * @return drag enabled flag
     */
    public final boolean isDragEnabled() {
        // View.startDrag is available from API 11
        boolean res = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        // Locks keep dragging off even on API 11 and later.
        res = res && (lockCount <= 0);
        return res;
    }

    /**
     * Get items count.
     *
     * @return count of items in adapter
     */
    public final int itemCount() {
        return adapter.items.size();
    }

    /**
     * Remove the drag lock with a certain key.
     *
     * @param key key of the lock
     */
    public final void unlockKey(String key) {
        if (lockedKeys.contains(key)) {
            lockedKeys.remove(key);
            lockCount--;
        }
    }

    /**
     * Commit progress on current image. Also enable dragging again if that's
     * enabled programmatically. If image is not registered - nothing happens.
     *
     * @param item image to update progress
     */
    public final void endProgress(GalleryItem item) {
        // Unknown items are ignored, so the lock count only drops for items whose progress was
        // begun.
        if (adapter.progress.containsKey(item.getKey())) {
            adapter.progress.remove(item.getKey());
            adapter.progressViews.remove(item.getKey());
            if (adapter.observer != null) {
                adapter.observer.onItemDragged(adapter, item);
            }
        }
    }

    /**
     * Remove all items and detach registered observers.
     */
    public final void clearItems() {
        adapter.items.clear();
        adapter.progress.clear();
        adapter.progressViews.clear();
        Iterator<AbstractGalleryItem> iterator = adapter.addingItems.iterator();
        while (iterator.hasNext()) {
            iterator.next().listener = null;
        }
        adapter.addingItems.clear();
        if (adapter.observer != null) {
            adapter.observer.onReordered(adapter);
        }
    }

    /**
     * Add item to gallery view.
     *
     * @param item item to add
     */
    public final void addItem(GalleryItem item) {
        adapter.items.add(item);
        if (adapter.observer != null) {
            adapter.observer.onAdded(adapter, item);
        }
    }

    /**
     * Remove one item from gallery view.
     *
     * @param item item to remove
     */
    public final void removeItem(GalleryItem item) {
        adapter.removeItem(item);
    }

    /**
     * Initialize items to show in gallery and reset progresses.
     *
     * @param items items to set in gallery
     */
    public void setItems(List<GalleryItem> items) {
        // The list is used directly, not copied, so later changes to it by the caller affect the
        // gallery.
        adapter.items = items;
        lockCount -= adapter.progress.size();
        adapter.progress.clear();
        adapter.progressViews.clear();
        // Notifying here depends on an observer being set; setup always sets one.
        if (adapter.observer != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set listener to gallery items add/remove flows.
     *
     * @param listener the listener to set
     */
    public void setOnGalleryItemsChangeListener(OnGalleryItemsChangeListener listener) {
        itemsChangeListener = listener;
    }
}
