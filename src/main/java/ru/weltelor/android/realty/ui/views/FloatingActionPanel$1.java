package ru.weltelor.android.realty.ui.views;

import android.support.design.widget.FloatingActionButton;

/**
 * Runnable that hides the stored button whenever it is run.
 */
public final class FloatingActionPanel$1 implements Runnable {

    final FloatingActionPanel panel;
    final FloatingActionButton fab;

    public FloatingActionPanel$1(FloatingActionPanel fap, FloatingActionButton final_fab) {
        panel = fap;
        fab = final_fab;
    }

    @Override
    public final void run() {
        fab.hide();
    }
}
