/*
 * Asks Google Play services whether the device's location settings meet a high-accuracy request
 * and, if they do not but can be fixed, shows the system dialog to change them.
 * requestLocationSettings builds and connects a GoogleApiClient on its first call, sends the
 * settings check and handles the reply in a callback. Later calls do nothing because the client
 * field is already set. The connection callbacks registered here are empty, so the outcome reaches
 * the app only through the activity's result for request code 1000.
 */
package com.dalrolor.miscellaneous;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Checks the device location settings and asks the user to enable them when needed
 */
public class LocationSettingsHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set on the first requestLocationSettings call and never cleared, which is what makes that
     * method run only once per instance.
     */
    private GoogleApiClient apiClient;
    /**
     * Used both to build the client and as the target of the resolution dialog, so it should be
     * the activity that is meant to receive the result.
     */
    private Activity activity;

    /**
     * ---------------------------Constructor--------------------------------------
     */
    public LocationSettingsHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * ---------------------------Request Location
     * Settings--------------------------------------
     */
    public void requestLocationSettings() {
        // Only build and connect the client once
        if (apiClient == null) {
            // Connect to the google play services location api
            apiClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
            apiClient.connect();

            // Describes the accuracy being checked: high accuracy with a 30000 ms (30 s) update
            // interval, and updates no faster than every 5000 ms (5 s).
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(5000L);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

            // Enables dialog box for location settings
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(apiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {

                    final Status status = result.getStatus();
                    final int statusCode = status.getStatusCode();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied
                            break;

                        // The user can fix the settings, so the dialog result comes back to the
                        // activity's onActivityResult with request code 1000.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // We need to enable location services
                                status.startResolutionForResult(activity, 1000);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;

                        // The settings cannot be changed from a dialog, so nothing is shown and no
                        // further action is taken.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // all location permissions are not satisfied
                            break;
                    }
                }
            });
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }
}
