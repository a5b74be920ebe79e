/*
 * Fixes the support library's divider decoration to vertical orientation, so callers need only a
 * Context to get row dividers.
 */
package ru.weltelor.android.utils.library.view;

import android.content.Context;

/**
 * Horizontal dividers between the rows of a vertical RecyclerView list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
