/*
 * Gates an action on location permission. isReady returns true only when both location permissions
 * are granted; otherwise it requests them with code 6 and returns false, so the caller retries
 * after the result.
 */
package ru.weltelor.android.realty.helpers;

import android.app.Activity;

import ru.weltelor.android.realty.ui.contract.Checkable;

public final class LocationPermissionChecker implements Checkable {

    private Activity activity;

    public LocationPermissionChecker(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean isReady() {
        boolean isReady = true;
        if (!MyLocationProvider.hasLocationPermission(activity)) {
            MyLocationProvider.requestLocationPermission(activity, 6);
            isReady = false;
        }
        return isReady;
    }
}
