/*
 * Keeps a title, a URL, a summary and a priority; the strings default to empty and the priority to
 * zero, and setters store any value without validation.
 */
package ru.weltelor.android.location.library.model;

public final class ProviderInfo {
    protected String title = "";
    protected String url = "";
    protected String summary = "";
    protected long priority;

    /**
     * No ordering rule is applied here, so negative values are kept as given.
     */
    public void setPriority(long newPriority) {
        this.priority = newPriority;
    }

    public void setSummary(String newSummary) {
        this.summary = newSummary;
    }

    public void setTitle(String newTitle) {
        this.title = newTitle;
    }

    public String getTitle() {
        return this.title;
    }

    public void setUrl(String newUrl) {
        this.url = newUrl;
    }

    public String getUrl() {
        return this.url;
    }
}
