/*
 * Same range conversion and exact two-key validity as MinMaxConverter, unchanged.
 */
package ru.weltelor.android.realty.ui.fields.binding;

public final class SimpleMinMaxConverter extends MinMaxConverter {
}
