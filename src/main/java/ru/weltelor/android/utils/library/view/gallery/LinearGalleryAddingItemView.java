/*
 * Gallery cell that shows a single add button instead of an item. It inflates its layout from
 * initSize, which the GridCell constructors call, so the button exists before any styled
 * attributes are applied. Clicks on the button go to an optional OnAddClickListener. Every drag
 * callback is empty, and isDraggable and isDropTarget both return false, so the cell never takes
 * part in reordering.
 */
package ru.weltelor.android.utils.library.view.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.weltelor.android.utils.library.R;

/**
 * Gallery cell with a button for adding new items
 */
public class LinearGalleryAddingItemView extends GridCell {

    /**
     * Button click listener.
     */
    public interface OnAddClickListener {
        void onAddClick();
    }

    private final class AddButtonClickListener implements View.OnClickListener {

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public final void onClick(View v) {
            if (addClickListener != null) {
                addClickListener.onAddClick();
            }
        }
    }

    /**
     * Assigned in initSize while the superclass constructor runs. It has no field initializer, and
     * that is what keeps the assignment: an initializer here would reset it to null after
     * GridCell's constructor returns.
     */
    private TextView button;

    private OnAddClickListener addClickListener;

    public LinearGalleryAddingItemView(Context context) {
        super(context);
    }

    public LinearGalleryAddingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor styles the button. applyAttributes recycles ta, so the array must
        // not be used after the call.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LinearGalleryNewItem);
        applyAttributes(ta);
    }

    /* (non-Javadoc)
     * @see ru.weltelor.android.utils.library.view.gallery.GridCell#initSize()
     */
    @Override
    protected final void initSize() {
        super.initSize();
        LayoutInflater.from(getContext()).inflate(R.layout.gallery_new_item, this, true);
        button = (TextView) findViewById(R.id.button);
        button.setOnClickListener(new AddButtonClickListener());
    }

    /**
     * Must run after initSize has created the button. It recycles ta at the end, so each call
     * needs a fresh array.
     */
    final void applyAttributes(TypedArray ta) {
        // Button background
        if (ta.hasValue(R.styleable.LinearGalleryNewItem_lgni_background)) {
            int resId = ta.getResourceId(R.styleable.LinearGalleryNewItem_lgni_background, 0);
            // A resource id of 0 means the attribute holds a literal value such as a color, not a
            // reference, so it is read with getColor instead.
            if (resId == 0) {
                button.setBackgroundColor(ta.getColor(R.styleable.LinearGalleryNewItem_lgni_background, 0));
            } else {
                button.setBackgroundResource(resId);
            }
        }
        // Button text appearance
        if (ta.hasValue(R.styleable.LinearGalleryNewItem_lgni_textAppearance)) {
            int resId = ta.getResourceId(R.styleable.LinearGalleryNewItem_lgni_textAppearance, 0);
            button.setTextAppearance(getContext(), resId);
        }

        ta.recycle();
    }

    @Override
    public final void onDragEntered(GridCell view) {
    }

    @Override
    public final void onDragExited(GridCell view) {
    }

    @Override
    public final boolean isDraggable() {
        // false stops the long-click handler from starting a drag on this cell. isDropTarget
        // returning false makes drag enter and exit skip it.
        return false;
    }

    @Override
    public final boolean isDropTarget() {
        return false;
    }

    @Override
    protected void setSelection(int background) {
    }

    @Override
    public final void onDragStarted() {
    }

    @Override
    public final void onDragEnded() {
    }

    /**
     * Set text of this view.
     * 
     * @param stringResId resource with string value
     */
    public void setButtonText(int stringResId) {
        // Guards against an absent button before setting its text; the String overload does the
        // same.
        if (button != null) {
            button.setText(stringResId);
        }
    }

    /**
     * Set text of this view.
     * 
     * @param string text to show
     */
    public void setButtonText(String string) {
        if (button != null) {
            button.setText(string);
        }
    }

    /**
     * Set listener for add button click.
     * 
     * @param listener the listener
     */
    public void setOnAddClickListener(OnAddClickListener listener) {
        addClickListener = listener;
    }

}
