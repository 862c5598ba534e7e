/*
 * Application subclass that, on process start, asks Firebase Cloud Messaging for this install's
 * registration token and saves it through PrefStore as the device id, logging and saving nothing
 * if that fails. It also creates one FirebaseAnalytics instance on first request and returns the
 * same instance afterwards.
 */
package au.com.pelnovex.utils;

import android.app.Application;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

public class PelnovexApp extends Application {
    private FirebaseAnalytics mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        setupFCMToken();
    }

    private void setupFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            String exception = "getInstanceId failed" + task.getException();
                            Common.printLog(exception);
                            return;
                        }
                        // The saved value is what RestClient sends as device_token when logging
                        // in.
                        PrefStore.setDeviceId(PelnovexApp.this, task.getResult());
                    }
                });
    }

    /**
     * synchronized so that two threads making the first call at the same time still create only
     * one FirebaseAnalytics instance.
     */
    synchronized public FirebaseAnalytics getDefaultTracker() {
        if (mTracker == null) {
            mTracker = FirebaseAnalytics.getInstance(this);
        }
        return mTracker;
    }
}
