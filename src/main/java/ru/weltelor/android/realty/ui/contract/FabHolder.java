/*
 * Gives callers a floating action button, its FabVisibilityListener binder and a
 * FloatingActionPanel.
 */
package ru.weltelor.android.realty.ui.contract;

import android.support.design.widget.FloatingActionButton;

import ru.weltelor.android.realty.ui.views.FloatingActionPanel;
import ru.weltelor.android.realty.helpers.FabVisibilityListener;

public interface FabHolder {

	FloatingActionButton getFab();

	FabVisibilityListener getBinder();

	FloatingActionPanel getFabPanel();
}
