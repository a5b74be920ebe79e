/*
 * Marker for owners of a single chosen key; declares no methods.
 */
package ru.weltelor.android.realty.ui.fields;

public interface SingleSelection<T, K> extends SelectionOwner<T, K> {
}
