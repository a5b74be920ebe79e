/*
 * Picks the better of the last known network and GPS fixes, and relays live fixes from either
 * provider to Observable observers. Two ProviderListener instances, one per provider, share the
 * LocationManager and the updating flags. A network fix stops only network updates, while a GPS
 * fix stops both, and either then notifies observers with the Location. stopUpdates removes both
 * listeners.
 */
package ru.weltelor.android.realty.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Observable;

public final class LocationProvider extends Observable {

    public LocationManager locationManager;

    public LocationListener networkListener;
    public LocationListener gpsListener;

    public boolean networkUpdating = false;
    public boolean gpsUpdating = false;

    /**
     * Set by getBestLocation to tell whether the GPS fix was chosen; it is true until the first
     * call.
     */
    public boolean gpsSelected = true;

    public LocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        networkListener = new ProviderListener(LocationManager.NETWORK_PROVIDER);
        gpsListener = new ProviderListener(LocationManager.GPS_PROVIDER);
    }

    private void stopNetworkUpdates() {
        locationManager.removeUpdates(networkListener);
        networkUpdating = false;
    }

    private void stopGpsUpdates() {
        locationManager.removeUpdates(gpsListener);
        gpsUpdating = false;
    }

    public final Location getNetworkLocation() {

        Location location = null;

        // Returns null when the network provider is absent or disabled, so callers need not check
        // first.
        if (isProviderAvailable(LocationManager.NETWORK_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return location;
    }

    public final boolean isProviderAvailable(String provider) {
        // A provider must both be listed by the LocationManager and be enabled.
        return locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider);
    }

    /**
     * Unlike getNetworkLocation, this does no availability check; getBestLocation checks before
     * calling it.
     */
    public final Location getGpsLocation() {
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts from the network fix and switches to GPS when GPS alone exists. When both exist, a
     * network fix more than five minutes newer is kept and one more than five minutes older loses.
     * Within that window the network fix is kept only if it is more accurate, or equally accurate
     * and strictly newer. Returns null when neither fix exists.
     */
    public final Location getBestLocation() {
        final Location networkLocation = isProviderAvailable(LocationManager.NETWORK_PROVIDER) ? getNetworkLocation() : null;
        final Location gpsLocation = isProviderAvailable(LocationManager.GPS_PROVIDER) ? getGpsLocation() : null;

        Location result = networkLocation;
        // Reset before choosing so the flag matches the returned fix; it stays false when both
        // fixes are null.
        gpsSelected = false;

        if (networkLocation != null || gpsLocation != null) {

            // In milliseconds to match Location.getTime: 300000.
            final int FIVE_MINUTES = 1000 * 60 * 5;

            if (networkLocation == null) {
                result = gpsLocation;
                gpsSelected = true;
            } else if (gpsLocation != null) {
                // Positive when the network fix is newer. For example, network at 1,000,000 ms and
                // GPS at 600,000 ms gives 400,000, above five minutes, so the network fix is kept.
                long timeDelta = networkLocation.getTime() - gpsLocation.getTime();

                boolean isSignificantlyNewer = timeDelta > FIVE_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -FIVE_MINUTES;
                boolean isNewer = timeDelta > 0;

                if (!isSignificantlyNewer) {
                    if (isSignificantlyOlder) {
                        result = gpsLocation;
                        gpsSelected = true;
                    } else {
                        // Accuracy is a radius in metres, so smaller is better. The difference is
                        // truncated to int, so 12.5 against 12.1 gives 0, counts as equal, and
                        // leaves recency to decide.
                        int accuracyDelta = (int) (networkLocation.getAccuracy() - gpsLocation.getAccuracy());
                        boolean isLessAccurate = accuracyDelta > 0;
                        boolean isMoreAccurate = accuracyDelta < 0;

                        if (!isMoreAccurate) {
                            if (!isNewer || isLessAccurate) {
                                result = gpsLocation;
                                gpsSelected = true;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * A SecurityException from either removal is swallowed. If it comes from the network step, GPS
     * updates are not removed and gpsUpdating is not reset.
     */
    public final void stopUpdates() {
        try {
            stopNetworkUpdates();
            stopGpsUpdates();
        } catch(SecurityException ignored) {}
    }

    @Override
    protected final void setChanged() {
        super.setChanged();
    }

    /**
     * Tags each callback with the provider it was created for, since onLocationChanged does not
     * receive the provider name.
     */
    private final class ProviderListener implements LocationListener {

        private String provider;

        private ProviderListener(String provider) {
            this.provider = provider;
        }

        @Override
        public final void onLocationChanged(Location location) {

            String.format("Location update from provider %s received: %f %f",
                    provider, location.getLatitude(), location.getLongitude());

            // A network fix stops only network updates and leaves GPS running; a GPS fix stops
            // both. Any other provider name returns without notifying.
            switch (provider) {
                case LocationManager.NETWORK_PROVIDER:
                    stopNetworkUpdates();
                    break;
                case LocationManager.GPS_PROVIDER:
                    stopNetworkUpdates();
                    stopGpsUpdates();
                    break;
                default:
                    return;
            }

            // notifyObservers does nothing unless setChanged runs first; observers receive the
            // Location as the argument.
            setChanged();
            notifyObservers(location);
        }

        /**
         * Status and enable or disable events are ignored; only fixes are relayed.
         */
        @Override
        public final void onStatusChanged(String s, int i, Bundle bundle) {}

        @Override
        public final void onProviderEnabled(String s) {}

        @Override
        public final void onProviderDisabled(String s) {}
    }
}
