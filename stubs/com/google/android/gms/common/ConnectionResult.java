// Stand-in for Google Play services' ConnectionResult, only as the type the app's
// OnConnectionFailedListener receives; the stand-in client (which hands on to the framework's
// location providers and needs no service connection) never fails to connect, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
