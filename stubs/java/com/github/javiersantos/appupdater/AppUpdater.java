// Stand-in for AppUpdater (com.github.javiersantos:AppUpdater, not served here): an app-store
// update check. There is no store to ask here, so the check finds no update and shows nothing.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.util.Log;

import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {
    private final Context context;
    private UpdateFrom updateFrom = UpdateFrom.GOOGLE_PLAY;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    /** Runs the check: no newer version is ever found, so nothing is shown. */
    public void start() {
        Log.d("AppUpdater", "update check (" + updateFrom + ") for " + context.getPackageName() + ": no update");
    }
}
