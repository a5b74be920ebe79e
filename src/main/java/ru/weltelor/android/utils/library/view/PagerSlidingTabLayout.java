/*
 * Tab row for a ViewPager. setViewPager clears the strip and adds one tab for each adapter page,
 * either from the custom tab layout or as a default bold centred TextView, titled with the page
 * title. Clicking a tab moves the pager to that index. A PageChangeListener installed on the pager
 * moves the strip's selection and scroll position and forwards each event to a listener set on
 * this class. setViewPager must be called again after the adapter's page count changes, because
 * the tabs are built only there.
 */
package ru.weltelor.android.utils.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Обертка над {@link SlidingTabLayout}, в которой используется {@link ViewPager}.
 */
public class PagerSlidingTabLayout extends SlidingTabLayout {

    private ViewPager viewPager;

    /**
     * Receives the pager's events after the strip has been updated; set it here, because
     * setViewPager replaces the pager's own listener.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * A value of 0 keeps the theme's title color.
     */
    private int titleColor = 0;

    /**
     * Прокрутить к вкладке текущей страницы.
     */
    @Override
    protected final void scrollToCurrentTab() {
        // Nothing happens until a pager has been set.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    public PagerSlidingTabLayout(Context context) {
        this(context, null);
    }

    public PagerSlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Задать слушатель изменения страниц.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Задать цвет заголовка.
     */
    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    /**
     * Задать {@link ViewPager} для {@link PagerSlidingTabLayout}.
     */
    public void setViewPager(ViewPager view) {
        // Old tabs are removed first, so calling this again rebuilds the strip instead of adding
        // tabs.
        tabStrip.removeAllViews();

        viewPager = view;
        if (viewPager != null) {
            // Replaces any listener already on the pager; outside code should use
            // setOnPageChangeListener on this class.
            viewPager.setOnPageChangeListener(new PageChangeListener());
            final PagerAdapter adapter = viewPager.getAdapter();
            final OnClickListener tabClickListener = new TabClickListener();

            // The pager must already have an adapter; tab i stands for page i.
            for (int i = 0; i < adapter.getCount(); i++) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View tabView = null;
                TextView tabTitleView = null;

                // A custom layout is used when one is configured; its title view is looked up by
                // tabViewTextViewId.
                if (tabViewLayoutId != 0) {
                    tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
                    tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
                }

                if (tabView == null) {
                    final Context context = getContext();
                    tabView = new TextView(context);
                    ((TextView) tabView).setGravity(Gravity.CENTER);
                    ((TextView) tabView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    ((TextView) tabView).setTypeface(Typeface.DEFAULT_BOLD);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        TypedValue outValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        ((TextView) tabView).setBackgroundResource(outValue.resourceId);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        ((TextView) tabView).setAllCaps(true);
                    }

                    // 16dp of padding on every side; at density 2.0 this is 32 pixels.
                    int padding = (int) (16 * getResources().getDisplayMetrics().density);
                    ((TextView) tabView).setPadding(padding, padding, padding, padding);
                }

                // For a default tab, or a custom root that is itself a TextView, the tab view is
                // also its title view.
                if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                    tabTitleView = (TextView) tabView;
                }

                CharSequence title = adapter.getPageTitle(i);
                tabTitleView.setText(title);

                if (titleColor != 0) {
                    tabTitleView.setTextColor(titleColor);
                }

                tabView.setOnClickListener(tabClickListener);
                tabStrip.addView(tabView);
            }
        }
    }

    /**
     * Прослушка нажатий {@link PagerSlidingTabLayout}.
     *
     */
    private final class TabClickListener implements OnClickListener {

        @Override
        public final void onClick(View v) {
            // The tab's index in the strip, found by identity, is the page to open.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        }

    }

    /**
     * Прослушка изменений на стороне {@link ViewPager}.
     *
     */
    private final class PageChangeListener implements ViewPager.OnPageChangeListener {

        private int scrollState;

        @Override
        public final void onPageScrollStateChanged(int state) {
            // Stored so onPageSelected can tell whether a drag or settle is in progress.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            // Positions outside the built tabs are ignored, for example when the adapter has more
            // pages than tabs were created for.
            if (tabCount == 0 || position < 0 || position >= tabCount) {// Проверка

                return;
            }

            tabStrip.setSelection(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // The scroll follows the drag in proportion to the tab width; position 1 at offset 0.5
            // with a 200px tab gives an extra 100px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position,
                        positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public final void onPageSelected(int position) {
            // Only when idle; during a drag or settle, onPageScrolled already moves the strip, and
            // doing it here too would jump ahead.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelection(position, 0.f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

}
