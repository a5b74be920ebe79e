/*
 * SearchView that keeps its query text across expand and collapse. It saves the query before the
 * superclass acts and restores it afterwards. The query listener is detached during the restore,
 * so callers get no text change events from it.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

public class NonErasableSearchView extends SearchView {

    private OnQueryTextListener queryListener;
    private CharSequence savedQuery = "";

    public NonErasableSearchView(Context context) {
        super(context);
    }

    public NonErasableSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onActionViewCollapsed() {
        // The listener is removed before saving and restoring, so the restore via setQuery does
        // not reach the caller. It is reattached at the end.
        super.setOnQueryTextListener(null);
        savedQuery = getQuery();
        super.onActionViewCollapsed();
        setQuery(savedQuery, false);
        super.setOnQueryTextListener(queryListener);
    }

    @Override
    public void onActionViewExpanded() {
        super.setOnQueryTextListener(null);
        savedQuery = getQuery();
        super.onActionViewExpanded();
        setQuery(savedQuery, false);
        super.setOnQueryTextListener(queryListener);
    }

    @Override
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener);
        queryListener = listener;
    }
}
