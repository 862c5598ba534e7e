/*
 * Drives payment of a booking from the tracking screen's pay button. checkout clicks it, follows
 * the PaymentActivity, downloads the page its WebView was told to load, pulls the redirect target
 * out of that page and hands it to the WebView client, then reads and closes the resulting alert.
 * The backend's paid flag, inherited from the base class, decides whether that redirect reports a
 * decline or a payment. The second test pays through the API instead and checks the itemised
 * details screen.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class PaymentTest extends TrackTestBase {

    /** Opens checkout from PAY NOW and hands the WebView the redirect the backend's checkout page answers. */
    private String checkout(TrackActivity track) throws Exception {
        track.findViewById(R.id.payBtn).performClick();
        // Peeked, not taken, so follow below can still consume this intent while its purchaseId
        // stays readable for the return value.
        Intent intent = shadowOf(app).peekNextStartedActivity();
        PaymentActivity payment = follow(PaymentActivity.class);
        WebView web = payment.findViewById(R.id.paymentWebView);
        waitFor("the checkout page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The checkout page is fetched directly over HTTP, since the WebView under test does not
        // load pages itself.
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Captures everything after "url=" up to the next double quote, which is the redirect
        // target inside the page.
        Matcher redirect = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(page, redirect.find());
        // True means the app's client takes over the redirect instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.group(1)));
        String message = alertMessage();
        pressOk();
        assertTrue(payment.isFinishing());
        // Joining purchase id and alert text lets one assertEquals check both.
        return intent.getIntExtra("purchaseId", 0) + " " + message;
    }

    /** Stripe checkout in PaymentActivity, declined then paid, told by its redirect. */
    @Test
    public void paysFromTheCheckoutRedirect() throws Exception {
        JSONObject res = book(1, 1, 0);
        TrackActivity track = track(res, false);
        int purchaseId = res.getJSONArray("purchases").getJSONObject(0).getInt("id");
        // paid is still false here, so the first checkout is declined and the purchase stays
        // unpaid.
        assertEquals(purchaseId + " Payment is not successful. Please try again later.", checkout(track));
        assertEquals("unpaid", purchaseStatus(res));
        paid = true;
        assertEquals(purchaseId + " Payment is successful. It may take a while to reflect your payment.", checkout(track));
        assertEquals("paid", purchaseStatus(res));
    }

    /** A paid booking's PAID button opens its itemised payment details. */
    @Test
    public void showsThePaymentDetailsOfAPaidBooking() throws Exception {
        paid = true;
        JSONObject res = book(1, 1, 0, 5, 2);
        // A card is registered through the API and then charged, so the booking is paid before the
        // tracking screen opens.
        JSONObject card = new JSONObject().put("number", "4242424242424242").put("exp_month", "12").put("exp_year", "39")
                .put("cvc", "123").put("name", "Test User");
        int cardId = call("POST", "/api/stripe", token, card).getJSONObject("card").getInt("id");
        call("POST", "/api/purchases/" + res.getJSONArray("purchases").getJSONObject(0).getInt("id") + "/payments", token,
                new JSONObject().put("type", "stripe").put("card_id", cardId));
        // fetch re-reads the booking so the tracking screen sees it as paid and labels the button
        // PAID.
        TrackActivity track = track(fetch(res), false);
        assertEquals("PAID", text(track, R.id.payBtn));
        track.findViewById(R.id.payBtn).performClick();
        PaymentDetailsActivity details = follow(PaymentDetailsActivity.class);
        assertEquals(res.getString("id"), text(details, R.id.refTxt));
        String rows = textOf(details.findViewById(R.id.serviceLL));
        assertTrue(rows, rows.contains("1 x Men's Haircut\nA$ 35.00\n"));
        assertTrue(rows, rows.contains("2 x Kids Cut (under 12)\nA$ 50.00\n"));
        assertEquals("A$ 4.50", text(details, R.id.bookingFeeTxt));
        // 35.00 for one haircut plus 50.00 for two kids' cuts plus the 4.50 fee gives 89.50.
        assertEquals("A$ 89.50", text(details, R.id.totalTxt));
    }
}
