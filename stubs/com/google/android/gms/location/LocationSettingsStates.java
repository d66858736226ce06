// Stand-in for Google Play services' LocationSettingsStates: the type that the stand-in settings
// check's result hands back (the app reads none of its members).
package com.google.android.gms.location;

public final class LocationSettingsStates {
}
