/*
 * Covers QueueActivity, a shop's booking screen, through its four launch routes: a shop JSON, a
 * bare shop id, a promo code and a loyalty award. loyalUser books three visits at shop 1 and moves
 * the backend clock past them, so a reward is owed. tracking takes the TrackActivity that a
 * confirmed booking starts. Helpers from QueueTestBase pick services, choose times, confirm, and
 * read back the backend's bookings. The last test checks the five-minute rule for sending the
 * first free slot.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.PrefStore;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class QueueTest extends QueueTestBase {
    /**
     * Toast text shown when a promo code or a reward is accepted.
     */
    private static final String APPLIED = "Discount applied successfully";

    /** A user with three finished visits at shop 1, so both loyalty programs owe a reward. */
    static String loyalUser(AppTestBase test) throws Exception {
        String token = test.loginNewUser("loyal@example.com");
        // Tomorrow 10:00 in the SYD zone, converted to UTC and sent as "yyyy-MM-dd HH:mm".
        String at = LocalDate.now(SYD).plusDays(1).atTime(10, 0).atZone(SYD).withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        for (int i = 0; i < 3; i++) {
            // Three identical bookings of service 1; the keys are unquoted, which the org.json
            // parser accepts.
            test.call("POST", "/api/shops/1/reservations", token, new JSONObject("{services:[{id:1,num:0}]}").put("requested_time", at));
        }
        // Moving the backend clock forward lets the three bookings pass, so they count as finished
        // visits.
        test.backend.advanceClock(3 * 1440);
        return token;
    }

    /** The tracking screen the booking opened. */
    private Intent tracking() {
        // Booking is asynchronous, so this waits for a started activity without consuming it, then
        // takes it.
        waitFor("tracking", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent track = shadowOf(app).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), track.getComponent().getClassName());
        return track;
    }

    /** shopJson route: wait time, prices, travel times; the award popup's Claim Now applies the reward. */
    @Test
    public void shopJsonRouteShowsShopAndClaimsAward() throws Exception {
        loyalUser(this);
        // A stored position lets the screen work out the car, walking and bicycle travel times.
        PrefStore.setLatitude(app, "-33.8915");
        PrefStore.setLongitude(app, "151.2767");
        JSONObject sj = shop(1);
        QueueActivity q = launch(QueueActivity.class, new Intent(app, QueueActivity.class)
                .putExtra("shopId", 1).putExtra("shopJson", sj.toString()));
        assertEquals(Common.getWaitTimeStr(sj.getInt("wait_time")), text(q, R.id.waitTimeTxt));
        assertEquals("A$ 0.00", text(q, R.id.totalTxt));
        // Bicycle and walking times arrive later than the rest; the car time is checked once they
        // are in.
        waitFor("travel times", () -> !text(q, R.id.bicycleTxt).equals("-") && !text(q, R.id.walkTxt).equals("-"));
        assertEquals("16 mins", text(q, R.id.carTxt));
        assertEquals("1 hour 49 mins", text(q, R.id.walkTxt));
        assertEquals("36 mins", text(q, R.id.bicycleTxt));
        waitFor("award popup", () -> shownDialog().findViewById(R.id.claimNowBtn) != null);
        Dialog award = shownDialog();
        assertTrue(textOf(award.findViewById(R.id.awardDescription)).contains("Harbour Cuts Regulars"));
        award.findViewById(R.id.claimNowBtn).performClick();
        waitFor("reward applied", () -> APPLIED.equals(lastToast()));
        assertTrue(text(q, R.id.promoTxt).startsWith("LOYAL1U"));
        pick(q, "Men's Haircut");
        assertEquals("A$ 35.00", text(q, R.id.discountTxt));
        // The 35.00 discount cancels the 35.00 haircut, so the total stays at 0.00.
        assertEquals("A$ 0.00", text(q, R.id.totalTxt));
    }

    /** The shopId (push), promoCode and awardEntity routes fetch the shop; a code or reward is applied at once. */
    @Test
    public void shopIdPromoCodeAndAwardRoutesFetchTheShop() throws Exception {
        String token = loyalUser(this);
        QueueActivity q = launch(QueueActivity.class, new Intent(app, QueueActivity.class).putExtra("shopId", 4));
        // A subtotal of 0.00 shows that the fetched shop has been displayed.
        waitFor("shop 4", () -> text(q, R.id.subtotalTxt).equals("A$ 0.00"));
        assertNotEquals("-", text(q, R.id.waitTimeTxt));
        QueueActivity p = launch(QueueActivity.class, new Intent(app, QueueActivity.class)
                .putExtra("shopId", 1).putExtra("promoCode", "WELCOME10"));
        waitFor("promo applied", () -> APPLIED.equals(lastToast()));
        assertEquals("WELCOME10", text(p, R.id.promoTxt));
        JSONObject award = call("GET", "/api/me", token, null).getJSONObject("user")
                .getJSONArray("loyalty_progresses").getJSONObject(0);
        // Cleared so the earlier promo toast cannot satisfy the next wait.
        ShadowToast.reset();
        QueueActivity a = launch(QueueActivity.class, new Intent(app, QueueActivity.class).putExtra("awardEntity", award.toString()));
        waitFor("reward applied", () -> APPLIED.equals(lastToast()));
        assertEquals(award.getString("discount_code"), text(a, R.id.promoTxt));
    }

    /** No service is refused; the chosen time is booked, tracking opens; a second booking is asked about first. */
    @Test
    public void confirmBooksChosenTimeAndOpensTracking() throws Exception {
        loginNewUser("book@example.com");
        QueueActivity q = queue(1);
        confirm(q);
        // Confirming with no service picked is refused with this alert, and the reservation count
        // at the end shows nothing was booked.
        assertEquals("Please select at-least one service", alertMessage());
        shownDialog().dismiss();
        pick(q, "Men's Haircut");
        chooseTime(q, 1, "10:30 AM");
        confirm(q);
        Intent track = tracking();
        assertEquals("user_selected", booking(0).getString("time_type"));
        // The chosen slot must reach the backend as tomorrow 10:30 in SYD, in epoch milliseconds.
        assertEquals(LocalDate.now(SYD).plusDays(1).atTime(10, 30).atZone(SYD).toInstant().toEpochMilli(),
                booking(0).getLong("requested_ms"));
        // Tracking receives the booking with its id in hex.
        assertEquals(Long.toHexString(booking(0).getLong("id")), new JSONObject(track.getStringExtra("resJson")).getString("id"));
        confirm(q);
        waitFor("existing booking prompt", () -> alertMessage().startsWith("You have an existing reservation"));
        yes();
        tracking();
        // Answering yes books again, leaving two reservations.
        assertEquals(2, backend.db().getJSONArray("reservations").length());
    }

    /** With no chosen time the first free slot goes as first_time_slot when 5 or more minutes away, else no time goes. */
    @Test
    public void firstSlotSentOnlyWhenFiveMinutesAway() throws Exception {
        loginNewUser("slot@example.com");
        clockAt(1, 12, 2);
        QueueActivity q = queue(1);
        pick(q, "Men's Haircut");
        // With the clock at 12:02, the first free slot is 12:15 PM, 13 minutes ahead, so it is
        // sent as first_time_slot.
        assertTrue(text(q, R.id.timeTxt).endsWith("12:15 PM"));
        confirm(q);
        tracking();
        assertEquals("first_time_slot", booking(0).getString("time_type"));
        assertEquals(booking(0).getLong("start_ms"), booking(0).getLong("requested_ms"));
        // A fresh user, so no existing-reservation prompt interrupts the second booking.
        loginNewUser("slot2@example.com");
        clockAt(1, 12, 12);
        QueueActivity r = queue(1);
        pick(r, "Men's Haircut");
        confirm(r);
        tracking();
        // At 12:12 the first slot is under five minutes away, so time_type goes empty.
        assertEquals("", booking(1).getString("time_type"));
    }
}
