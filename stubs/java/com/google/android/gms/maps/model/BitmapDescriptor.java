// Stand-in for Google Maps (com.google.android.gms:play-services-maps), BitmapDescriptor: the maps renderer needs
// Google Play services on a phone, which these machines lack; a marker's icon, kept but not drawn by the plain map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
