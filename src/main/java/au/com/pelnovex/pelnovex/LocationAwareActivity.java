/*
 * Base activity that keeps a current device location and passes it to registered listeners.
 * onCreate builds the fused-location request and callback and checks Google Play services. It then
 * reads the last known location and starts periodic updates, or asks for permission first;
 * onResume and onPause restart and stop the updates. Every fix goes through passUpdateToCallback,
 * which keeps it only if it is the first fix or is far and accurate enough, stores it in PrefStore
 * and tells every handler bound with bindLocationCallback. Refused permission and failed or
 * cancelled settings checks reach the same handlers as a failure message.
 */
package au.com.pelnovex.pelnovex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import au.com.pelnovex.utils.PrefStore;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class LocationAwareActivity extends AppCompatActivity {
    private final int DISTANCE = 1000; // minimum distance in meters before a new location is accepted
    private final String REQUESTING_LOCATION_UPDATES_KEY = "location_updates";
    /**
     * Request codes that link the Play services error dialog and the settings resolution back to
     * onActivityResult; only REQUEST_CHECK_SETTINGS is handled there.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int REQUEST_CHECK_SETTINGS = 9001;
    /**
     * Last accepted fix. It is null until the first one arrives, and latitude and longitude stay
     * 0.0 until then.
     */
    public Location lastLocation;
    public double latitude = 0.0;
    public double longitude = 0.0;

    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * True while periodic updates are registered with the fused client. startLocationUpdates sets
     * it, stopLocationUpdates clears it, and onCreate restores it from saved state.
     */
    boolean mRequestingLocationUpdates = false;
    /**
     * Handlers told of each accepted fix and each failure, in the order they were bound.
     */
    ArrayList<LocationActivityCallback> callbacks = new ArrayList<>();
    private final String NO_GPS_MESSAGE = "Enable location permission from settings menu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the update flag before anything reads it, so onResume knows whether updates are
        // already running.
        updateValuesFromBundle(savedInstanceState);
        AppEventsLogger.activateApp(getApplication());
        // Runs before the Play services check, so the client and callback exist for onResume and
        // onPause even when onCreate returns early.
        setupLocationCallback();
        // A false result has already shown an error dialog or finished the activity, so no
        // permission prompt or location read follows.
        if (!checkPlayServices()) {
            return;
        }

        // determine whether a fine or coarse location permission has been granted.
        if (hasPermission()) {
            getLastLocation(); // Initialize the last known location. This may be null.
            startLocationUpdates(); // Get any in-progress location updates
        } else {
            // The prompt is registered from onCreate because the activity-result API rejects a
            // registration once the activity is started.
            askPermissionRequest();
        }
    }

    private void setupLocationCallback() {
        // Asks for high accuracy with a 120 s preferred interval, at most one update every 30 s,
        // and no update until the device has moved 1000 m, the same threshold that
        // passUpdateToCallback applies.
        mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 120000)
                .setWaitForAccurateLocation(false).setMinUpdateDistanceMeters(1000)
                .setMinUpdateIntervalMillis(30000).build();

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // keep the newest location so it can be compared against the last accepted one
                Location newestLocation = null;
                // The list runs oldest to newest, so the loop leaves the most recent fix; an empty
                // list leaves null and nothing is passed on.
                for (Location location : locationResult.getLocations()) {
                    newestLocation = location;
                }

                if (newestLocation != null) {
                    passUpdateToCallback(newestLocation);
                }
            }
        };
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }


    /**
     * Reads the cached last location once. A null result (no fix yet) is ignored, and a failed
     * task leads to the location settings check.
     */
    private void getLastLocation() {
        if (!hasPermission()) return;
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    passUpdateToCallback(location);
                }
            }
        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        showLocationSettingsRequest();
                    }
                });
    }

    /**
     * True when either fine or coarse location is granted; coarse alone is enough for every
     * location call here.
     */
    private boolean hasPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void askPermissionRequest() {
        // Prompting the user for permission using Contracts.
        // Intent to request permission in onCreate.
        var requestPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
            // Only the two location entries decide the outcome, so a refused notification
            // permission changes nothing here.
            if (Boolean.TRUE.equals(permissions.get(Manifest.permission.ACCESS_FINE_LOCATION)) || Boolean.TRUE.equals(permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                getLastLocation(); // Initialize the last known location. This may be null.
                startLocationUpdates(); // Get any in-progress location updates
            } else {
                notifyFailedHandlers(NO_GPS_MESSAGE);
            }
        });
        var permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        };
        // On Android 13 and later the notification permission is asked in the same prompt when it
        // is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS
            };
        }
        requestPermissionsLauncher.launch(permissions);
    }

    /**
     * Checks whether the device settings meet mLocationRequest. If they do, it retries the
     * last-location read. If the user can fix the problem, it opens the system dialog, whose
     * answer returns through onActivityResult. Otherwise it reports failure.
     */
    private void showLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                addLocationRequest(mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(@NonNull LocationSettingsResponse locationSettingsResponse) {
                // Settings of device are satisfied and we can start location updates
                getLastLocation();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                if (exception instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException apiException = (ResolvableApiException) exception;
                        // If the dialog cannot be launched, the exception is dropped and no
                        // handler is told.
                        apiException.startResolutionForResult(LocationAwareActivity.this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException ignored) {
                    }
                } else {
                    notifyFailedHandlers(NO_GPS_MESSAGE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings dialog result is handled. OK retries the read, cancel reports failure,
        // and any other request code falls through.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == Activity.RESULT_OK) {
                    getLastLocation();
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    notifyFailedHandlers(NO_GPS_MESSAGE);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start onCreate has already set the flag, so updates are not requested twice;
        // after onPause clears it, they are requested again.
        if (!mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop whenever the activity leaves the foreground, so fixes arrive only while it
        // is visible.
        stopLocationUpdates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        super.onSaveInstanceState(outState);
    }

    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // The key is checked so that a bundle saved without it leaves the flag false.
        if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
            mRequestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
        }
    }

    // Requests periodic location updates
    protected void startLocationUpdates() {
        // Without permission it returns and leaves the flag untouched. Results are delivered on
        // the main thread because of the main looper.
        if (!hasPermission()) return;
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
        mRequestingLocationUpdates = true;
    }

    public void stopLocationUpdates() {
        // Guarded so it can run before setupLocationCallback has; the flag is cleared either way.
        if (mFusedLocationClient != null && mLocationCallback!=null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        mRequestingLocationUpdates = false;
    }


    private void passUpdateToCallback(Location newLocation) {
        // The first fix is always kept. Later ones must be at least DISTANCE meters away and
        // report an accuracy of 30 m or better. Example: after a kept fix, one 1200 m away with 25
        // m accuracy is kept, while one 800 m away, or one 1500 m away with 50 m accuracy, is
        // dropped and nobody is told.
        var isLocationDifferent = lastLocation == null || (lastLocation.distanceTo(newLocation) >= DISTANCE && newLocation.hasAccuracy() && newLocation.getAccuracy() <= 30.0);
        if (isLocationDifferent) {
            lastLocation = newLocation;
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
        if (isLocationDifferent) {
            // Coordinates are stored as strings built by concatenation, so -33.86 is saved as
            // "-33.86".
            PrefStore.setLatitude(this, latitude + "");
            PrefStore.setLongitude(this, longitude + "");
            notifySuccessHandlers();
        }
    }

    /**
     * A handler bound after a fix was kept gets that fix at once, rather than waiting for the next
     * accepted one.
     */
    public void bindLocationCallback(LocationActivityCallback handler) {
        callbacks.add(handler);
        if (lastLocation != null) {
            handler.onLocationUpdate(lastLocation);
        }
    }

    private void notifySuccessHandlers() {
        if (lastLocation != null) {
            for (LocationActivityCallback callback : callbacks) {
                callback.onLocationUpdate(lastLocation);
            }
        }
    }

    private void notifyFailedHandlers(String message) {
        // Failures reach handlers whether or not a location exists, so a refusal before the first
        // fix is told too.
        for (LocationActivityCallback callback : callbacks) {
            callback.onLocationUpdateFailed(message);
        }
    }

    /**
     * Returns true only when Google Play services are usable. A resolvable problem shows the
     * system dialog and leaves the activity open; otherwise a toast is shown and the activity
     * finishes.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        var resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getApplicationContext(), "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Implemented by listeners passed to bindLocationCallback. onLocationUpdate receives each kept
     * fix, and onLocationUpdateFailed receives the message used when location cannot be obtained.
     */
    public interface LocationActivityCallback {
        void onLocationUpdate(Location location);
        void onLocationUpdateFailed(String error);
    }

}
