// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), LoginResult: the
// SDK is a client of Facebook's sign-in service, which these machines cannot reach; the stand-in LoginManager
// reports this.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
