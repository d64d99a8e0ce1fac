/*
 * Keeps GPS updates requested while location has to stay on. The helper is its own listener and
 * ignores every callback, because only the active request matters.
 */
package br.com.melvotec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the GPS on while the app needs it: the BLE scan and connection need location on.
 */
public class GpsHelper implements LocationListener {
    private final LocationManager locationManager;

    public GpsHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The caller checks the location permission first.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        // Asks the GPS provider for a fix every 1000 ms with no minimum distance. Without the
        // location permission this throws SecurityException.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    public void stop() {
        // Removes every request made with this listener, so one stop undoes the start.
        locationManager.removeUpdates(this);
    }

    /**
     * Fixes are never read; the request only keeps the GPS running.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
