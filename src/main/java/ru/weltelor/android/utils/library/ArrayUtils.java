/*
 * Checks whether an int array holds only zeros.
 */
package ru.weltelor.android.utils.library;

public final class ArrayUtils {
    /**
     * An empty array gives false, so {} is false, {0, 0} true and {0, 3} false.
     */
    public static boolean allZero(int[] x) {
        boolean r = false;
        if (x.length > 0) {
            r = true;
            for (int y : x) {
                if (y != 0) {
                    r = false;
                    break;
                }
            }
        }

        return r;
    }
}
