// Stand-in for Google Play services' Status: a status code and, when the user can fix the cause,
// the framework Intent that opens the screen to fix it (started with Activity.startActivityForResult).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {
    private final int statusCode;
    private final Intent resolution;

    /** resolution may be null when there is nothing the user can do. */
    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Starts the resolution screen for a result to the activity with this request code. Does
     * nothing when there is no resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            return;
        }
        activity.startActivityForResult(resolution, requestCode);
    }
}
