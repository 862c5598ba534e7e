// Stand-in for Google Maps (com.google.android.gms:play-services-maps), Marker: the maps renderer needs Google Play
// services on a phone, which these machines lack; the plain map lists each marker by its title.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private Object tag;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
