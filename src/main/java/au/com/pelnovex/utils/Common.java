package au.com.pelnovex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Common {

    private static final String TAG = "Pelnovex";

    // Date-times from and to the server are UTC in this pattern; shop-local date-times use it too.
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // Times of day from the server (actual_wait_time, reported_wait_time, waittime), written in
    // the shop's own offset: "12:00+1100".
    private static final String TIME_OF_DAY_FORMAT = "HH:mmZ";

    //LOG AND ALERTS

    public static void printLog(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    // An alert with one OK button; the listener runs on OK (null: OK only closes it).
    public static void showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", listener);
        builder.show();
    }

    public static void registerAnalyticsForScreen(Activity activity, String screenName) {
        FirebaseAnalytics tracker = ((PelnovexApp) activity.getApplication()).getDefaultTracker();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getSimpleName());
        tracker.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    //VALIDATION

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //REQUESTS

    // Appends the params as a URL-encoded query: "?a=1&b=2", or "&a=1&b=2" when the URL already
    // has a query. Null or empty params leave the URL as it is.
    public static String generateURL(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty())
            return url;

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (query.length() > 0)
                query.append("&");
            query.append(encode(entry.getKey())).append("=").append(encode(String.valueOf(entry.getValue())));
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // PNG bytes of the drawable, scaled down until they are no more than allowedSize bytes.
    public static byte[] getFileDataFromDrawable(Context context, Drawable drawable, int allowedSize) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        byte[] data = toPng(bitmap);
        int maxSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        while (data.length > allowedSize && maxSide > 1) {
            maxSide = Math.max((int) (maxSide * 0.8), 1);
            data = toPng(getResizedBitmap(bitmap, maxSide));
        }
        return data;
    }

    private static byte[] toPng(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    // The bitmap with its longer side maxSize, aspect ratio kept.
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = Math.max((int) (width / bitmapRatio), 1);
        } else {
            height = maxSize;
            width = Math.max((int) (height * bitmapRatio), 1);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    // A new array: a's items, then b's.
    public static JSONArray concatJsonArray(JSONArray a, JSONArray b) {
        JSONArray result = new JSONArray();
        if (a != null) {
            for (int i = 0; i < a.length(); i++)
                result.put(a.opt(i));
        }
        if (b != null) {
            for (int i = 0; i < b.length(); i++)
                result.put(b.opt(i));
        }
        return result;
    }

    //DISPLAY

    // Price level as that many "$": 3 gives "$$$", 0 gives "".
    public static String convertPriceRange(int priceRange) {
        StringBuilder price = new StringBuilder();
        for (int i = 0; i < priceRange; i++)
            price.append("$");
        return price.toString();
    }

    // Minutes as "HH:MM" (135 gives "02:15"); -1 "BOOKED", -2 "CLOSED", -3 "NOT SCHEDULE".
    public static String getWaitTimeStr(int waitTime) {
        if (waitTime == -1)
            return "BOOKED";
        if (waitTime == -2)
            return "CLOSED";
        if (waitTime == -3)
            return "NOT SCHEDULE";
        return String.format(Locale.US, "%02d:%02d", waitTime / 60, waitTime % 60);
    }

    // Green up to 15 minutes, orange up to 45, red beyond; grey for the status codes (booked,
    // closed, not scheduled), which the lists show on white.
    public static int getWaitTimeColor(int waitTime) {
        if (waitTime < 0)
            return Color.rgb(97, 97, 97);
        if (waitTime <= 15)
            return Color.rgb(46, 125, 50);
        if (waitTime <= 45)
            return Color.rgb(239, 108, 0);
        return Color.rgb(198, 40, 40);
    }

    // The symbol of an ISO 4217 code for the device's locale ("AUD" gives "$" or "A$"); the code
    // itself when it is unknown.
    public static String getCurrencySymbol(String isoCode) {
        try {
            return Currency.getInstance(isoCode).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException | NullPointerException e) {
            return isoCode;
        }
    }

    // "beard trim" gives "Beard Trim".
    public static String capitalizeString(String value) {
        if (value == null)
            return null;
        char[] chars = value.toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                wordStart = true;
            } else {
                if (wordStart)
                    chars[i] = Character.toUpperCase(chars[i]);
                wordStart = false;
            }
        }
        return new String(chars);
    }

    public static double twoDigit(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static String twoDigitStr(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    //DATES AND TIMES

    // Now in the shop's zone as "yyyy-MM-dd HH:mm:ss".
    public static String getShopDate(String shopTimeZone) {
        return getShopDate(DATE_TIME_FORMAT, shopTimeZone);
    }

    // Now in the shop's zone in the given pattern.
    public static String getShopDate(String pattern, String shopTimeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(shopTimeZone));
        return sdf.format(new Date());
    }

    // "yyyy-MM-dd HH:mm:ss" read in the device's zone, so its fields come out as written; null if
    // it does not parse.
    public static Date strToDate(String dateStr) {
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateStr);
        } catch (ParseException | NullPointerException e) {
            printLog("strToDate cannot parse " + dateStr);
            return null;
        }
    }

    // The same moment written in another pattern, e.g. "13:30:00", "HH:mm:ss", "hh:mm a" gives
    // "01:30 PM"; "" if it does not parse.
    public static String changeDateFormat(String value, String fromPattern, String toPattern) {
        try {
            Date date = new SimpleDateFormat(fromPattern, Locale.US).parse(value);
            return new SimpleDateFormat(toPattern, Locale.US).format(date);
        } catch (ParseException | NullPointerException e) {
            printLog("changeDateFormat cannot parse " + value + " as " + fromPattern);
            return "";
        }
    }

    // Shop-local "yyyy-MM-dd HH:mm:ss" to UTC "yyyy-MM-dd HH:mm:ss".
    public static String convertShopToUTC(String shopDateTime, String shopTimeZone) {
        return convert(shopDateTime, DATE_TIME_FORMAT, TimeZone.getTimeZone(shopTimeZone),
                DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"));
    }

    // UTC "yyyy-MM-dd HH:mm:ss" to the shop's zone, in the given pattern.
    public static String convertUtcToShopDate(String utcDateTime, String pattern, String shopTimeZone) {
        return convert(utcDateTime, DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"),
                pattern, TimeZone.getTimeZone(shopTimeZone));
    }

    // A time of day "HH:mmZ" ("12:00+1100"; its offset is read from the string) to the shop's
    // zone, in the given pattern. The time is taken on today's date so the shop's daylight saving
    // of today applies.
    public static String convertUtcToShopTime(String utcTime, String pattern, String shopTimeZone) {
        SimpleDateFormat today = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        today.setTimeZone(TimeZone.getTimeZone("UTC"));
        return convert(today.format(new Date()) + " " + utcTime, "yyyy-MM-dd " + TIME_OF_DAY_FORMAT,
                TimeZone.getTimeZone("UTC"), pattern, TimeZone.getTimeZone(shopTimeZone));
    }

    private static String convert(String value, String fromPattern, TimeZone fromZone, String toPattern, TimeZone toZone) {
        try {
            SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.US);
            from.setTimeZone(fromZone);
            Date date = from.parse(value);
            SimpleDateFormat to = new SimpleDateFormat(toPattern, Locale.US);
            to.setTimeZone(toZone);
            return to.format(date);
        } catch (ParseException | NullPointerException e) {
            printLog("cannot convert " + value + " from " + fromPattern);
            return "";
        }
    }

}
