/*
 * Base for a horizontally scrolling tab bar. It owns a LinearLayout strip that subclasses fill
 * with tab views, and offers scrollToTab so a subclass's scrollToCurrentTab can bring a tab into
 * view. Scrollbars are hidden, and fillViewport stretches the strip when the tabs are narrower
 * than the bar.
 */
package ru.weltelor.android.utils.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Горизонтально прокручиваемая полоса вкладок.
 * Подклассы наполняют {@link #tabStrip} и сообщают о смене вкладки.
 */
public abstract class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Custom tab layout and the id of its title view; 0 means the default text tab.
     */
    protected int tabViewLayoutId;
    protected int tabViewTextViewId;

    protected final TabStrip tabStrip;

    /**
     * 24 dp in pixels, fixed at construction. On a display density of 2.0 it is 48.
     */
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

    /**
     * Scrolls so the tab at index starts at the left edge, shifted by extraOffset pixels.
     */
    protected void scrollToTab(int index, int extraOffset) {
        int tabCount = tabStrip.getChildCount();
        // An empty strip or an out-of-range index makes the call a no-op, rather than reaching
        // getChildAt.
        if (tabCount == 0 || index < 0 || index >= tabCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(index);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + extraOffset;
            // Example: the tab at index 2 with left 300, extraOffset 0 and titleOffset 48 gives a
            // scroll of 252. The first tab with no extra offset scrolls to its own left edge
            // without the shift.
            if (index > 0 || extraOffset > 0) {
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Row of tab views.
     */
    protected static final class TabStrip extends LinearLayout {

        TabStrip(Context context) {
            super(context);
        }

        /**
         * Told of the selected tab and the scroll towards the next; the strip draws no indicator.
         */
        void setSelection(int position, float offset) {
        }
    }
}
