/*
 * Tests the bookings tab, HistoryFragment, inside MainActivity against the stub backend, whose
 * clock moves through advanceClock. morning and book set up bookings at shop 2. rows and tap,
 * together with the imported page, pull and text, read and drive the tab's RecyclerView. Tests
 * that change the default time zone rely on restorePhoneZone to set it back after each test.
 */
package au.com.pelnovex.pelnovex;

import static au.com.pelnovex.pelnovex.ShopsListTest.page;
import static au.com.pelnovex.pelnovex.ShopsListTest.pull;
import static au.com.pelnovex.pelnovex.ShopsListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.com.pelnovex.backend.StubBackend;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HistoryTest extends AppTestBase {

    /** Moves the backend to the next 09:00 in Sydney (the day before in UTC), so that a queue at the all-day shop 2 fits in the day. */
    static void morning(StubBackend backend) {
        // Example: at 14:20 Sydney time, nine o'clock today has passed, so the target is 09:00
        // tomorrow, 1120 minutes ahead. advanceClock takes minutes.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Australia/Sydney"));
        ZonedDateTime nine = now.withHour(9).withMinute(0);
        backend.advanceClock(Duration.between(now, nine.isAfter(now) ? nine : nine.plusDays(1)).toMinutes());
    }

    /**
     * Captured when the test instance is created, before any test body changes the default zone.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();

    @After
    public void restorePhoneZone() {
        TimeZone.setDefault(phoneZone);
    }

    /** A 15-minute walk-in booking at shop 2, made by the user through the API. */
    static JSONObject book(AppTestBase test, String token) throws Exception {
        // Books service 7 at shop 2 and returns the reservation object from the answer.
        return test.call("POST", "/api/shops/2/reservations", token, new JSONObject("{\"services\":[{\"id\":7}]}"))
                .getJSONObject("reservation");
    }

    private static int rows(View tab) {
        return ((RecyclerView) tab.findViewById(R.id.history_list_view)).getAdapter().getItemCount();
    }

    private Intent tap(RecyclerView list, int position) {
        // Scrolling first makes RecyclerView bind the row, and the wait confirms this before the
        // click.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The intent started by the row click.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Bookings tab on a phone in Sydney: logged-out text; after login two pages, rows on their own date, a tap opens tracking or satisfaction, a pull shows a new booking. */
    @Test
    public void bookingsTabPagesOpensTrackOrSatisfactionAndRefreshes() throws Exception {
        // With Sydney as the phone's zone, a 09:00 booking falls on the previous UTC day, which
        // the day check below relies on.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) screen.get().findViewById(R.id.viewpager)).setCurrentItem(0);
        View tab = page(screen.get(), HistoryFragment.class);
        assertEquals("Log-in to view past reservations", text(tab, R.id.no_record_msg));
        // Moves the clock to 09:00, so every booking made here lands inside the shop's day.
        morning(backend);
        String token = loginNewUser("history@example.com");
        // The first booking. After the 60 minutes below, its 15-minute slot is over, so it is
        // finished by the time the others are made.
        String finished = book(this, token).getString("id");
        backend.advanceClock(60);
        String newest = null;
        for (int i = 0; i < 5; i++) {
            newest = book(this, token).getString("id");
        }
        // Pausing and resuming makes the tab load again now that a user is logged in.
        screen.pause().resume();
        // Six bookings, over two pages of 5 and 1.
        waitFor("both pages", () -> rows(tab) == 6);
        RecyclerView list = tab.findViewById(R.id.history_list_view);
        long start;
        synchronized (backend.db) {
            // Reservation 0 in the backend is the finished booking. It is the oldest and is shown
            // last in the list.
            start = backend.db.getJSONArray("reservations").getJSONObject(0).getLong("start_ms");
        }
        list.scrollToPosition(5);
        // A one-element array lets the lambda pass the text it reads back out.
        String[] shown = new String[1];
        waitFor("the oldest row", () -> (shown[0] = text(list.findViewHolderForAdapterPosition(5).itemView, R.id.reservationAtTxt)) != null);
        SimpleDateFormat utcDay = new SimpleDateFormat("d MMM", Locale.US);
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Guards the test: the UTC day must differ from the local day, so the next check proves
        // that the row uses the phone's zone.
        assertNotEquals(utcDay.format(new Date(start)), new SimpleDateFormat("d MMM", Locale.US).format(new Date(start)));
        assertEquals(new SimpleDateFormat("EEE, d MMM, hh:mm a", Locale.US).format(new Date(start)), shown[0]);
        // Row 0 is the newest booking, still to come, and it opens tracking with the reservation
        // passed as JSON.
        Intent track = tap(list, 0);
        assertEquals(TrackActivity.class.getName(), track.getComponent().getClassName());
        assertEquals(newest, new JSONObject(track.getStringExtra("resJson")).getString("id"));
        Intent rate = tap(list, 5);
        assertEquals(SatisfactionActivity.class.getName(), rate.getComponent().getClassName());
        // The resId extra equals the string id read in base 16.
        assertEquals(Integer.parseInt(finished, 16), rate.getIntExtra("resId", 0));
        assertEquals("Night Owl Barbers", rate.getStringExtra("shopName"));
        // A seventh booking made behind the tab's back, which appears only after a pull.
        book(this, token);
        pull(tab);
        waitFor("the new booking", () -> rows(tab) == 7);
    }

    /** A booking without a purchase shows no price, also on the row that showed a paid-for booking's price before a pull. */
    @Test
    public void rowWithoutPurchaseShowsNoPrice() throws Exception {
        morning(backend);
        String token = loginNewUser("price@example.com");
        // add_purchase gives this booking a price on its row.
        call("POST", "/api/shops/2/reservations", token, new JSONObject("{\"services\":[{\"id\":7}],\"add_purchase\":1}"));
        View tab = page(launch(MainActivity.class), HistoryFragment.class);
        RecyclerView list = tab.findViewById(R.id.history_list_view);
        waitFor("the price", () -> !text(list.findViewHolderForAdapterPosition(0).itemView, R.id.priceTxt).isEmpty());
        book(this, token);
        pull(tab);
        // Waiting for row 1 as well makes sure the refreshed list has been bound.
        waitFor("the new booking", () -> rows(tab) == 2 && list.findViewHolderForAdapterPosition(1) != null);
        // Row 0 now holds the new booking, which has no purchase. Its price must be empty even
        // though row 0 showed a price before the pull.
        assertEquals("", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.priceTxt));
    }

    /** count: 5; a pull asks pageCount*currentPage while total is larger, and 5 again once above 30. */
    @Test
    public void pulledPageSizeGrowsThenDropsBackAboveThirty() throws Exception {
        morning(backend);
        book(this, loginNewUser("many@example.com"));
        synchronized (backend.db) {
            // Sixty copies of the first booking, ids 2000 to 2059, give 61 bookings in all.
            JSONArray all = backend.db.getJSONArray("reservations");
            for (int i = 0; i < 60; i++) {
                // Copying through toString gives each entry its own object before its id is
                // changed.
                all.put(new JSONObject(all.getJSONObject(0).toString()).put("id", 2000 + i));
            }
        }
        View tab = page(launch(MainActivity.class), HistoryFragment.class);
        // The first load shows two pages of 5.
        waitFor("two pages of 5", () -> rows(tab) == 10);
        // Each pull reloads, and the row counts are expected in this order. Past 30, the size
        // falls back to 5.
        for (int expected : new int[] {15, 30, 60, 5}) {
            pull(tab);
            waitFor(expected + " rows", () -> rows(tab) == expected);
        }
    }
}
