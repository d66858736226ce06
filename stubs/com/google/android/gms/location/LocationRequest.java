// Stand-in for Google Play services' LocationRequest (only what the app sets): the priority decides
// which framework location provider the stand-in settings check requires.
package com.google.android.gms.location;

public final class LocationRequest {
    /** Needs the GPS provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Any other priority is satisfied by the GPS or the network provider. */
    private static final int PRIORITY_DEFAULT = 102;

    private int priority = PRIORITY_DEFAULT;
    private long interval;
    private long fastestInterval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    int priority() {
        return priority;
    }
}
