// Stand-in for Google Play services location (com.google.android.gms:play-services-location), Priority:
// these machines lack Play services' fused location provider; see FusedLocationProviderClient.
package com.google.android.gms.location;

public final class Priority {
    /** Asks for the most accurate fixes: the stand-in listens to both the GPS and the network provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
