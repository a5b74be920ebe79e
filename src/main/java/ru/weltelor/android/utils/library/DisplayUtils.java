/*
 * Reads the default display's size in pixels through whichever API the running SDK level offers,
 * and tests a configuration for landscape orientation.
 */
package ru.weltelor.android.utils.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtils {
    /**
     * Lint's new-API warning is suppressed because each newer call sits behind an SDK_INT check.
     */
    @SuppressLint("NewApi")
    public static Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        if (Build.VERSION.SDK_INT < 13) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        } else if (Build.VERSION.SDK_INT >= 13 && Build.VERSION.SDK_INT < 17) {
            display.getSize(size);
        } else {
            // From SDK 17 getRealSize gives the full physical size, including areas the system
            // bars take, which getSize leaves out.
            display.getRealSize(size);
        }

        return size;
    }

    public static boolean isLandscape(Configuration config) {
        // A null configuration counts as not landscape.
        return config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
