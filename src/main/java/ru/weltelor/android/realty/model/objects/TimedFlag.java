/*
 * Plain pair of a boolean flag and a timestamp, with no behaviour.
 */
package ru.weltelor.android.realty.model.objects;

public class TimedFlag
{
    public boolean active;
    public long timestamp;
}
