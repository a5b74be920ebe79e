/*
 * Marker extending ValueBinderOwner for keyed selection fields; declares no methods.
 */
package ru.weltelor.android.realty.ui.fields;

public interface SelectionOwner<T, K> extends ValueBinderOwner<T> {
}
