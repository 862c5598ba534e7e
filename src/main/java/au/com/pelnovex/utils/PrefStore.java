/*
 * Keeps session, profile and device values as strings in one private preferences file. A get/set
 * pair wraps each key, and all pairs go through the same two helpers. destroySession removes the
 * session and profile keys in one edit and keeps the device id and coordinates. Coordinates are
 * stored as text, so callers parse them themselves.
 */
package au.com.pelnovex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {

    /**
     * Every key below lives in this one file; renaming it makes all stored values unreachable.
     */
    private static final String PREF_NAME = "pelnovex_prefs";

    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_FB_ID = "fb_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    private static SharedPreferences getPrefs(Context ctx) {
        // MODE_PRIVATE limits the file to this app.
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // Every getter returns "" when nothing is stored, so callers can test isEmpty().
    private static String getValue(Context ctx, String key) {
        return getPrefs(ctx).getString(key, "");
    }

    private static void setValue(Context ctx, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a set already sees the new value.
        getPrefs(ctx).edit().putString(key, value).apply();
    }

    //SESSION

    public static String getAuthToken(Context ctx) {
        return getValue(ctx, KEY_AUTH_TOKEN);
    }

    public static void setAuthToken(Context ctx, String authToken) {
        // An empty token here reads back the same as a removed one, because the getter's default
        // is also "".
        setValue(ctx, KEY_AUTH_TOKEN, authToken);
    }

    public static String getEmail(Context ctx) {
        return getValue(ctx, KEY_EMAIL);
    }

    public static void setEmail(Context ctx, String email) {
        setValue(ctx, KEY_EMAIL, email);
    }

    public static String getPassword(Context ctx) {
        return getValue(ctx, KEY_PASSWORD);
    }

    public static void setPassword(Context ctx, String password) {
        setValue(ctx, KEY_PASSWORD, password);
    }

    public static String getFirstName(Context ctx) {
        return getValue(ctx, KEY_FIRST_NAME);
    }

    public static void setFirstName(Context ctx, String firstName) {
        setValue(ctx, KEY_FIRST_NAME, firstName);
    }

    public static String getLastName(Context ctx) {
        return getValue(ctx, KEY_LAST_NAME);
    }

    public static void setLastName(Context ctx, String lastName) {
        setValue(ctx, KEY_LAST_NAME, lastName);
    }

    public static String getFbId(Context ctx) {
        return getValue(ctx, KEY_FB_ID);
    }

    public static void setFbId(Context ctx, String fbId) {
        setValue(ctx, KEY_FB_ID, fbId);
    }

    //DEVICE

    public static String getDeviceId(Context ctx) {
        return getValue(ctx, KEY_DEVICE_ID);
    }

    public static void setDeviceId(Context ctx, String deviceId) {
        setValue(ctx, KEY_DEVICE_ID, deviceId);
    }

    /**
     * Stored as text, so the caller converts it to a number and must handle "" when no location
     * was saved.
     */
    public static String getLatitude(Context ctx) {
        return getValue(ctx, KEY_LATITUDE);
    }

    public static void setLatitude(Context ctx, String latitude) {
        setValue(ctx, KEY_LATITUDE, latitude);
    }

    public static String getLongitude(Context ctx) {
        return getValue(ctx, KEY_LONGITUDE);
    }

    public static void setLongitude(Context ctx, String longitude) {
        setValue(ctx, KEY_LONGITUDE, longitude);
    }

    // Log out: the signed-in user's values go, the push token and the last location stay.
    public static void destroySession(Context ctx) {
        // All six removals sit in one editor and one apply, so they take effect together.
        getPrefs(ctx).edit()
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_EMAIL)
                .remove(KEY_PASSWORD)
                .remove(KEY_FIRST_NAME)
                .remove(KEY_LAST_NAME)
                .remove(KEY_FB_ID)
                .apply();
    }

}
