// Stand-in for Google Maps (com.google.android.gms:play-services-maps), LatLng: the maps renderer needs Google
// Play services on a phone, which these machines lack; the plain map beside it lists its markers instead.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
