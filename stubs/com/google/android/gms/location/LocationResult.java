// Stand-in for the Google Play Services class com.google.android.gms.location.LocationResult
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
