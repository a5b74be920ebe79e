/*
 * Converts Android locations into osmdroid map points.
 */
package ru.weltelor.android.realty.util;

import android.location.Location;

import org.osmdroid.util.GeoPoint;

/**
 * Conversions between Android locations and map points.
 */
public final class LocationUtils {

	private LocationUtils() {
	}

	/**
	 * @return the point of the location, or null when there is no location
	 */
	public static GeoPoint toGeoPoint(Location location) {
		if (location == null) {
			return null;
		}
		// Only latitude and longitude are passed on.
		return new GeoPoint(location.getLatitude(), location.getLongitude());
	}
}
