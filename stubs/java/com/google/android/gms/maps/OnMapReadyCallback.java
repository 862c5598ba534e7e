// Stand-in for Google Maps (com.google.android.gms:play-services-maps), OnMapReadyCallback: the maps renderer
// needs Google Play services on a phone, which these machines lack; SupportMapFragment calls this with its plain map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
