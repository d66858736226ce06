// Stand-in for Google Play services' Api token (the type of LocationServices.API, which the app
// hands to GoogleApiClient.Builder.addApi); it names an API and nothing more.
package com.google.android.gms.common.api;

public final class Api {
}
