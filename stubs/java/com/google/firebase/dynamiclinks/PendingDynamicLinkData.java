// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), PendingDynamicLinkData: the
// link service needs Google's servers, which these machines lack; FirebaseDynamicLinks reads the link off the
// intent itself.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
