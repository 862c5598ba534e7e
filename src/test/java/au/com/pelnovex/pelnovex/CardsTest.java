/*
 * Exercises the saved-card screens against the stub backend. A card is stored through the API and
 * listed by ListCardActivity, a second is added in AddCardActivity from a simulated card.io scan,
 * and the first is deleted through a confirm dialog. Results between activities are handed back by
 * hand with Robolectric's receiveResult, and backend.db is read under its own lock to check what
 * the server kept.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.card.payment.CreditCard;

import java.time.Duration;
import java.time.Year;

import org.json.JSONObject;
import org.junit.Test;

public class CardsTest extends AppTestBase {

    /**
     * Counts the cards held by the stub backend, holding backend.db's monitor while it reads.
     */
    private int storedCards() throws Exception {
        synchronized (backend.db) {
            return backend.db.getJSONArray("cards").length();
        }
    }

    /** Saved cards listed, one added from a card.io scan (grouped in fours), one deleted after confirming. */
    @Test
    public void listsAddsByScanAndDeletesCards() throws Exception {
        String token = loginNewUser("cards@example.com");
        // The two-digit current year plus three keeps the expiry in the future; a year ending in
        // 25 gives 28.
        String year = String.valueOf(Year.now().getValue() % 100 + 3);
        call("POST", "/api/stripe", token, new JSONObject().put("number", "4242424242424242").put("cvc", "123")
                .put("exp_month", "01").put("exp_year", year).put("name", "Test User"));
        ListCardActivity list = launch(ListCardActivity.class);
        RecyclerView cards = list.findViewById(R.id.cardListView);
        // The list shows only the last four digits, masked in groups of four.
        waitFor("the saved card", () -> textOf(cards).equals("**** **** **** 4242\n"));

        list.findViewById(R.id.addCardBtn).performClick();
        // Peeking leaves the intent queued for follow. The intent is also kept so that the add
        // screen's result can later be delivered back to the list.
        Intent addIntent = shadowOf(list).peekNextStartedActivityForResult().intent;
        AddCardActivity add = follow(AddCardActivity.class);
        add.findViewById(R.id.scanCardBtn).performClick();
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("io.card.payment.CardIOActivity", scan.getComponent().getClassName());
        // Delivers a card.io scan result under its scanResult extra. Its expiry month and year are
        // zero, so the expiry is typed in below.
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("io.card.payment.scanResult",
                new CreditCard("5555555555554444", 0, 0, null, null, null)));
        // The scanned number is shown in groups of four, joined by dashes.
        assertEquals("5555-5555-5555-4444", ((TextView) add.findViewById(R.id.cardNumberTxt)).getText().toString());
        ((TextView) add.findViewById(R.id.cardHolderTxt)).setText("Test User");
        ((TextView) add.findViewById(R.id.monthYearTxt)).setText("02/" + year);
        ((TextView) add.findViewById(R.id.cvcTxt)).setText("321");
        // Advances the main looper by one second, so any delayed main-thread work pending so far
        // has run before the add button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        add.findViewById(R.id.addCardBtn).performClick();
        waitFor("the card to be stored", add::isFinishing);
        // The card added through the API and the scanned one.
        assertEquals(2, storedCards());
        // Robolectric does not route a finished activity's result to its caller, so the add
        // screen's result code and data are passed to the list here.
        shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor("the new card", () -> textOf(cards).equals("**** **** **** 4242\n**** **** **** 4444\n"));

        // Row 0 is the 4242 card, and the confirm dialog's positive button carries out the delete.
        cards.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = (AlertDialog) shownDialog();
        assertEquals("Are you sure want to delete this card?", alertMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the card to go", () -> textOf(cards).equals("**** **** **** 4444\n"));
        assertEquals("Card is successfully deleted", lastToast());
        // Only the scanned card is left on the server.
        synchronized (backend.db) {
            assertEquals("4444", backend.db.getJSONArray("cards").getJSONObject(0).getString("card_last_digits"));
        }
    }
}
