/*
 * Callbacks for a rubric being opened or closed, plus a refresh request.
 */
package ru.weltelor.android.realty.ui.contract;

import ru.weltelor.android.realty.api.params.RubricParams;

public interface RubricView {

	void onRubricOpened(RubricParams rubric);

	void onRubricClosed(RubricParams rubric);

	void refresh();
}
