// Stand-in for the Google Play Services class com.google.android.gms.location.LocationCallback
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
