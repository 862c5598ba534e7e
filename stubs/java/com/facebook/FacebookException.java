// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), FacebookException:
// the SDK is a client of Facebook's sign-in service, which these machines cannot reach.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
