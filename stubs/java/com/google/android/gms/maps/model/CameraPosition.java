// Stand-in for Google Maps (com.google.android.gms:play-services-maps), CameraPosition: the maps renderer needs
// Google Play services on a phone, which these machines lack; the plain map keeps where its camera would be.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
