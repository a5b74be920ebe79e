/*
 * An icon overlay over PlaceItems whose gesture listener returns false for taps and long presses;
 * bubbles open only when showBubble is called, shifted to sit above the item's own marker.
 */
package ru.weltelor.android.realty.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Map items that open a {@link Bubble} with their title.
 */
public class BubbleOverlay extends ItemizedIconOverlay<OverlayItem> {

	private final Bubble bubble;

	public BubbleOverlay(Context context, ArrayList<PlaceItem> items, Bubble bubble) {
		// The items are copied into a new list typed as OverlayItem, since a PlaceItem list cannot
		// be passed as the overlay's item list.
		super(context, new ArrayList<OverlayItem>(items), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				return false;
			}

			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}
		});
		this.bubble = bubble;
	}

	/**
	 * Opens the bubble above the item at index; with panToItem the map also moves to it.
	 */
	public void showBubble(int index, MapView mapView, boolean panToItem) {
		OverlayItem item = getItem(index);
		// getMarker(0) gives the item's own marker, or null when it has none; then the offset is 0
		// and the bubble sits on the point. Example: a 48-pixel marker gives offset -48.
		Drawable marker = item.getMarker(0);
		int markerHeight = marker != null ? marker.getIntrinsicHeight() : 0;
		bubble.open(item, -markerHeight);
		if (panToItem) {
			mapView.getController().animateTo(item.getPoint());
		}
	}

	public void hideBubble() {
		bubble.close();
	}
}
