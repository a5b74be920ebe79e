/*
 * Binds two views as zoom buttons: each click zooms the map in or out by one step through its
 * controller.
 */
package ru.weltelor.android.realty.map;

import android.view.View;

import org.osmdroid.views.MapView;

/**
 * Wires the screen's own zoom buttons to a map.
 */
public final class ZoomButtonsHelper {

	private final MapView mapView;

	public ZoomButtonsHelper(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Setting a click listener replaces any listener the views already had, so bind can be called
	 * again with other views.
	 */
	public void bind(View zoomIn, View zoomOut) {
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.getController().zoomIn();
			}
		});
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.getController().zoomOut();
			}
		});
	}
}
