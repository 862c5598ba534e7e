// Stand-in for Google Maps (com.google.android.gms:play-services-maps), BitmapDescriptorFactory: the maps
// renderer needs Google Play services on a phone, which these machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
