// Stand-in for Google Play services location (com.google.android.gms:play-services-location), LocationResult:
// these machines lack Play services' fused location provider; a batch of fixes from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    /** Oldest first. */
    public List<Location> getLocations() {
        return locations;
    }
}
