/*
 * Shared fixture for the tracking tests. book posts a reservation for tomorrow noon in the shop's
 * own zone through the same reservations API the queue screen uses. fetch, stored and
 * purchaseStatus read the reservation back, from that API or straight from backend state. track
 * launches TrackActivity with the reservation JSON, and press clicks a button of the shown dialog
 * and then drains the main looper. The backend's payment approval answers with the paid flag.
 */
package au.com.pelnovex.pelnovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.pelnovex.backend.StubBackend;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bookings made on the backend as the queue screen makes them, for tomorrow noon shop-local, and the screens that track and pay them. */
public abstract class TrackTestBase extends AppTestBase {
    /**
     * Returned by the backend's payment check; volatile so a value set by the test is seen
     * wherever that check runs.
     */
    protected volatile boolean paid;
    /**
     * Token of the single user created on the first book call and reused by every later call.
     */
    protected String token;
    /**
     * Tomorrow noon in the zone of the most recently booked shop; each book call resets it.
     */
    protected ZonedDateTime noon;

    @Override
    protected StubBackend createBackend() {
        return new StubBackend() {
            @Override
            protected boolean paymentApproved(JSONObject purchase) {
                return paid;
            }
        };
    }

    /** Books the services (id, num pairs) as a new user. */
    protected JSONObject book(int shopId, int... idNum) throws Exception {
        if (token == null) token = loginNewUser("track@example.com");
        String zone;
        synchronized (backend.db) {
            // shopId counts from 1: shop 1 is index 0 of the backend's shops.
            zone = backend.db.getJSONArray("shops").getJSONObject(shopId - 1).getString("timezone");
        }
        // Seconds are left as they are, but the requested_time pattern below drops them.
        noon = ZonedDateTime.now(ZoneId.of(zone)).plusDays(1).withHour(12).withMinute(0);
        JSONArray services = new JSONArray();
        for (int i = 0; i < idNum.length; i += 2) services.put(new JSONObject().put("id", idNum[i]).put("num", idNum[i + 1]));
        // requested_time is the noon instant in UTC, e.g. noon in a +10:00 zone becomes 02:00 on
        // the same day.
        JSONObject body = new JSONObject().put("services", services).put("num_services", "1").put("payment_method", "Cash")
                .put("requested_time", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(noon.withZoneSameInstant(ZoneOffset.UTC)))
                .put("time_type", "user_selected").put("type", "android").put("add_purchase", 1);
        return call("POST", "/api/shops/" + shopId + "/reservations", token, body).getJSONObject("reservation");
    }

    protected JSONObject fetch(JSONObject res) throws Exception {
        // The reservation id comes back as hex text, and the path takes its numeric value, e.g.
        // "1a" becomes 26.
        return call("GET", "/api/shops/" + res.getJSONObject("shop").getInt("id") + "/reservations/"
                + Long.parseLong(res.getString("id"), 16), token, null).getJSONObject("reservation");
    }

    /** The booking's row in the backend's state. */
    protected JSONObject stored(JSONObject res) {
        try {
            // Same hex parsing as fetch, matched against the numeric id column.
            long id = Long.parseLong(res.getString("id"), 16);
            synchronized (backend.db) {
                JSONArray all = backend.db.getJSONArray("reservations");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getLong("id") == id) return all.getJSONObject(i);
                }
            }
        } catch (JSONException e) {
            // JSON errors become assertion failures, so callers need not declare them.
            throw new AssertionError(e);
        }
        throw new AssertionError("no booking " + res);
    }

    protected String purchaseStatus(JSONObject res) throws Exception {
        int id = res.getJSONArray("purchases").getJSONObject(0).getInt("id");
        synchronized (backend.db) {
            JSONArray all = backend.db.getJSONArray("purchases");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i).getString("status");
            }
        }
        // null when no stored purchase has the reservation's first purchase id.
        return null;
    }

    /** Tracking opened as the queue screen (fromQueue) or the bookings list opens it. */
    protected TrackActivity track(JSONObject res, boolean fromQueue) throws Exception {
        Intent intent = new Intent(app, TrackActivity.class).putExtra("resJson", res.toString())
                .putExtra("shopId", res.getJSONObject("shop").getInt("id"));
        // The extra is only added when true, so bookings-list launches carry no such key.
        if (fromQueue) intent.putExtra("isFromQueueScreen", true);
        return launch(TrackActivity.class, intent);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void press(int button) {
        ((AlertDialog) shownDialog()).getButton(button).performClick();
        // Idling the main looper lets the click's handlers and any posted work finish before the
        // test continues.
        shadowIdle();
    }

    protected void pressOk() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    protected static void shadowIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
