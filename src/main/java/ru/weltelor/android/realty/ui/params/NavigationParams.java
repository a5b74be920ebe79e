/*
 * Holds a mutable description of a navigation target: activity or fragment class, arguments,
 * minimum size, a gating condition, title, flags and result code.
 */
package ru.weltelor.android.realty.ui.params;

import android.app.Activity;
import android.os.Bundle;

import ru.weltelor.android.realty.ui.fragments.BaseFragment;

public final class NavigationParams {
    public Class<? extends Activity> activityClass;
    public Class<? extends BaseFragment> fragmentClass;
    /**
     * Fragment arguments
     */
    public Bundle arguments;
    public int minWidth;
    public int minHeight;
    public Condition condition;
    public String title;
    public int flags;
    public int resultCode;

    /**
     * Sets both minimums and returns this so calls can be chained.
     */
    public final NavigationParams withSize(int minWidth, int minHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        return this;
    }

    /**
     * Callback whose check() result gates the navigation.
     */
    public interface Condition {
        boolean check();
    }
}
