// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), AppEventsLogger:
// the SDK is a client of Facebook's servers, which these machines cannot reach; activating the app only keeps the
// application for FacebookSdk.getApplicationContext().
package com.facebook.appevents;

import android.app.Application;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        FacebookSdk.sdkInitialize(application);
    }
}
