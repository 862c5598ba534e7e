// Stand-in for Google Play services location (com.google.android.gms:play-services-location), LocationCallback:
// these machines lack Play services' fused location provider; FusedLocationProviderClient calls this with the
// fixes Android's LocationManager reports.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
