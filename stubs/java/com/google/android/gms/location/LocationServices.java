// Stand-in for Google Play services location (com.google.android.gms:play-services-location), LocationServices:
// these machines lack Play services' fused location provider, so the clients it hands out work on Android's own
// LocationManager (which Robolectric drives).
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
