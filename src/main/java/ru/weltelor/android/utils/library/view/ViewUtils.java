/*
 * Static helpers that call the newer View and TextView methods when the running API level has
 * them, and the deprecated equivalents otherwise, so callers need no version checks.
 */
package ru.weltelor.android.utils.library.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

public final class ViewUtils {
    /**
     * setBackground from API 16, setBackgroundDrawable before.
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // JELLY_BEAN is API 16. View.setBackground does not exist below it, so calling it there
        // would fail at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * setTextAppearance(int) from API 23, the context form before.
     */
    @SuppressWarnings("deprecation")
    public static void setTextAppearance(TextView view, Context context, int styleRes) {
        // M is API 23. The context argument is used only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextAppearance(styleRes);
        } else {
            view.setTextAppearance(context, styleRes);
        }
    }
}
