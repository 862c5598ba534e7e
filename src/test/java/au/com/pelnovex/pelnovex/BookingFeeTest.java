/*
 * Drives QueueActivity's promo field and reads its fee, discount and total labels to check how the
 * booking fee and promo codes combine. apply enters a code, clicks the promo button and returns
 * only after a new toast appears, so each assertion reads figures recomputed after the server has
 * answered.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BookingFeeTest extends QueueTestBase {

    private void apply(QueueActivity q, String code) {
        // The toast count is taken before the click, so a toast left over from an earlier code
        // cannot end the wait at once.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) q.findViewById(R.id.promoTxt)).setText(code);
        q.findViewById(R.id.promoBtn).performClick();
        waitFor(code, () -> ShadowToast.shownToastCount() > toasts);
    }

    /** The promo code is checked by the server; an expired one is refused, a valid one discounts the total. */
    @Test
    public void promoCodeIsVerifiedAndDiscounts() throws Exception {
        loginNewUser("promo@example.com");
        QueueActivity q = queue(1);
        pick(q, "Men's Haircut", "Beard Trim");
        EditText promo = q.findViewById(R.id.promoTxt);
        promo.setText("SUMMER2020");
        // The keyboard's done action submits here, so both the editor path and the button path in
        // apply are exercised.
        promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("refusal", () -> "This promo code has expired.".equals(alertMessage()));
        // The refusal alert is closed first so that later dialog reads do not find it.
        shownDialog().dismiss();
        apply(q, "WELCOME10");
        // 51.00 = 55.00 − 5.50 + 1.50, the 1.50 being the single fee unit for the plain services
        // together.
        assertEquals("A$ 5.50", text(q, R.id.discountTxt));
        assertEquals("A$ 51.00", text(q, R.id.totalTxt));
    }

    /** Fixed fee per unit (family qty each, plain services one together), discounted items and fee-free coupons; percentage of the subtotal. */
    @Test
    public void bookingFeeRules() throws Exception {
        loginNewUser("fee@example.com");
        QueueActivity q = queue(1);
        pick(q, "Men's Haircut", "Beard Trim", "Kids Cut (under 12)", "Kids Cut (under 12)");
        // Three units of 1.50: one for haircut and beard trim together, and one for each kids cut.
        // 109.50 − 4.50 leaves 105.00 of services.
        assertEquals("A$ 4.50", text(q, R.id.bookingFeeTxt));
        assertEquals("A$ 109.50", text(q, R.id.totalTxt));
        apply(q, "KIDS20");
        pick(q);
        assertEquals("A$ 10.00", text(q, R.id.discountTxt));
        // 96.50 = 105.00 − 10.00 + 1.50. The fee falls by two units, one for each discounted kids
        // cut.
        assertEquals("A$ 1.50", text(q, R.id.bookingFeeTxt));
        assertEquals("A$ 96.50", text(q, R.id.totalTxt));
        apply(q, "FREEFEE");
        assertEquals("A$ 0.00", text(q, R.id.bookingFeeTxt));
        assertEquals("A$ 100.00", text(q, R.id.totalTxt));
        QueueActivity p = queue(2);
        pick(p, "Haircut", "Family Cut (per person)", "Family Cut (per person)");
        assertEquals("Booking Fee (5.0%)", text(p, R.id.bookingFeeLbl));
        // 4.00 is 5% of an 80.00 subtotal, and 84.00 = 80.00 + 4.00.
        assertEquals("A$ 4.00", text(p, R.id.bookingFeeTxt));
        assertEquals("A$ 84.00", text(p, R.id.totalTxt));
    }
}
