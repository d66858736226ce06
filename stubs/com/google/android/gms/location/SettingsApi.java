// Stand-in for Google Play services' location SettingsApi. It answers from the device's own
// location providers (android.location.LocationManager):
//   no location manager                               -> SETTINGS_CHANGE_UNAVAILABLE
//   every request's providers enabled                 -> SUCCESS
//     (PRIORITY_HIGH_ACCURACY needs GPS; any other priority GPS or network)
//   otherwise                                         -> RESOLUTION_REQUIRED, whose resolution
//     opens the system location settings (Settings.ACTION_LOCATION_SOURCE_SETTINGS).
// The check runs, and the result callback is called, on the main looper, as the real API delivers
// asynchronously.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            final LocationSettingsRequest request) {
        final Context context = client.getContext();
        return new PendingResult<LocationSettingsResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super LocationSettingsResult> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(check(context, request));
                    }
                });
            }
        };
    }

    private static LocationSettingsResult check(Context context, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return new LocationSettingsResult(
                    new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null),
                    new LocationSettingsStates(false, false));
        }
        boolean gps = isEnabled(manager, LocationManager.GPS_PROVIDER);
        boolean network = isEnabled(manager, LocationManager.NETWORK_PROVIDER);

        boolean satisfied = true;
        for (LocationRequest locationRequest : request.requests()) {
            boolean ok = locationRequest.priority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : (gps || network);
            satisfied &= ok;
        }

        Status status = satisfied
                ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return new LocationSettingsResult(status, new LocationSettingsStates(gps, network));
    }

    /** A provider the manager does not know, or may not report on, counts as not enabled. */
    private static boolean isEnabled(LocationManager manager, String provider) {
        try {
            return manager.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
