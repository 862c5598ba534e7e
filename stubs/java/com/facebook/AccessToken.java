// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), AccessToken: the
// SDK is a client of Facebook's sign-in service, which these machines cannot reach; the stand-in's token names the
// signed-in account's id.
package com.facebook;

public final class AccessToken {
    private final String token;
    private final String userId;

    /** Made by the stand-in LoginManager. */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    String userId() {
        return userId;
    }
}
