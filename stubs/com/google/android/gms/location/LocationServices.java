// Stand-in for Google Play services' LocationServices entry point (API token and SettingsApi);
// the settings check hands on to the framework's android.location.LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
