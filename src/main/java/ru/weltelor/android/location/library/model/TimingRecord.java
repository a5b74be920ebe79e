/*
 * Holds a code, a unit, a start, an end, a duration and a count; each is set on its own, so
 * duration is not derived from start and end, and nothing checks that they agree.
 */
package ru.weltelor.android.location.library.model;

public final class TimingRecord {
    protected String code = "";
    protected String unit = "";
    protected long start;
    protected long end;
    protected long duration;
    protected long count;

    public void setCode(String newCode) {
        this.code = newCode;
    }

    public void setStart(long newStart) {
        this.start = newStart;
    }

    public void setEnd(long newEnd) {
        this.end = newEnd;
    }

    public void setUnit(String newUnit) {
        this.unit = newUnit;
    }

    /**
     * Later changes to start or end leave this value unchanged.
     */
    public void setDuration(long newDuration) {
        this.duration = newDuration;
    }

    public void setCount(long newCount) {
        this.count = newCount;
    }
}
