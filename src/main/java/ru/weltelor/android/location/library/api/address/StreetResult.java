/*
 * Holds a street list result: a total count and an insertion-ordered map of string pairs, both
 * filled by ResponseStreetList through the setters.
 */
package ru.weltelor.android.location.library.api.address;

import java.util.LinkedHashMap;

public final class StreetResult {
    /**
     * Общее количество элементов в выборке
     */
    protected int count;

    /**
     * Пары строк списка улиц
     */
    protected LinkedHashMap<String, String> streets = new LinkedHashMap<String, String>();



    public final void setCount(int count) {
        this.count = count;
    }


    /**
     * Stores the given map itself, replacing the empty default; passing null leaves streets null.
     */
    public final void setStreets(LinkedHashMap<String, String> streets) {
        this.streets = streets;
    }
}
