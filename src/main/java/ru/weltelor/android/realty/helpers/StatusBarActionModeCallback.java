/*
 * Base ActionMode.Callback that recolors the status bar while an action mode is shown. On API 21
 * and up, creation saves the window's current color and applies the subclass's color. Destruction
 * restores the saved color 400 ms later. Subclasses supply the window and the color.
 */
package ru.weltelor.android.realty.helpers;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.Window;

public abstract class StatusBarActionModeCallback implements ActionMode.Callback {

    private int savedStatusBarColor;

    protected abstract Window getWindow2();

    protected abstract int getStatusBarColor2();

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            savedStatusBarColor = getWindow2().getStatusBarColor();
            getWindow2().setStatusBarColor(getStatusBarColor2());
        }
        // Under the ActionMode.Callback contract, false here means the mode is not created; a
        // subclass overriding this returns its own result.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window is fetched now and captured, so the delayed restore does not call
            // getWindow2 later.
            final Window window = getWindow2();
            new Handler().postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    window.setStatusBarColor(savedStatusBarColor);
                }
            }, 400);
        }
    }
}
