/*
 * An image gallery item that sets its bitmap and, when selected, shows an overlay with a fixed
 * background color and a drawable. While selected, the whole cell becomes clickable and calls
 * onSelected. Subclasses supply the bitmap, the overlay drawable and the selection action.
 */
package ru.weltelor.android.utils.library.view.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public abstract class GalleryOverlayItem implements GalleryItem {

    /**
     * Read only in bindView, so changing it has no visible effect until the cell is bound again.
     */
    public boolean selected = false;

    @Override
    public void bindView(ImageView imageView, View placeholder) {
        imageView.setImageBitmap(getBitmap());
        // The placeholder must be a LinearGalleryItemView; otherwise the cast throws
        // ClassCastException.
        final ImageView overlay = ((LinearGalleryItemView) placeholder).getOverlayView();
        if (selected) {
            overlay.setBackgroundColor(0x88000000);
            overlay.setImageDrawable(getOverlayDrawable());
            overlay.setVisibility(View.VISIBLE);
            // A new listener is created on each bind. In the unselected branch the listener is
            // cleared, so clicks on an unselected cell do nothing here.
            placeholder.setOnClickListener(new OverlayClickListener());
        } else {
            overlay.setVisibility(View.INVISIBLE);
            placeholder.setOnClickListener(null);
        }
    }

    /**
     * @return image
     */
    protected abstract Bitmap getBitmap();

    /**
     * @return drawable for the overlay
     */
    protected abstract Drawable getOverlayDrawable();

    /**
     * Click on this item
     */
    protected abstract void onSelected();

    /**
     * Declared as an inner class so it can call the enclosing item's onSelected.
     */
    private final class OverlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            onSelected();
        }
    }

}
