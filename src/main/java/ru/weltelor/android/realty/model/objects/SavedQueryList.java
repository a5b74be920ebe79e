/*
 * Wraps a list of SavedQuery objects, keeping the given list itself.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.List;

public class SavedQueryList
{
    public List<SavedQuery> queries;

    public SavedQueryList(List<SavedQuery> queries)
    {
        this.queries = queries;
    }
}
