// Stand-in for Google Play services' PendingResult: a result that arrives later through a
// callback (the stand-in location settings check delivers on the main looper).
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {
    /** The callback is called once, with the result, on the main thread. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
