package com.dalrolor.miscellaneous;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Implements location fetching to get current latitude and longitude
 */
public final class LocationTracker implements LocationListener {

    /**
     * Reads the last known fix once, at construction and again on each getLocation call.
     */
    private final Context context;
    private Location lastLocation;
    /**
     *
     * ---------------------------Variables---------------------------------
     */

    // flag for GPS status
    public boolean gpsEnabled = false;

    // flag for wifi,lan or mobile network status
    boolean networkEnabled = false;

    // flag for whether location can be obtained
    boolean locationAvailable = false;

    // Declaring a Location Manager
    protected LocationManager locationManager;

    // variable to store latitude
    double latitude = 0;

    // variable to store longitude
    double longitude = 0;

    /**
     *
     * ----------------------Constructor--------------------------------------
     */
    public LocationTracker(Context context) {
        this.context = context;
        // The fields reflect the location at construction until getLocation is called again.
        getLocation();
    }

    // Function to check whether location permissions have been provided or not
    private Boolean hasLocationPermission() {
        // Both coarse and fine permission are required. If either is missing, no provider is
        // queried.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The listener callbacks are empty, so the requested updates never change lastLocation. Values
     * come only from getLastKnownLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     *
     * ---------------------------Location
     * Detection---------------------------
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // proceed only if GPS or network is enabled
            if (gpsEnabled || networkEnabled) {

                if (hasLocationPermission()) {
                    // Set once a provider is enabled and permission is granted, even with no fix.
                    // Nothing in this class sets it back to false.
                    this.locationAvailable = true;
                    // first get location from Network Provider
                    if (networkEnabled) {
                        lastLocation = null;
                        // Minimum time 1 ms and minimum distance 1 m.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 1, 1, this);
                        Log.d("Network", "Network");
                        if (locationManager != null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                            }
                        }

                    }
                }

                // GPS runs after network and clears lastLocation. A GPS fix overrides the network
                // one. With no GPS fix, getLocation returns null while latitude and longitude keep
                // the network values.
                if (gpsEnabled) {
                    lastLocation = null;
                    // if GPS Enabled get lat/long using GPS Services
                    if (hasLocationPermission()) {
                        if (lastLocation == null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER, 1, 1, this);
                            Log.d("GPS Enabled", "GPS Enabled");
                            if (locationManager != null) {
                                lastLocation = locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (lastLocation != null) {
                                    latitude = lastLocation.getLatitude();
                                    longitude = lastLocation.getLongitude();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException, is only printed. The method still
            // returns whatever lastLocation holds.
            e.printStackTrace();
        }
        return lastLocation;
    }

    /**
     * Function to get latitude
     */

    public double getLatitude() {
        // With no fix, this returns the last stored value, which is 0 if none was ever read.
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Stops the updates that getLocation requested; the owning screen calls it when done.
     */
    public void stopUsingLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Function to check if location available
     */

    public boolean canGetLocation() {
        return this.locationAvailable;
    }

}
