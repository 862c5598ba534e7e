/*
 * Feeds data messages into MyFirebaseMessagingService and checks the notifications it posts and
 * the screens their taps open. push builds the message from alternating keys and values and
 * returns the first notification shown. tap fires the notification's content intent and takes the
 * MainActivity it starts, after which the screen chosen by the push type follows. The tests cover
 * token refresh, shop_detail with tracking, notification id reuse, add_reservation with a promo
 * code, and track_reservation.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import au.com.pelnovex.utils.PrefStore;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

    private Notification push(String... keysAndValues) {
        grantLocationAt(-33.87, 151.21);
        Bundle data = new Bundle();
        // Keys sit at even positions with their values after them, so an odd count throws on the
        // last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Only the first notification posted is returned, and each test here sends a single push
        // through this helper.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    private void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // The notification opens MainActivity first; the screen the push points at is taken by the
        // caller.
        follow(MainActivity.class);
    }

    /** A refreshed push token is stored as the device id. */
    @Test
    public void storesANewToken() {
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        assertEquals("token-2", PrefStore.getDeviceId(app));
    }

    /** A shop_detail push with a track code shows its message, sends the code to the tracker and opens the shop. */
    @Test
    public void shopDetailPushTracksAndOpensTheShop() throws Exception {
        Notification shown = push("type", "shop_detail", "shop_id", "2", "shop_name", "Night Owl Barbers",
                "message", "Walk in now", "promo_code", "", "track_code", "TC42");
        assertEquals("Night Owl Barbers", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Walk in now", shown.extras.getString(Notification.EXTRA_TEXT));
        tap(shown);
        DetailActivity shop = follow(DetailActivity.class);
        waitFor("the shop", () -> textOf(shop.findViewById(R.id.shopName)).equals("Night Owl Barbers\n"));
        waitFor("the tracker call", () -> {
            // Locked on the backend's data, which the backend's own threads change while the
            // tracker call is served.
            synchronized (backend.db) {
                return backend.db.optJSONArray("trackers").optJSONObject(0).optString("code").equals("TC42");
            }
        });
    }

    /** 51 pushes, so some reuse one of the 50 notification ids: each notification shown opens its own push's shop. */
    @Test
    public void notificationReusingAnIdOpensItsOwnPush() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The shop number doubles as shopId and title, so each notification can be matched to the
        // push that made it.
        for (int shop = 1; shop <= 51; shop++) {
            Bundle data = new Bundle();
            data.putString("type", "shop_detail");
            data.putString("shop_id", String.valueOf(shop));
            data.putString("shop_name", "Shop " + shop);
            service.onMessageReceived(new RemoteMessage(data));
        }
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
            // Each notification's title must match the shopId of the intent it keeps, so a reused
            // id never opens another push's shop.
            assertEquals(shown.extras.getString(Notification.EXTRA_TITLE), "Shop " + opens.getIntExtra("shopId", 0));
        }
    }

    /** An add_reservation push opens the shop, then its queue with the promo code. */
    @Test
    public void addReservationPushOpensShopThenQueueWithPromo() throws Exception {
        tap(push("type", "add_reservation", "shop_id", "1", "shop_name", "Harbour Cuts", "message", "10% off",
                "promo_code", "WELCOME10", "track_code", ""));
        // The queue intent is taken first and the shop detail after it.
        Intent queue = shadowOf(app).getNextStartedActivity();
        assertEquals(QueueActivity.class.getName(), queue.getComponent().getClassName());
        assertEquals(1, queue.getIntExtra("shopId", 0));
        assertEquals("WELCOME10", queue.getStringExtra("promoCode"));
        Intent below = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), below.getComponent().getClassName());
        assertEquals(1, below.getIntExtra("shopId", 0));
    }

    /** A track_reservation push (decimal id) opens tracking of that booking. */
    @Test
    public void trackReservationPushOpensTracking() throws Exception {
        String token = loginNewUser("track@example.com");
        int resId = SatisfactionTest.booking(this, token);
        tap(push("type", "track_reservation", "shop_id", "1", "shop_name", "Harbour Cuts", "message", "Your booking",
                "reservation_id", String.valueOf(resId), "promo_code", "", "track_code", ""));
        TrackActivity track = follow(TrackActivity.class);
        waitFor("the booking", () -> ((TextView) track.findViewById(R.id.refTxt)).getText().toString()
                .equals(Integer.toHexString(resId)));
    }
}
