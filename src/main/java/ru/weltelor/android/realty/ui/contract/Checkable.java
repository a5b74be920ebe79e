/*
 * A single readiness query that the implementer answers through isReady.
 */
package ru.weltelor.android.realty.ui.contract;

public interface Checkable {

	boolean isReady();
}
