// Stand-in for the Google Play Services class com.google.android.gms.location.LocationRequest
// (Play Services is a host program these machines lack), written from its callers.
// The stand-in listens on every LocationManager provider, so only the interval is used.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    private int priority = PRIORITY_LOW_POWER;
    long interval = 3600000;
    private long fastestInterval = 600000;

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
}
