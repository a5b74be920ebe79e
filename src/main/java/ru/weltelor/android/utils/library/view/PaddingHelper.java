/*
 * Saves a view's four padding values into a Rect and writes them back. Call getPadding before the
 * padding-resetting call and setPadding with its result after it.
 */
package ru.weltelor.android.utils.library.view;

import android.graphics.Rect;
import android.view.View;

/**
 * Keeps a view's padding across calls that reset it, such as setBackgroundResource.
 */
public final class PaddingHelper {
    public static Rect getPadding(View view) {
        return new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPadding(View view, Rect padding) {
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }
}
