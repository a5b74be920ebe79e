/*
 * Tests a string for being null or of zero length.
 */
package ru.weltelor.android.utils.library;

public final class StringUtils {
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
