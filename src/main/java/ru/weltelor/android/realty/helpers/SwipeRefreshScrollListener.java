/*
 * Enables a SwipeRefreshLayout only while a ListView or RecyclerView is scrolled fully to the top.
 * The first visible item must be position 0 and its top edge must not be above the list. An empty
 * list leaves refresh disabled.
 */
package ru.weltelor.android.realty.helpers;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;

public final class SwipeRefreshScrollListener extends RecyclerView.OnScrollListener implements AbsListView.OnScrollListener {

    private SwipeRefreshLayout refreshLayout;

    public SwipeRefreshScrollListener(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    @Override
    public final void onScroll(AbsListView absListView, int i, int i1, int i2) {
        boolean enable;
        View topChild = absListView.getChildAt(0);
        // The second parameter is the first visible position under AbsListView.OnScrollListener;
        // checking top also rules out a partly scrolled first row.
        if (i == 0 && topChild != null) {
            int top = topChild.getTop();
            enable = top >= 0;
        } else {
            enable = false;
        }
        refreshLayout.setEnabled(enable);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        boolean enable = false;
        View topChild = recyclerView.getChildAt(0);
        if (topChild != null) {
            int top = topChild.getTop();
            // The position comes from the layout manager because child 0 is only the first
            // attached view, not necessarily item 0.
            int firstVisibleItem = recyclerView.getLayoutManager().getPosition(topChild);
            enable = top >= 0 && firstVisibleItem == 0;
        }
        refreshLayout.setEnabled(enable);
    }
}
