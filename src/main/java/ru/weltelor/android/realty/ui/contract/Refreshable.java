/*
 * A single call that asks the implementer to refresh at once.
 */
package ru.weltelor.android.realty.ui.contract;

public interface Refreshable {

	void refreshNow();
}
