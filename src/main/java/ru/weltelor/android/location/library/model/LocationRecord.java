/*
 * Gathers string and numeric settings for one entry, identified by a key given at construction.
 * Strings start empty, longs at zero and booleans false until a setter runs. Setters store values
 * as given, with no range or null checks, so nothing here enforces an order between timeStart and
 * timeEnd or the sign of any long.
 */
package ru.weltelor.android.location.library.model;

public final class LocationRecord {
    protected String title = "";
    protected String body = "";
    protected String note = "";
    protected String label = "";
    protected String hint = "";
    protected String caption = "";
    protected String footer = "";
    protected String link = "";
    protected String icon = "";
    /**
     * The constructor overwrites this empty default; with no setter for the key, the constructor
     * is the only shown method that assigns it.
     */
    protected String key = "";
    protected String tag = "";
    /**
     * Enabled and active are separate flags, each with its own setter, and setting one never
     * touches the other.
     */
    protected boolean enabled;
    /**
     * Each long below is stored exactly as passed; no setter converts it, clamps it or compares it
     * with another field.
     */
    protected long timeStart;
    protected long timeEnd;
    protected long updateTime;
    protected long durationMs;
    protected long intervalMs;
    protected long maxAgeMs;
    protected long delayMs;
    protected long minDistance;
    protected long radius;
    protected long expiry;
    protected long lastSeen;
    protected boolean active;
    protected long count;

    public void setLabel(String newLabel) {
        this.label = newLabel;
    }

    /**
     * Returns the empty string if setLabel was never called.
     */
    public String getLabel() {
        return this.label;
    }

    public void setTitle(String newTitle) {
        this.title = newTitle;
    }

    public String getTitle() {
        return this.title;
    }

    public void setHint(String newHint) {
        this.hint = newHint;
    }

    public void setNote(String newNote) {
        this.note = newNote;
    }

    public void setBody(String newBody) {
        this.body = newBody;
    }

    public void setCaption(String newCaption) {
        this.caption = newCaption;
    }

    public void setFooter(String newFooter) {
        this.footer = newFooter;
    }

    public String getFooter() {
        return this.footer;
    }

    public void setActive(boolean newActive) {
        this.active = newActive;
    }

    public void setEnabled(boolean newEnabled) {
        this.enabled = newEnabled;
    }

    /**
     * Takes the key that getKey later returns; passing null makes getKey return null, since
     * nothing substitutes the empty default.
     */
    public LocationRecord(String newKey) {
        this.key = newKey;
    }

    public String getKey() {
        return this.key;
    }

    public void setTag(String newTag) {
        this.tag = newTag;
    }

    public String getTag() {
        return this.tag;
    }

    public void setLink(String newLink) {
        this.link = newLink;
    }

    public void setIcon(String newIcon) {
        this.icon = newIcon;
    }

    public void setDurationMs(long newDurationMs) {
        this.durationMs = newDurationMs;
    }

    public void setIntervalMs(long newIntervalMs) {
        this.intervalMs = newIntervalMs;
    }

    public void setUpdateTime(long newUpdateTime) {
        this.updateTime = newUpdateTime;
    }

    public void setTimeStart(long newTimeStart) {
        this.timeStart = newTimeStart;
    }

    public void setTimeEnd(long newTimeEnd) {
        this.timeEnd = newTimeEnd;
    }

    public void setMaxAgeMs(long newMaxAgeMs) {
        this.maxAgeMs = newMaxAgeMs;
    }

    public void setDelayMs(long newDelayMs) {
        this.delayMs = newDelayMs;
    }

    public void setMinDistance(long newMinDistance) {
        this.minDistance = newMinDistance;
    }

    public void setRadius(long newRadius) {
        this.radius = newRadius;
    }

    public void setExpiry(long newExpiry) {
        this.expiry = newExpiry;
    }

    public void setLastSeen(long newLastSeen) {
        this.lastSeen = newLastSeen;
    }

    public void setCount(long newCount) {
        this.count = newCount;
    }
}
