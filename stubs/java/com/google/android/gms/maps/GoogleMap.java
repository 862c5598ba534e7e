// Stand-in for Google Maps (com.google.android.gms:play-services-maps), GoogleMap: the maps renderer needs Google
// Play services on a phone, which these machines lack. This plain map keeps its camera and markers and shows the
// markers as a vertical list of tappable titles: a tap on a title shows that marker's info window below it (the
// adapter's getInfoWindow, else its getInfoContents, else title and snippet), a second tap hides it, and a tap on
// the info window calls the OnInfoWindowClickListener with the marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker shownMarker;
    private LinearLayout list;

    GoogleMap() {
    }

    /** The list the markers are shown in (SupportMapFragment's view), or null while the fragment has no view. */
    void attach(LinearLayout list) {
        this.list = list;
        render();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        // The map's size; before layout (or without a view) the screen's.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (list != null) {
            metrics = list.getResources().getDisplayMetrics();
            View mapView = list.getParent() instanceof View ? (View) list.getParent() : list;
            width = mapView.getWidth() > 0 ? mapView.getWidth() : metrics.widthPixels;
            height = mapView.getHeight() > 0 ? mapView.getHeight() : metrics.heightPixels;
        }
        cameraPosition = update.apply(cameraPosition, width, height, metrics.density);
    }

    /** No animation here: the camera is where it would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        render();
        return marker;
    }

    public void clear() {
        markers.clear();
        shownMarker = null;
        render();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        render();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    private void render() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        Context context = list.getContext();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        for (Marker marker : markers) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(context);
            title.setText(marker.getTitle() == null ? "" : marker.getTitle());
            title.setPadding(pad, pad, pad, pad);
            title.setOnClickListener(v -> {
                shownMarker = shownMarker == marker ? null : marker;
                render();
            });
            row.addView(title);

            if (marker == shownMarker) {
                View info = infoWindowFor(marker, context);
                if (info.getParent() instanceof ViewGroup) {
                    ((ViewGroup) info.getParent()).removeView(info);
                }
                info.setOnClickListener(v -> {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                });
                row.addView(info);
            }
            list.addView(row);
        }
    }

    private View infoWindowFor(Marker marker, Context context) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null) {
            TextView text = new TextView(context);
            String snippet = marker.getSnippet();
            text.setText((marker.getTitle() == null ? "" : marker.getTitle()) + (snippet == null ? "" : "\n" + snippet));
            view = text;
        }
        return view;
    }
}
