/*
 * Spinner that, when its parent allows at most some width, shrinks to the width of the selected
 * item plus the background's horizontal padding. The result is limited by a cap, which is maxWidth
 * when set and otherwise the width the superclass measured. Height always comes from the
 * superclass measurement.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

public class ExactWidthSpinner extends AppCompatSpinner {

    private int maxWidth = 0;

    public ExactWidthSpinner(Context context) {
        super(context);
    }

    public ExactWidthSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExactWidthSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only AT_MOST is adjusted, and for EXACTLY or UNSPECIFIED the superclass width stands.
        // The variable first holds the mode and is then reused as the upper bound.
        int width = MeasureSpec.getMode(widthMeasureSpec);
        if (width == MeasureSpec.AT_MOST) {
            width = maxWidth == 0 ? getMeasuredWidth() : maxWidth;

            int spinnerMaxWidth = 0;

            SpinnerAdapter adapter = getAdapter();
            Drawable background = getBackground();

            // With no adapter, or an empty one, the content width stays 0, so the spinner measures
            // 0 wide.
            if (adapter != null && !adapter.isEmpty()) {
                int position = getSelectedItemPosition();
                // No selection (a negative position) measures the first item instead.
                if (position < 0) {
                    position = 0;
                }

                View defaultLayout = adapter.getView(position, null, ExactWidthSpinner.this);

                if (defaultLayout.getLayoutParams() == null) {
                    defaultLayout.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // The item is measured without limits to get its natural width. Example: a bound
                // of 300, an item of 120 and padding of 16 on each side give min(300, 152) = 152.
                int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                defaultLayout.measure(spec, spec);
                spinnerMaxWidth = defaultLayout.getMeasuredWidth();
                if (background != null) {
                    Rect padding = new Rect();
                    background.getPadding(padding);

                    spinnerMaxWidth += padding.left + padding.right;
                }
            }

            setMeasuredDimension(Math.min(width, spinnerMaxWidth), getMeasuredHeight());
        }
    }

    /**
     * Does not request a new layout, so the value applies from the next measure pass. A value of 0
     * means no cap beyond the superclass width.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }
}
