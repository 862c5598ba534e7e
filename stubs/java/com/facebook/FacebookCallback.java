// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), FacebookCallback:
// the SDK is a client of Facebook's sign-in service, which these machines cannot reach; LoginManager reports the
// stand-in's sign-in through this.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
