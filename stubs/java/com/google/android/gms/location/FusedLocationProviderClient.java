// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// FusedLocationProviderClient: these machines lack Play services' fused location provider, so this client hands
// requests on to Android's own LocationManager: the GPS and network providers for high accuracy, the network
// provider otherwise, with the request's fastest interval and minimum distance. Fixes reach the LocationCallback
// on the given Looper; Robolectric's ShadowLocationManager.simulateLocation feeds them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether the device has this provider and it is switched on. */
    static boolean isOn(LocationManager locationManager, String provider) {
        return locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider);
    }

    /** The newest last known fix of an enabled provider, or null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : PROVIDERS) {
                if (!isOn(locationManager, provider)) {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** Registering the same callback again replaces its earlier request. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<LocationListener> registered = new ArrayList<>();
        try {
            for (String provider : providersFor(request)) {
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                LocationListener listener = location ->
                        callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
                locationManager.requestLocationUpdates(provider, request.getMinUpdateIntervalMillis(),
                        request.getMinUpdateDistanceMeters(), listener, looper);
                registered.add(listener);
            }
        } catch (SecurityException e) {
            for (LocationListener listener : registered) {
                locationManager.removeUpdates(listener);
            }
            return Tasks.forException(e);
        }
        listeners.put(callback, registered);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> registered = listeners.remove(callback);
        if (registered != null) {
            for (LocationListener listener : registered) {
                locationManager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }

    private static String[] providersFor(LocationRequest request) {
        if (request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY) {
            return PROVIDERS;
        }
        return new String[] {LocationManager.NETWORK_PROVIDER};
    }
}
