/*
 * Tightens a search view's layout by removing the left padding of its text field and the left
 * margin of its edit frame. Either view is skipped when the search view lacks it.
 */
package ru.weltelor.android.realty.helpers;

import android.support.design.R;
import android.view.View;
import android.view.ViewGroup;

public final class SearchViewStyler {

    public static void styleSearchView(View searchView) {
        // уменьшаем внутренние отступы текста в поисковой строке
        View src_text = searchView.findViewById(R.id.search_src_text);
        if (src_text != null)
            src_text.setPadding(0, src_text.getPaddingTop(), src_text.getPaddingRight(), src_text.getPaddingBottom());
        View edit_frame = searchView.findViewById(R.id.search_edit_frame);
        if (edit_frame != null) {
            // поле ввода вплотную к иконке поиска
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) edit_frame.getLayoutParams();
            // This changes the existing layout params object, so the new margin applies on the
            // view's next layout pass.
            layoutParams.leftMargin = 0;
        }
    }
}
