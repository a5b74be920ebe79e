/*
 * Gallery cell that shows one GalleryItem's image with an overlay, a remove button and a progress
 * wheel. Its layout is inflated in initSize from the GridCell constructor, and styled attributes
 * are applied afterwards. The item is bound to the image either at once or on the next layout,
 * once the image has a size. During drag reordering, the source cell's onDragEntered and
 * onDragExited swap highlight backgrounds between itself and the target through setSelection.
 * onDragStarted and onDragEnded save and restore the overlay visibility, and the wheel's size is
 * recomputed on every measure pass.
 */
package ru.weltelor.android.utils.library.view.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.RecoverySystem;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.weltelor.android.utils.library.R;
import ru.weltelor.android.utils.library.view.ProgressWheel;

/**
 * Linear gallery item view
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class LinearGalleryItemView extends GridCell implements RecoverySystem.ProgressListener {

    /**
     * Remove button click listener.
     */
    public interface OnRemoveButtonClickListener {
        void onRemoveClick(GalleryItem item);
    }

    private final class RemoveButtonClickListener implements View.OnClickListener {

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public final void onClick(View v) {
            if (removeListener != null) {
                // Passes the item currently bound to this cell, which is null if none has been set
                // yet.
                removeListener.onRemoveClick(galleryItem);
            }
        }
    }

    private ProgressWheel progressWheel;
    /**
     * Overlay visibility captured at drag start; -1 means no saved value is waiting to be
     * restored.
     */
    private int savedOverlayVisibility;
    private OnRemoveButtonClickListener removeListener;

    private ImageView removeButton;
    private ImageView overlay;
    private ImageView image;

    /**
     * Resource ids for the drag highlights. 0 means none, which setSelection treats as clearing
     * the selection.
     */
    private int dragSourceBackground = 0;
    private int dragTargetBackground = 0;
    /**
     * Set when an item arrives before the image has a size, so that onLayout performs the bind
     * later.
     */
    private boolean pendingLayout = false;
    /**
     * Boxed so that null can mean the wheel's original layout params have not been inspected yet.
     */
    private Boolean wrapWheelWidth;
    private Boolean wrapWheelHeight;

    public LinearGalleryItemView(Context context) {
        super(context);
    }

    public LinearGalleryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LinearGalleryItem);
        applyAttributes(ta);
    }

    /* (non-Javadoc)
     * @see ru.weltelor.android.utils.library.view.gallery.GridCell#initSize()
     */
    @Override
    protected final void initSize() {
        super.initSize();
        LayoutInflater.from(getContext()).inflate(R.layout.gallery_item, this, true);

        // These view fields have no initializers, so the values set here during the superclass
        // constructor survive; adding an initializer would reset them afterwards.
        image = (ImageView) findViewById(R.id.image);

        overlay = (ImageView) findViewById(R.id.overlay);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

        removeButton = (ImageView) findViewById(R.id.remove);
        removeButton.setOnClickListener(new RemoveButtonClickListener());
    }

    final void applyAttributes(TypedArray ta) {
        // Progress wheel style
        if (ta.hasValue(R.styleable.LinearGalleryItem_lgi_progressStyle)) {
            int resId = ta.getResourceId(R.styleable.LinearGalleryItem_lgi_progressStyle, 0);
            // The style resource is resolved into a ProgressWheel attribute array and handed to
            // the wheel to apply.
            progressWheel.applyAttributes(getContext().obtainStyledAttributes(resId, R.styleable.ProgressWheel));
        }
        // Remove button image
        if (ta.hasValue(R.styleable.LinearGalleryItem_lgi_removeImage)) {
            removeButton.setImageResource(ta.getResourceId(R.styleable.LinearGalleryItem_lgi_removeImage, 0));
        }
        // image background
        if (ta.hasValue(R.styleable.LinearGalleryItem_lgi_imageBackground)) {
            int resId = ta.getResourceId(R.styleable.LinearGalleryItem_lgi_imageBackground, 0);
            // resId 0 means the attribute holds a literal color rather than a drawable reference.
            if (resId == 0) {
                image.setBackgroundColor(ta.getColor(R.styleable.LinearGalleryItem_lgi_imageBackground, 0));
            } else {
                image.setBackgroundResource(resId);
            }
        }
        // default image resource
        if (ta.hasValue(R.styleable.LinearGalleryItem_lgi_image)) {
            int resId = ta.getResourceId(R.styleable.LinearGalleryItem_lgi_image, 0);
            image.setImageResource(resId);
        }

        // drag source selection
        if (ta.hasValue(R.styleable.LinearGalleryItem_lgi_dragSourceBackground)) {
            dragSourceBackground = ta.getResourceId(R.styleable.LinearGalleryItem_lgi_dragSourceBackground, 0);
        }
        // drag target selection
        if (ta.hasValue(R.styleable.LinearGalleryItem_lgi_dragTargetBackground)) {
            dragTargetBackground = ta.getResourceId(R.styleable.LinearGalleryItem_lgi_dragTargetBackground, 0);
        }
        ta.recycle();
    }

    @Override
    public final void onDragEntered(GridCell v) {
        // Called on the drag source with the entered cell. The source drops its own highlight and
        // the target gets the target background, and onDragExited reverses this.
        if (v.isDropTarget()) {
            setSelection(0);
            v.setSelection(dragTargetBackground);
        }
    }

    @Override
    public final void onDragExited(GridCell v) {
        if (v.isDropTarget()) {
            setSelection(dragSourceBackground);
            v.setSelection(0);
        }
    }

    @Override
    public final boolean isDraggable() {
        return true;
    }

    @Override
    public final boolean isDropTarget() {
        return true;
    }

    /* (non-Javadoc)
     * @see ru.weltelor.android.utils.library.view.gallery.GridCell#setSelection(int)
     */
    @Override
    protected void setSelection(int background) {
        // Clearing shows the image and remove button again but leaves the overlay hidden;
        // onDragEnded restores the overlay from savedOverlayVisibility.
        if (background == 0) {
            image.setVisibility(VISIBLE);
            removeButton.setVisibility(VISIBLE);
            setBackgroundResource(0);
        } else {
            image.setVisibility(INVISIBLE);
            overlay.setVisibility(INVISIBLE);
            removeButton.setVisibility(INVISIBLE);
            setBackgroundResource(background);
        }
    }

    /* (non-Javadoc)
     * @see ru.weltelor.android.utils.library.view.gallery.GridCell#onDragStarted()
     */
    @Override
    public final void onDragStarted() {
        // Saved before setSelection hides the overlay, otherwise the hidden state would be what
        // gets saved.
        savedOverlayVisibility = overlay.getVisibility();
        setSelection(dragSourceBackground);
    }

    /* (non-Javadoc)
     * @see ru.weltelor.android.utils.library.view.gallery.GridCell#onDragEnded()
     */
    @Override
    public final void onDragEnded() {
        // With the -1 marker, a repeated onDragEnded without a new onDragStarted leaves the
        // overlay as it is.
        if (savedOverlayVisibility != -1) {
            overlay.setVisibility(savedOverlayVisibility);
            savedOverlayVisibility = -1;
        }
        setSelection(0);
    }

    /**
     * Get overlay {@link ImageView} shown above the image.
     * 
     * @return the image view
     */
    public ImageView getOverlayView() {
        return overlay;
    }

    /* (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (galleryItem != null) {
            // Binds only when the bounds changed or setGalleryItem deferred a bind, so plain
            // relayouts do not bind again.
            if (changed || pendingLayout) {
                galleryItem.bindView(image, this);
                pendingLayout = false;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The wheel takes three quarters of the smaller side, with the division done first. For a
        // 201x300 cell, 201/4=50 and 50*3=150 px, so the rim and bar are each 150/10=15 px.
        int progressSize = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 4 * 3;
        ViewGroup.LayoutParams lp = progressWheel.getLayoutParams();
        // Checked only on the first pass, because later passes overwrite lp.width and lp.height
        // with pixel sizes and WRAP_CONTENT could no longer be seen.
        if (wrapWheelWidth == null) {
            wrapWheelWidth = lp.width == LayoutParams.WRAP_CONTENT;
            wrapWheelHeight = lp.height == LayoutParams.WRAP_CONTENT;
        }
        // lp is changed after super.onMeasure has already measured the children, so the new wheel
        // size takes effect on the next measure pass.
        if (wrapWheelWidth) {
            lp.width = progressSize;
        }
        if (wrapWheelHeight) {
            lp.height = progressSize;
        }
        progressWheel.setRimWidth(progressSize / 10);
        progressWheel.setBarWidth(progressSize / 10);
    }

    /* (non-Javadoc)
     * @see android.os.RecoverySystem.ProgressListener#onProgress(int)
     */
    @Override
    public void onProgress(int progress) {
        // The gallery calls this through its progressViews map whenever updateProgress receives a
        // new value for this item.
        progressWheel.setProgress(progress);
    }

    /* (non-Javadoc)
     * @see ru.weltelor.android.utils.library.view.gallery.GridCell#setGalleryItem(ru.weltelor.android.utils.library.view.gallery.GalleryItem)
     */
    @Override
    public void setGalleryItem(GalleryItem item) {
        super.setGalleryItem(item);
        // bind now if the image is already laid out, otherwise wait for layout
        if (image.getHeight() <= 0 || image.getWidth() <= 0) {
            pendingLayout = true;
        } else {
            item.bindView(image, this);
        }
    }

    /**
     * Set listener for remove button click.
     * 
     * @param listener the listener
     */
    public void setOnRemoveButtonClickListener(OnRemoveButtonClickListener listener) {
        removeListener = listener;
    }

    /**
     * Show or hide progress wheel.
     * 
     * @param isVisible visibility flag
     */
    public void setProgressVisible(boolean isVisible) {
        // GONE removes the wheel from layout entirely. requestLayout makes the cell remeasure,
        // which resizes the wheel again.
        progressWheel.setVisibility(isVisible ? VISIBLE : GONE);
        requestLayout();
    }

}
