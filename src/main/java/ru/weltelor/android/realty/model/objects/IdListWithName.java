/*
 * Pairs a list of ids with a name; the constructor stores the given list itself without copying
 * it.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.List;

public class IdListWithName
{
    public String name = "";
    public List<Long> ids;

    public IdListWithName(List<Long> ids, String name)
    {
        this.ids = ids;
        this.name = name;
    }
}
