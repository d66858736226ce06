// Stand-in for Google Play services' location SettingsApi. It answers from the device's own
// location providers (android.location.LocationManager):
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
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean satisfied = true;
        for (LocationRequest locationRequest : request.requests()) {
            boolean ok = locationRequest.priority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : (gps || network);
            satisfied &= ok;
        }

        Status status = satisfied
                ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return new LocationSettingsResult(status);
    }
}
