// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// LocationSettingsResponse: these machines lack Play services; SettingsClient answers this when a location
// provider is on.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
