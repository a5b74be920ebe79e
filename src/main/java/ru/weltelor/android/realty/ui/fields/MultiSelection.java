/*
 * Marker for owners of a multi-key selection; declares no methods.
 */
package ru.weltelor.android.realty.ui.fields;

public interface MultiSelection<T, K> extends SelectionOwner<T, K> {
}
