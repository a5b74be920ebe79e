/*
 * Plain holder for one dictionary entry's values, with no behaviour.
 */
package ru.weltelor.android.realty.model.objects;

public final class DictionaryEntry
{
    public String value;
    public String name;
    public long sortOrder;
    public String code;
    public long updatedAt;
}
