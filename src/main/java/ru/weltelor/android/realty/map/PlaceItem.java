/*
 * Overlay item holding a title, a description as its snippet, and a geo point, for BubbleOverlay.
 */
package ru.weltelor.android.realty.map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A place on the map with a title and a description, shown in a {@link Bubble} when tapped.
 */
public class PlaceItem extends OverlayItem {

	public PlaceItem(String title, String description, GeoPoint point) {
		super(title, description, point);
	}
}
