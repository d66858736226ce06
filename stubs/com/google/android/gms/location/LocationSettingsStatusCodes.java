// Stand-in for Google Play services' LocationSettingsStatusCodes: the status codes the stand-in
// settings check answers with.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    /** The providers the request needs are enabled. */
    public static final int SUCCESS = 0;
    /** They are not; the status's resolution opens the system location settings. */
    public static final int RESOLUTION_REQUIRED = 6;
    /** The device has no location service, so no settings change can help. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
