/*
 * Bridges a shared LocationProvider to an osmdroid my-location consumer and an optional
 * TrackingCallback. startTracking registers this object as an Observer of the source and asks the
 * network and GPS providers for updates only when their last fix is at least five minutes old. It
 * also arms a 90 second timeout. Each fix then arrives through update, which notifies the callback
 * and consumer and cancels the timeout once a fresh GPS fix exists. stopTracking stops updates and
 * unregisters the observer, while stopLocationProvider only detaches the consumer.
 */
package ru.weltelor.android.realty.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.LocationProvider;
import ru.weltelor.android.realty.r74.R;

public final class MyLocationProvider implements Observer, IMyLocationProvider {

    private static final String[] locationPermissions = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Besides being observed, source is driven directly: startTracking sets its updating flags and
     * registers its listeners with its locationManager.
     */
    public LocationProvider source;
    public TrackingCallback listener;

    private Context context;
    private IMyLocationConsumer consumer;

    private Handler handler = new Handler();
    /**
     * Fires 90 seconds after startTracking unless a fresh GPS fix cancels it. It warns when no
     * location was found at all, or when only a coarse one was, then stops the source and reports
     * the search as stopped. The observer stays registered.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            if (source.getBestLocation() == null) {
                showToastThrottled(R.string.error_location);
            } else if (!source.gpsSelected) {
                // если найдено только грубое местоположение
                showToastThrottled(R.string.inaccurate_location);
            }
            source.stopUpdates();
            if (listener != null) {
                listener.onSearchStopped();
            }
        }
    };

    /**
     * Time of the last toast, in milliseconds; it starts at zero, so the first toast always shows.
     */
    private long lastToastTime;

    public MyLocationProvider(Context context, LocationProvider source) {
        this.context = context;
        this.source = source;
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, locationPermissions, requestCode);
    }

    public static void requestLocationPermissionFromFragment(Fragment fragment, int requestCode, boolean force) {
        // Asks only when forced or when the system wants no rationale for either permission. &&
        // binds before ||, so force alone is enough.
        if (force || !fragment.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                && !fragment.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            fragment.requestPermissions(locationPermissions, requestCode);
        }
    }

    public static boolean hasLocationPermission(Activity activity) {
        // Both permissions must be granted; coarse alone is not enough.
        return ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isRecentLocation(Location location) {
        // A null location counts as time zero and is therefore never recent. The cutoff is 300000
        // ms, five minutes.
        long locTime = location == null ? 0 : location.getTime();
        long currentTime = System.currentTimeMillis();
        return currentTime - locTime < 300000L;
    }

    public final void startTracking() {
        // The guard keeps a second call from registering listeners again while either provider is
        // still updating.
        if (!isUpdating()) {
            source.addObserver(this);
            // A provider is asked only if it is available and its own last fix is stale, so a
            // recent cached fix avoids a new request.
            boolean requestNetwork = source.isProviderAvailable(LocationManager.NETWORK_PROVIDER) && !isRecentLocation(source.getNetworkLocation());
            boolean requestGps = source.isProviderAvailable(LocationManager.GPS_PROVIDER) && !isRecentLocation(source.getGpsLocation());
            if (requestNetwork) {
                if (source.isProviderAvailable(LocationManager.NETWORK_PROVIDER)) {
                    // Setting the flag makes isUpdating true from now on; both the guard above and
                    // the result of startLocationProvider rely on it.
                    source.networkUpdating = true;
                    source.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, source.networkListener);
                }
            }
            if (requestGps) {
                if (source.isProviderAvailable(LocationManager.GPS_PROVIDER)) {
                    source.gpsUpdating = true;
                    source.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, source.gpsListener);
                }
            }
            // If neither provider needed a request, no timeout is armed and onSearchStarted is not
            // sent, although the observer is registered.
            if (requestNetwork || requestGps) {
                handler.postDelayed(timeoutRunnable, 90000);
                if (listener != null) {
                    listener.onSearchStarted();
                }
            }
        }
    }

    /**
     * Shows a long toast only if at least 6000 ms have passed since the last one, and reports
     * whether it did.
     */
    final boolean showToastThrottled(int resId) {
        long currentTime = System.currentTimeMillis();
        boolean isShown = false;
        if (currentTime - lastToastTime >= 6000) {
            lastToastTime = currentTime;
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
            isShown = true;
        }
        return isShown;
    }

    public final void stopTracking() {
        // Unlike stopUpdates, this also unregisters the observer, so later fixes from the source
        // no longer reach update.
        stopUpdates();
        source.deleteObserver(this);
    }

    public final void stopUpdates() {
        // Removing the pending timeout keeps it from firing after tracking was stopped by hand.
        handler.removeCallbacks(timeoutRunnable);
        source.stopUpdates();
    }

    public final boolean hasFreshGpsFix() {
        long currentTime = System.currentTimeMillis();
        Location location = source.getBestLocation();
        long locationTime = location == null ? 0 : location.getTime();
        boolean isFresh = currentTime - locationTime < 300000L;
        // Fresh means under five minutes old and, when GPS is available, also from the GPS
        // provider; with GPS unavailable, any recent fix counts. A null best location fails the
        // first test, so the second is not reached.
        isFresh = isFresh && (!source.isProviderAvailable(LocationManager.GPS_PROVIDER) || source.getBestLocation().getProvider().equals(LocationManager.GPS_PROVIDER));
        return isFresh;
    }

    public final boolean hasNetworkProvider() {
        // When the network provider is missing, this falls back to GPS, which as a side effect
        // turns off the network-location preference.
        return source.isProviderAvailable(LocationManager.NETWORK_PROVIDER) || tryGpsFallback();
    }

    public final boolean tryGpsFallback() {
        boolean isEnabled = false;
        if (source.isProviderAvailable(LocationManager.GPS_PROVIDER)) {
            // The preference is written only when GPS can take over; if GPS is unavailable,
            // nothing changes and false is returned.
            App.getCommonPrefs().setUseNetworkLocation(false);
            isEnabled = true;
        }
        return isEnabled;
    }

    public final boolean isUpdating() {
        return source.networkUpdating || source.gpsUpdating;
    }

    @Override
    public final Location getLastKnownLocation() {
        return source.getBestLocation();
    }

    @Override
    public final boolean startLocationProvider(IMyLocationConsumer locationConsumer) {
        consumer = locationConsumer;

        // A cached fix under five minutes old is handed to the consumer at once instead of waiting
        // for updates.
        Location location = source.getBestLocation();
        boolean isUpToDate = isRecentLocation(location);
        if (consumer != null && isUpToDate) {
            consumer.onLocationChanged(location, this);
        }
        // Tracking starts unless a fresh GPS fix already exists, so a recent network fix still
        // triggers a search for GPS.
        if (!hasFreshGpsFix()) {
            startTracking();
        }
        // True when the consumer already has a usable location or updates are now running.
        return isUpToDate || isUpdating();
    }

    @Override
    public final void stopLocationProvider() {
        // Only detaches the consumer; location updates and the timeout keep running until
        // stopTracking or stopUpdates.
        consumer = null;
    }

    @Override
    public final void update(Observable observable, Object o) {
        if (observable instanceof LocationProvider) {
            // The source passes the new Location as the argument.
            Location location = (Location) o;
            // Once the best fix is fresh GPS, the timeout is cancelled and no warning toast
            // follows.
            if (hasFreshGpsFix()) {
                handler.removeCallbacks(timeoutRunnable);
            }
            // Any fix not from the network provider is reported as a GPS fix.
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                if (listener != null) {
                    listener.onNetworkLocation();
                }
            } else if (listener != null) {
                listener.onGpsLocation();
            }
            if (consumer != null) {
                consumer.onLocationChanged(location, this);
            }
        }
    }

    public interface TrackingCallback {

        void onSearchStarted();

        void onSearchStopped();

        void onNetworkLocation();

        void onGpsLocation();
    }
}
