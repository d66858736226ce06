// Stand-in for Google Play services' LocationSettingsResult: the outcome of the stand-in settings
// check over android.location.LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
