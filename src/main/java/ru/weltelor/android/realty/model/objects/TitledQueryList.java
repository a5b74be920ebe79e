/*
 * Wraps a list of TitledQuery objects, keeping the given list itself.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.List;

public class TitledQueryList
{
    public List<TitledQuery> queries;

    public TitledQueryList(List<TitledQuery> queries)
    {
        this.queries = queries;
    }
}
