// Stand-in for Google Maps (com.google.android.gms:play-services-maps), CameraUpdateFactory: the maps renderer
// needs Google Play services on a phone, which these machines lack. Zooms follow the usual Web Mercator scale
// (256 dp for the whole world at zoom 0), kept between 2 and 21.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, w, h, density) -> CameraPosition.fromLatLngZoom(latLng, clamp(zoom)));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, w, h, density) -> CameraPosition.fromLatLngZoom(current.target, clamp(zoom)));
    }

    /** Centres on the bounds with the largest zoom at which they fit the map less the padding (pixels). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, w, h, density) -> {
            double widthDp = Math.max(1, w - 2 * padding) / density;
            double heightDp = Math.max(1, h - 2 * padding) / density;
            double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoom = MAX_ZOOM;
            if (lngFraction > 0) zoom = Math.min(zoom, log2(widthDp / (256 * lngFraction)));
            if (latFraction > 0) zoom = Math.min(zoom, log2(heightDp / (256 * latFraction)));
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), clamp((float) zoom));
        });
    }

    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + phi / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
