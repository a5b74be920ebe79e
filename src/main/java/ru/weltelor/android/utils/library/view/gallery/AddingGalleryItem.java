/*
 * An add button with a fixed title, a click listener and a limit. GalleryAdapter shows the plain
 * title once the number of type-1 items reaches the limit. Below the limit it shows the title with
 * an appended asterisk.
 */
package ru.weltelor.android.utils.library.view.gallery;

/**
 * Кнопка добавления
 */
public final class AddingGalleryItem extends AbstractGalleryItem {

    private LinearGalleryAddingItemView.OnAddClickListener addClickListener;
    private String title;

    /**
     * Public and 0 by default. Unless it is set, the count of type-1 items is always at least the
     * limit, so the unmarked title is shown.
     */
    public int limit = 0;

    /**
     * Base constructor
     */
    public AddingGalleryItem(String title, LinearGalleryAddingItemView.OnAddClickListener addClickListener) {
        this.title = title;
        this.addClickListener = addClickListener;
    }

    @Override
    public final LinearGalleryAddingItemView.OnAddClickListener getAddClickListener() {
        return addClickListener;
    }

    @Override
    public final int getLimit() {
        return limit;
    }

    @Override
    public final String getMarkedText() {
        // Example: the title "Photo" gives "Photo *". A null title gives "null *" through string
        // concatenation.
        return title + " *";
    }

    @Override
    public final String getButtonText() {
        return title;
    }
}
