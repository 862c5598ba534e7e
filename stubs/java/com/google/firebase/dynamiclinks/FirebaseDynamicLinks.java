// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links): the link service needs
// Google's servers, which these machines lack, so the deep link is read off the intent's data URI: its "link"
// query parameter when it has one (a short dynamic link as the service would expand it), else the URI itself.
// The task answers null when the intent carries no data, and for an intent whose link was already handed over:
// like the service, it hands a link over once (the intent is marked with an extra).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private static final String HANDED_OVER = "com.google.firebase.dynamiclinks.HANDED_OVER";

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || intent.getBooleanExtra(HANDED_OVER, false)) {
            return Tasks.forResult(null);
        }
        intent.putExtra(HANDED_OVER, true);
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Tasks.forResult(new PendingDynamicLinkData(link != null && !link.isEmpty() ? Uri.parse(link) : data));
    }
}
