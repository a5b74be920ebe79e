/*
 * Base for non-image gallery entries such as the add button: the type is fixed at -1, there is no
 * key, and nothing is bound to an image. Subclasses supply the click listener, the limit and the
 * two button labels. Changing visibility notifies the registered Listener; GalleryAdapter
 * implements Listener to refresh itself.
 */
package ru.weltelor.android.utils.library.view.gallery;

import android.view.View;
import android.widget.ImageView;

public abstract class AbstractGalleryItem implements GalleryItem {

    /**
     * May be null; in that case setVisible only stores the flag and notifies no one.
     */
    Listener listener;

    public abstract LinearGalleryAddingItemView.OnAddClickListener getAddClickListener();
    public abstract int getLimit();
    public abstract String getMarkedText();
    public abstract String getButtonText();

    /**
     * GalleryAdapter reads this flag directly. Hidden items are skipped in getCount and getItemAt,
     * so hiding one shifts the positions of the adding items after it.
     */
    boolean visible = true;
    @Override
    public final String getKey() {
        return null;
    }

    @Override
    public final void bindView(ImageView image, View placeholder) {}

    public final void setVisible(boolean isVisible) {
        this.visible = isVisible;
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * GalleryAdapter maps -1 to view type 0, the adding-button cell.
     */
    @Override
    public final int getType() {
        return -1;
    }

    public interface Listener {
        void onChanged();
    }

}
