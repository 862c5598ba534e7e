// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), CallbackManager:
// the SDK is a client of Facebook's sign-in service, which these machines cannot reach. The real one routes the
// result of Facebook's login activity to the registered callback; the stand-in's LoginManager opens no activity
// and reports to the callback registered with this manager itself, so no activity result is Facebook's here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    private CallbackManager() {
    }

    /** Always false: the stand-in sign-in sends no activity results. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
