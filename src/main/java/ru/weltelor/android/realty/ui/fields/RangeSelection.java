/*
 * Marker extending SingleSelection for range selection owners; declares no methods.
 */
package ru.weltelor.android.realty.ui.fields;

public interface RangeSelection<T, K> extends SingleSelection<T, K> {
}
