// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), LoginManager: the
// SDK is a client of Facebook's sign-in service, which these machines cannot reach. The signed-in account is the
// JSON object (id, email, first_name, last_name) in the system property "facebook.account": logging in reports
// onSuccess with a LoginResult whose token is "fb-token-<id>" to the callback registered last, posted on the main
// thread; onCancel when the property is unset or empty, onError when it is not such an object.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** A later registration replaces the earlier one (one sign-in screen at a time). */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> target = callback;
        String json = System.getProperty("facebook.account");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target == null) {
                return;
            }
            if (json == null || json.trim().isEmpty()) {
                target.onCancel();
                return;
            }
            try {
                String id = new JSONObject(json).getString("id");
                target.onSuccess(new LoginResult(new AccessToken("fb-token-" + id, id)));
            } catch (JSONException e) {
                target.onError(new FacebookException("facebook.account is not an account: " + e.getMessage()));
            }
        });
    }
}
