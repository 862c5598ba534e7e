// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), GraphResponse: the
// SDK is a client of Facebook's Graph API, which these machines cannot reach; GraphRequest answers from the
// configured account.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
