/*
 * An empty final class with no fields or methods.
 */
package ru.weltelor.android.realty.app.misc;

public final class MiscHolder {

}
