/*
 * Reports an error code with its stack text, either in general or inside a given EmptyView panel.
 */
package ru.weltelor.android.realty.ui.contract;

import ru.weltelor.android.utils.library.view.EmptyView;

public interface ErrorView {

	void showError(long error, String stack);
	void showErrorIn(long error, EmptyView panel, String stack);
}
