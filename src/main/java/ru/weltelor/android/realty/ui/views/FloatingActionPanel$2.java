package ru.weltelor.android.realty.ui.views;

import android.support.design.widget.FloatingActionButton;

/**
 * Runnable that shows the stored button whenever it is run.
 */
public final class FloatingActionPanel$2 implements Runnable {

    final FloatingActionPanel panel;
    final FloatingActionButton fab;

    public FloatingActionPanel$2(FloatingActionPanel fap, FloatingActionButton final_fab) {
        panel = fap;
        fab = final_fab;
    }

    @Override
    public final void run() {
        fab.show();
    }
}
