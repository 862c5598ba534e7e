// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), FacebookSdk: the
// SDK is a client of Facebook's sign-in service, which these machines cannot reach. It keeps the application that
// AppEventsLogger.activateApp hands it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The application kept by sdkInitialize (AppEventsLogger.activateApp), or null before it. */
    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
