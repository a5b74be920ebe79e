package ru.weltelor.android.utils.library.view.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ru.weltelor.android.utils.library.R;

/**
 * Custom view to use in {@link GalleryAdapter}
 */
public abstract class GridCell extends RelativeLayout {

    /**
     * Default cell size
     */
    protected int cellSize;

    /**
     * Internal storage of the GalleryItem set by user
     */
    protected GalleryItem galleryItem;

    public GridCell(Context context) {
        super(context);
        initSize();
    }

    public GridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSize();
    }

    /**
     * Initialize default cell measures
     */
    protected void initSize() {
        // Runs from the GridCell constructors, before any subclass field initializers, so
        // overrides must not rely on their own initialized fields here.
        cellSize = getResources().getDimensionPixelSize(R.dimen.gallery_item_size);
    }

    /**
     * Called on the drag source when the drag enters {@code view}.
     * 
     * @param view      view
     */
    public abstract void onDragEntered(GridCell view);

    /**
     * Called on the drag source when the drag exits {@code view}.
     * 
     * @param view      view
     */
    public abstract void onDragExited(GridCell view);

    /**
     * Determines if the cell is draggable or not
     * 
     * @return true if the cell is draggable, false otherwise
     */
    public abstract boolean isDraggable();

    /**
     * Determines if the cell is drop target or not
     * 
     * @return true if the cell is drop target, false otherwise
     */
    public abstract boolean isDropTarget();

    /**
     * Called when this cell starts being dragged.
     */
    public abstract void onDragStarted();

    /**
     * Called when the drag is finished.
     */
    public abstract void onDragEnded();

    /**
     * Set selection background for this cell.
     * 
     * @param background background resource, or 0 to clear the selection
     */
    protected abstract void setSelection(int background);

    /**
     * @return the galleryItem
     */
    public GalleryItem getGalleryItem() {
        return galleryItem;
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int desired;

        // With no constraint on either axis the cell falls back to the default size from
        // resources.
        if ((wMode == MeasureSpec.UNSPECIFIED) && (hMode == MeasureSpec.UNSPECIFIED)) {
            desired = cellSize;
        } else if (hMode == MeasureSpec.UNSPECIFIED || (wMode != MeasureSpec.UNSPECIFIED && width <= height)) {
            desired = width;
        } else {
            desired = height;
        }
        // Both dimensions get the same EXACTLY spec, so children always lay out in a square cell.
        int res = MeasureSpec.makeMeasureSpec(desired, MeasureSpec.EXACTLY);
        super.onMeasure(res, res);
    }

    /**
     * Set {@link GalleryItem} for this cell to bind with.
     * 
     * @param item the galleryItem to set
     */
    public void setGalleryItem(GalleryItem item) {
        this.galleryItem = item;
    }

}
