// Stand-in for AppUpdater's UpdateFrom (com.github.javiersantos:AppUpdater, not served here):
// where the update check would look; only the value the app uses.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    GOOGLE_PLAY
}
