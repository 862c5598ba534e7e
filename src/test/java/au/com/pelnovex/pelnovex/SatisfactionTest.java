/*
 * Drives the rating screen two ways and expects both to end in the same stored rating, comment and
 * shop satisfaction. One test opens the screen straight from a booking's extras. The other
 * delivers a satisfaction push, taps its notification and answers Yes in the main screen's dialog.
 * Each booking is made through the backend API for a fresh user, then the backend clock is moved
 * three days on.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.firebase.messaging.RemoteMessage;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SatisfactionTest extends AppTestBase {

    /** A booking at Harbour Cuts (shop 1) tomorrow at noon, Sydney time; its decimal id. */
    static int booking(AppTestBase t, String token) throws Exception {
        // Tomorrow's noon in Sydney, converted to the same instant in UTC and formatted as
        // yyyy-MM-dd HH:mm:ss. For example, at UTC+10 noon becomes 02:00:00 on the same date.
        String noon = LocalDate.now(ZoneId.of("Australia/Sydney")).plusDays(1).atTime(12, 0)
                .atZone(ZoneId.of("Australia/Sydney")).withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        JSONObject body = new JSONObject().put("requested_time", noon).put("time_type", "later")
                .put("services", new JSONArray().put(new JSONObject().put("id", 1)));
        String hex = t.call("POST", "/api/shops/1/reservations", token, body).getJSONObject("reservation").getString("id");
        // The API returns the id as hex text, and parsing it in base 16 gives the int that the
        // extras and the push carry; for example, "1a" becomes 26.
        return Integer.parseInt(hex, 16);
    }

    private int finishedBooking(String token) throws Exception {
        int resId = booking(this, token);
        // 3 × 24 × 60 = 4320, the minutes in three days, which puts the clock well past tomorrow's
        // noon slot.
        backend.advanceClock(3 * 24 * 60);
        return resId;
    }

    /**
     * Shared ending of both tests: rate 2 with a comment, submit, then check the toast, the stored
     * reservation and the shop's satisfaction text. It reads reservation index 0, so this test's
     * booking must be the first one stored.
     */
    private void rateAndCheck(SatisfactionActivity screen, int resId, String token) throws Exception {
        ((AppCompatRatingBar) screen.findViewById(R.id.ratingBar)).setRating(2);
        ((AppCompatEditText) screen.findViewById(R.id.commentTxt)).setText("Too short");
        screen.findViewById(R.id.submitBtn).performClick();
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("Thank you for your feedback", lastToast());
        JSONObject res;
        // Reads under the same lock on backend.db that the other tests take around the shared
        // JSON.
        synchronized (backend.db) {
            res = backend.db.getJSONArray("reservations").getJSONObject(0);
        }
        assertEquals(resId, res.getInt("id"));
        assertEquals(2, res.getInt("rating"));
        assertEquals("Too short", res.getString("comment"));
        assertEquals("4.3/5", call("GET", "/api/shops/1", token, null).getJSONObject("shop_details").getString("satisfaction"));
    }

    /** The screen opened for a finished booking records the rating and the shop's satisfaction moves. */
    @Test
    public void ratesAFinishedBooking() throws Exception {
        String token = loginNewUser("rate@example.com");
        int resId = finishedBooking(token);
        Intent intent = new Intent(app, SatisfactionActivity.class).putExtra("resId", resId).putExtra("shopId", 1)
                .putExtra("shopName", "Harbour Cuts").putExtra("shopImage", "https://images.example/images/shops/1.png");
        SatisfactionActivity screen = launch(SatisfactionActivity.class, intent);
        assertEquals("Harbour Cuts\n", textOf(screen.findViewById(R.id.shopNameTxt)));
        rateAndCheck(screen, resId, token);
    }

    /** A satisfaction push, its notification tapped, "Yes" in the dialog, then the rating. */
    @Test
    public void ratesFromASatisfactionPush() throws Exception {
        String token = loginNewUser("push@example.com");
        int resId = finishedBooking(token);
        grantLocationAt(-33.87, 151.21);
        Bundle push = new Bundle();
        push.putString("type", "satisfaction");
        push.putString("shop_id", "1");
        push.putString("shop_name", "Harbour Cuts");
        push.putString("reservation_id", String.valueOf(resId));
        push.putString("background_image", "https://images.example/images/shops/1.png");
        push.putString("track_code", "");
        // Hands the push straight to the messaging service's onMessageReceived, so the service
        // itself builds the notification checked below.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Satisfaction Rating", shown.extras.getString(Notification.EXTRA_TITLE));
        // Sending the notification's content intent starts its target, which the next line expects
        // to be MainActivity.
        shown.contentIntent.send();
        follow(MainActivity.class);
        // ShadowDialog keeps every dialog shown during the test, so only an AlertDialog still
        // showing is taken.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && d.isShowing()).findFirst().get();
        assertEquals("You have successfully completed service at Harbour Cuts. Would you like to give feedback?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the Yes tap, which must start the rating screen before follow
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        rateAndCheck(follow(SatisfactionActivity.class), resId, token);
    }
}
