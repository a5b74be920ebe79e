/*
 * Narrows a long ID to int, clamping out-of-range values: 3000000000L becomes Integer.MAX_VALUE.
 */
package ru.weltelor.android.utils.library;

public final class IdUtils {
    public static int clampToInt(long id) {
        return id > Integer.MAX_VALUE ? Integer.MAX_VALUE : (id < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) id);
    }
}
