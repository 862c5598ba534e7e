// Stand-in for Google Maps (com.google.android.gms:play-services-maps), SupportMapFragment: the maps renderer
// needs Google Play services on a phone, which these machines lack. This fragment (usable as <fragment> in a
// layout) shows a plain GoogleMap: a scrolling list of its markers. getMapAsync calls back on the main thread once
// the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        map.attach(list);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            post(callback);
        }
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        map.attach(null);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            post(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void post(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }
}
