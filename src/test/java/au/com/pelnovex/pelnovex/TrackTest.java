/*
 * Exercises TrackActivity on bookings made through TrackTestBase. It covers the tracked details,
 * pull-to-refresh and timed polling, the navigate, dial and policy actions, and cancelling by the
 * user. Other tests move the backend clock and the main looper to reach a final status.
 * assertFinal then proves polling has stopped by changing the shop phone and confirming the screen
 * never picks it up. The confirmation and late-time tests check which dialog button keeps the
 * booking and which cancel_reason each choice leaves on the stored row.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.PrefStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TrackTest extends TrackTestBase {

    /**
     * Writes the phone of the first five backend shops, so whichever shop a booking uses shows it;
     * the phone label then reveals when fresh data has been loaded.
     */
    private void setPhone(String phone) throws Exception {
        synchronized (backend.db) {
            for (int i = 0; i < 5; i++) backend.db.getJSONArray("shops").getJSONObject(i).put("phone", phone);
        }
    }

    /** Times, children, address, total, countdown; refresh and polling; navigate, call, policy, cancel. */
    @Test
    public void tracksABooking() throws Exception {
        // Shop 1 with service 1 (num 0) and service 5 (num 2); the two of service 5 come back as
        // the two children checked below.
        JSONObject res = book(1, 1, 0, 5, 2);
        PrefStore.setLatitude(app, "-33.87");
        PrefStore.setLongitude(app, "151.2");
        TrackActivity a = track(res, false);
        // Not opened from the queue screen, so no confirmation prompt appears.
        assertNull(shownDialog());
        assertEquals(res.getString("id"), text(a, R.id.refTxt));
        assertEquals(DateTimeFormatter.ofPattern("EEE, d MMM, hh:mm a", Locale.US).format(noon), text(a, R.id.scheduleTimeTxt));
        assertEquals(View.GONE, a.findViewById(R.id.hourLLView).getVisibility());
        ViewGroup children = a.findViewById(R.id.childBookingLL);
        // Three rows: one ahead of the two child bookings, hence the i + 1 offset in the loop.
        assertEquals(3, children.getChildCount());
        JSONArray kids = res.getJSONArray("children");
        for (int i = 0; i < 2; i++) {
            assertEquals("Kids Cut (under 12)\n" + Common.convertUtcToShopTime(kids.getJSONObject(i).getString("reported_wait_time"),
                    "hh:mm a", "Australia/Sydney") + "\n", textOf(children.getChildAt(i + 1)));
        }
        assertEquals("Wynyard Arcade\n5/320, George St, Sydney 2000", text(a, R.id.addressLbl));
        assertTrue(text(a, R.id.totalTxt).endsWith(" 89.50"));
        assertEquals("PAY NOW", text(a, R.id.payBtn));
        // The double space is part of the shown text; minutes 14 or 15 allow the countdown to tick
        // during setup.
        assertTrue(text(a, R.id.cancelTimeTxt), text(a, R.id.cancelTimeTxt).matches("Please pay to confirm in  1[45]:\\d\\d"));

        setPhone("+61290000001");
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, as a swipe gesture would trigger it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swipeView))).onRefresh();
        waitFor("the refresh", () -> text(a, R.id.phoneLbl).equals("+61290000001"));
        setPhone("+61290000002");
        // Two minutes of main-looper time let the timed poll run, and it shows the second phone
        // without a refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitFor("the poll", () -> text(a, R.id.phoneLbl).equals("+61290000002"));

        a.findViewById(R.id.navigateBtn).performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        // saddr is the user position stored above; daddr is the shop's coordinates.
        assertEquals("http://maps.google.com/maps?saddr=-33.87,151.2&daddr=-33.8662,151.2071", maps.getDataString());
        a.findViewById(R.id.phoneBtn).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+61290000002", dial.getDataString());
        a.findViewById(R.id.cancelPolicy).performClick();
        assertEquals("Cancellations and refund permitted 02:00 hours prior. Refunds will be automatically processed to your card.", alertMessage());
        pressOk();

        a.findViewById(R.id.cancelBtn).performClick();
        assertEquals("Are you sure want to cancel it?", alertMessage());
        // The user's own cancel leaves an empty cancel_reason, unlike the declined reasons set by
        // the prompts in other tests.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the cancel", a::isFinishing);
        assertEquals("Reservation is cancelled", lastToast());
        assertEquals("cancelled", stored(res).getString("status"));
        assertEquals("", stored(res).getString("cancel_reason"));
    }

    /**
     * Waits for the status label, then checks that the screen is locked: progress hidden, and
     * cancel and refresh disabled. It then changes the shop phone and runs three minutes of looper
     * time. The phone label must keep its old value, which shows that no further poll reloaded the
     * booking.
     */
    private void assertFinal(TrackActivity a, String status) throws Exception {
        waitFor(status, () -> text(a, R.id.statusLbl).equals(status));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressView).getVisibility());
        assertFalse(a.findViewById(R.id.cancelBtn).isEnabled());
        assertFalse(a.findViewById(R.id.swipeView).isEnabled());
        setPhone("+61290000009");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        settle();
        assertFalse(text(a, R.id.phoneLbl).equals("+61290000009"));
    }

    /** A shop without payments shows a disabled CONFIRMED and no countdown; in_progress is final. */
    @Test
    public void finalStatusStopsPolling() throws Exception {
        // Shop 2 takes no payments, so the pay button reads CONFIRMED and no pay countdown shows.
        JSONObject res = book(2, 7, 0);
        TrackActivity a = track(res, false);
        assertEquals("CONFIRMED", text(a, R.id.payBtn));
        assertFalse(a.findViewById(R.id.payBtn).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.cancelAlertLL).getVisibility());
        // Moves the backend clock one minute past the booked noon; for example, 1380 minutes
        // before noon becomes an advance of 1381. The looper advance then lets a poll fetch the
        // in-progress status.
        backend.advanceClock(Duration.between(ZonedDateTime.now(), noon).toMinutes() + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFinal(a, "In Progress");
        assertEquals("CONFIRMED", text(a, R.id.payBtn));
    }

    /** A booking without a purchase: a tap on the total opens nothing. */
    @Test
    public void totalOfABookingWithoutPurchase() throws Exception {
        JSONObject res = book(2, 7, 0);
        synchronized (backend.db) {
            // The stored row loses its purchase_id and the passed JSON gets an empty purchases
            // list, so neither source offers a purchase to open.
            stored(res).remove("purchase_id");
        }
        TrackActivity a = track(res.put("purchases", new JSONArray()), false);
        settle();
        a.findViewById(R.id.totalTxt).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The unpaid countdown runs to delete_unpaid_at_datetime, then reloads and shows the system cancel. */
    @Test
    public void unpaidCountdownEndsInTheSystemCancel() throws Exception {
        synchronized (backend.db) {
            // A one-minute pay window makes the countdown start at 00 or 01 minutes.
            backend.db.getJSONArray("shops").getJSONObject(0).put("time_to_pay_minutes", 1);
        }
        TrackActivity a = track(book(1, 1, 0), false);
        settle();
        assertTrue(text(a, R.id.cancelTimeTxt).matches("Please pay to confirm in  0[01]:\\d\\d"));
        // Two backend minutes pass the pay deadline; 65 looper seconds let the countdown reach
        // zero and reload.
        backend.advanceClock(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertFinal(a, "Cancelled");
        assertEquals("CANCELLED", text(a, R.id.payBtn));
        assertFalse(a.findViewById(R.id.payBtn).isEnabled());
        assertEquals("Reservation was cancelled automatically because amount A$36.50 wasn't paid in 1 minutes after making reservation",
                text(a, R.id.cancelTimeTxt));
    }

    /** The shop's confirmation message, only from the queue screen: Yes keeps, No cancels with declined_confirmation. */
    @Test
    public void confirmationPrompt() throws Exception {
        JSONObject res = book(1, 1, 0);
        // On this prompt the negative button keeps the booking and the positive one cancels it.
        track(res, true);
        assertEquals("Please arrive 5 minutes before your booking time. Is this booking OK?", alertMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertEquals("pending", stored(res).getString("status"));
        TrackActivity a = track(res, true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFinal(a, "Cancelled");
        assertEquals("declined_confirmation", stored(res).getString("cancel_reason"));
        assertEquals("Reservation is cancelled", lastToast());
    }

    /**
     * Sets the stored start to the requested time plus minutes and the end to one hour after the
     * request, then refetches. The app therefore sees the allocated time late by that many
     * minutes.
     */
    private JSONObject late(JSONObject res, int minutes) throws Exception {
        synchronized (backend.db) {
            JSONObject row = stored(res);
            row.put("start_ms", row.getLong("requested_ms") + minutes * 60_000L).put("end_ms", row.getLong("requested_ms") + 3_600_000L);
        }
        return fetch(res);
    }

    /** Late by more than delay_booking_notification_time (15): Accept sends accept_late_time, Cancel declined_late_time. */
    @Test
    public void lateTimePrompt() throws Exception {
        // The Brisbane zone avoids a daylight-saving shift between the booked day and today.
        synchronized (backend.db) { // no daylight saving: the app reads the reported time of day on today's offset
            backend.db.getJSONArray("shops").getJSONObject(0).put("timezone", "Australia/Brisbane");
        }
        JSONObject res = book(1, 1, 0);
        // Late by 15 is not more than the threshold, so no prompt appears; 30 is, and the message
        // names 12:30 PM.
        track(late(res, 15), false);
        assertNull(shownDialog());
        track(late(res, 30), false);
        assertEquals("We could not allocated your requested time, you have been assigned the next available at 12:30 PM."
                + " If this is not suitable please cancel.", alertMessage());
        // Here negative accepts the later time and positive cancels.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor("the accept", () -> stored(res).optInt("is_accept_late_time") == 1);
        track(fetch(res), false);
        assertNull(shownDialog());
        // Clears the accepted flag so the prompt appears again for the cancel path.
        synchronized (backend.db) {
            stored(res).put("is_accept_late_time", 0);
        }
        TrackActivity a = track(fetch(res), false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFinal(a, "Cancelled");
        assertEquals("declined_late_time", stored(res).getString("cancel_reason"));
    }
}
