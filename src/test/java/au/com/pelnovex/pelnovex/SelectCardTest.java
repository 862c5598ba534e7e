/*
 * Tests the card payment screen, opened with a booking's JSON, its first purchase and a cancel
 * deadline in milliseconds. Paying with a card added from the screen must lead to a receipt
 * matching the backend's stored payment. Booking data without a shop currency must raise an alert
 * and close the screen. A declined saved card must leave the screen open and the purchase unpaid,
 * while the cash choice closes it at once.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class SelectCardTest extends TrackTestBase {

    /**
     * msToCancel of 0 means no deadline. The one-second idle lets work posted on the main looper
     * run before the tests assert.
     */
    private SelectCardActivity open(JSONObject res, long msToCancel) throws Exception {
        Intent intent = new Intent(app, SelectCardActivity.class).putExtra("msToCancel", msToCancel)
                .putExtra("resJson", res.toString()).putExtra("purchaseObj", res.getJSONArray("purchases").getJSONObject(0).toString());
        SelectCardActivity select = launch(SelectCardActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return select;
    }

    private static String item(Spinner spinner, int position) {
        return textOf(spinner.getAdapter().getView(position, null, spinner)).trim();
    }

    private void type(AddCardActivity add, int field, String text) {
        ((TextView) add.findViewById(field)).setText(text);
    }

    /** The countdown, a card added from this screen, paid, and the receipt. */
    @Test
    public void paysWithANewCardAndShowsTheReceipt() throws Exception {
        paid = true;
        JSONObject res = book(1, 1, 0);
        SelectCardActivity select = open(res, 600_000);
        // 600_000 ms is ten minutes, so the countdown reads 10:00, or 09:5x if a tick has already
        // passed.
        assertTrue(text(select, R.id.cancelTimeTxt), text(select, R.id.cancelTimeTxt).matches("Please pay to confirm in  (10:00|09:5\\d)"));
        assertTrue(textOf(select.findViewById(R.id.serviceLL)).contains("1 x Men's Haircut\nA$ 35.00\n"));
        // The total is 1.50 more than the single 35.00 service line.
        assertEquals("A$ 36.50", text(select, R.id.totalTxt));
        Spinner cards = select.findViewById(R.id.cardSpinner);
        assertEquals(2, cards.getCount());

        select.findViewById(R.id.useNewCardBtn).performClick();
        // Peeks the start intent without consuming it, so receiveResult can answer that very
        // request after the add-card screen finishes.
        Intent request = shadowOf(app).peekNextStartedActivity();
        AddCardActivity add = follow(AddCardActivity.class);
        assertEquals(View.VISIBLE, add.findViewById(R.id.cancelAlertLL).getVisibility());
        type(add, R.id.cardHolderTxt, "Test User");
        type(add, R.id.cardNumberTxt, "4242424242424242");
        type(add, R.id.monthYearTxt, "12/39");
        type(add, R.id.cvcTxt, "123");
        add.findViewById(R.id.addCardBtn).performClick();
        waitFor("the new card", add::isFinishing);
        shadowOf(select).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The newly added card becomes the selected spinner item, shown by its last four digits.
        assertEquals("**** **** **** 4242", item(cards, cards.getSelectedItemPosition()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        select.findViewById(R.id.payBtn).performClick();
        waitFor("the receipt", select::isFinishing);
        PaymentReceiptActivity receipt = follow(PaymentReceiptActivity.class);
        assertEquals("paid", purchaseStatus(res));
        assertEquals(res.getString("id"), text(receipt, R.id.refTxt));
        synchronized (backend.db) {
            // The receipt must show the id of the first payment the backend stored.
            assertEquals("Transaction ID: " + backend.db.getJSONArray("payments").getJSONObject(0).getInt("id"), text(receipt, R.id.transactionIdTxt));
        }
        assertEquals("A$ 36.50", text(receipt, R.id.amountTxt));
    }

    /** Booking data it cannot read (no shop currency): the screen says so and closes when told. */
    @Test
    public void unreadableBookingCloses() throws Exception {
        JSONObject res = book(1, 1, 0);
        // Removing currency from the shop object is what makes the booking unreadable to the
        // screen.
        res.getJSONObject("shop").remove("currency");
        SelectCardActivity select = open(res, 0);
        assertEquals("Unable to load the data. If the problem persists contact administrator.", alertMessage());
        pressOk();
        assertTrue(select.isFinishing());
    }

    /** A declined saved card shows the decline and stays; without a deadline cash is offered and pays in shop. */
    @Test
    public void declinedCardAndCash() throws Exception {
        JSONObject res = book(1, 1, 0);
        // Saves a second card through the API before the screen opens; the assertions below expect
        // this number to be declined.
        call("POST", "/api/stripe", token, new JSONObject().put("number", "5555555555554444").put("exp_month", "01")
                .put("exp_year", "39").put("cvc", "321").put("name", "Test User"));
        SelectCardActivity select = open(res, 0);
        // With msToCancel of 0, the deadline banner stays hidden.
        assertEquals(View.GONE, select.findViewById(R.id.cancelAlertLL).getVisibility());
        Spinner cards = select.findViewById(R.id.cardSpinner);
        waitFor("the saved card", () -> item(cards, cards.getSelectedItemPosition()).equals("**** **** **** 4444"));
        select.findViewById(R.id.payBtn).performClick();
        waitFor("the decline", () -> "Your card was declined.".equals(alertMessage()));
        pressOk();
        assertFalse(select.isFinishing());
        assertEquals("unpaid", purchaseStatus(res));

        assertEquals("Pay by Cash", item(cards, 2));
        cards.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("PAY IN SHOP", text(select, R.id.payBtn));
        select.findViewById(R.id.payBtn).performClick();
        // Asserted without waiting, so choosing cash closes the screen without a backend round
        // trip.
        assertTrue(select.isFinishing());
    }
}
