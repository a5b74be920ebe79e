package ru.weltelor.android.utils.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Горизонтально прокручиваемая полоса вкладок с индикатором выбранной вкладки.
 * Подклассы наполняют {@link #tabStrip} и сообщают о смене вкладки.
 */
public abstract class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Custom tab layout and the id of its title view; 0 means the default text tab.
     */
    protected int tabViewLayoutId;
    protected int tabViewTextViewId;

    protected final TabStrip tabStrip;

    private final int titleOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        // 24 dp keeps part of the previous tab visible when scrolling to a tab.
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Прокрутить к вкладке текущей страницы.
     */
    protected abstract void scrollToCurrentTab();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scrollToCurrentTab();
    }

    /**
     * Scrolls so the tab at index starts at the left edge, shifted by extraOffset pixels.
     */
    protected void scrollToTab(int index, int extraOffset) {
        int tabCount = tabStrip.getChildCount();
        if (tabCount == 0 || index < 0 || index >= tabCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(index);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + extraOffset;
            if (index > 0 || extraOffset > 0) {
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Row of tab views that draws the selection indicator under the selected tab.
     */
    protected static final class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;

        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);

            final float density = getResources().getDisplayMetrics().density;
            indicatorThickness = (int) (3 * density);

            // The theme's accent color, when it has one.
            TypedValue outValue = new TypedValue();
            int color = 0xFF33B5E5;
            if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, outValue, true)
                    && outValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && outValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                color = outValue.data;
            }
            indicatorPaint.setColor(color);
        }

        /**
         * Moves the indicator to the tab at position, offset towards the next tab by 0..1.
         */
        void setSelection(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int childCount = getChildCount();
            if (childCount == 0 || selectedPosition >= childCount) {
                return;
            }

            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            // While scrolling, the indicator slides between the current and the next tab.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }

            final int height = getHeight();
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
    }
}
