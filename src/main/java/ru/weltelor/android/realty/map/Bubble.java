/*
 * Keeps one inflated popup view and attaches it to the map as a child anchored at a geo point, so
 * the map lays it out and keeps it over the point as it pans and zooms. open always detaches any
 * earlier placement first, and close does nothing when the bubble is not shown.
 */
package ru.weltelor.android.realty.map;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

import ru.weltelor.android.realty.r74.R;

/**
 * A popup view above a map item: shows the item's title (view R.id.title) and description
 * (view R.id.description, hidden when empty) and moves with the map.
 */
public class Bubble {

	private final MapView mapView;
	private final View view;
	private boolean opened;

	public Bubble(int layoutRes, MapView mapView) {
		this.mapView = mapView;
		// Inflated once, with the map as parent for layout params but not attached; open adds it.
		this.view = LayoutInflater.from(mapView.getContext()).inflate(layoutRes, mapView, false);
	}

	/**
	 * Places the bubble above the item; offsetY (pixels, usually minus the marker height) lifts it
	 * over the marker.
	 */
	public void open(OverlayItem item, int offsetY) {
		// A view can have only one parent, so the bubble is removed before it is added again for a
		// new item.
		close();
		TextView title = (TextView) view.findViewById(R.id.title);
		if (title != null) {
			title.setText(item.getTitle());
		}
		TextView description = (TextView) view.findViewById(R.id.description);
		if (description != null) {
			description.setText(item.getSnippet());
			description.setVisibility(TextUtils.isEmpty(item.getSnippet()) ? View.GONE : View.VISIBLE);
		}
		// BOTTOM_CENTER puts the bubble's bottom middle on the point, with no horizontal offset
		// and offsetY applied vertically.
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER,
				0, offsetY);
		mapView.addView(view, params);
		opened = true;
	}

	public void close() {
		if (opened) {
			mapView.removeView(view);
			opened = false;
		}
	}
}
