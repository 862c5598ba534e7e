/*
 * Drives AddCardActivity's form through its EditText fields and its add button. Characters are
 * appended one at a time to the expiry field to exercise its formatting, and submit clicks the
 * button, then reads and clears the error of one field so each check sees only its own message.
 * The second test signs a user up and checks the alert built from the server's field errors.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;

public class AddCardTest extends AppTestBase {
    private AddCardActivity screen;

    private EditText field(int id) {
        return screen.findViewById(id);
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            // Each append is a separate edit, as a keystroke would be, so formatting runs after
            // every character.
            field(R.id.monthYearTxt).getText().append(key);
        }
    }

    private String submit(int idWithError) {
        // Moves the main looper's clock a second ahead before clicking, running anything posted
        // with a delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.addCardBtn).performClick();
        CharSequence error = field(idWithError).getError();
        field(idWithError).setError(null);
        // Clearing the error means a later submit that sets none returns "null" from
        // String.valueOf.
        return String.valueOf(error);
    }

    /** Expiry typed as MM/YY gets its "/" and leading zero, and a "/" typed early stays as typed; each field is checked in turn before anything is sent. */
    @Test
    public void formatsExpiryAndChecksFields() throws Exception {
        screen = launch(AddCardActivity.class);
        EditText expiry = field(R.id.monthYearTxt);
        type("1");
        assertEquals("1", expiry.getText().toString());
        type("2");
        assertEquals("12/", expiry.getText().toString());
        type("30");
        assertEquals("12/30", expiry.getText().toString());
        // A complete MM/YY moves focus on to the CVC field.
        assertTrue(field(R.id.cvcTxt).hasFocus());
        // Deleting from "12/30" back to "12" ends as "1": removing the slash also removes the
        // digit before it.
        expiry.getText().delete(2, 5);
        assertEquals("1", expiry.getText().toString());
        expiry.setText("");
        type("7");
        assertEquals("07/", expiry.getText().toString());
        expiry.setText("");
        type("1/");
        assertEquals("1/", expiry.getText().toString());
        expiry.setText("12/");
        expiry.getText().delete(1, 2);
        assertEquals("1/", expiry.getText().toString());

        expiry.setText("");
        assertEquals("Please add card holder name", submit(R.id.cardHolderTxt));
        field(R.id.cardHolderTxt).setText("Test User");
        assertEquals("Please add card number", submit(R.id.cardNumberTxt));
        field(R.id.cardNumberTxt).setText("4242424242424242");
        assertEquals("Please add expiry month and year", submit(R.id.monthYearTxt));
        // Typed from empty this becomes "12/3", which is still rejected as incomplete.
        type("123");
        assertEquals("Please add expiry MM/YY in mentioned format", submit(R.id.monthYearTxt));
        expiry.setText("12345");
        assertEquals("Please add expiry MM/YY in mentioned format", submit(R.id.monthYearTxt));
        expiry.setText("12/30");
        assertEquals("Please add CVC/CVV", submit(R.id.cvcTxt));
        // Waits out any request already sent, then checks that no card reached the backend; the
        // read locks db itself.
        settle();
        synchronized (backend.db) {
            assertEquals(0, backend.db.getJSONArray("cards").length());
        }
    }

    /** The server's 422 field errors (number, cvc, exp_month, exp_year) are shown one per line. */
    @Test
    public void showsEachServerFieldError() throws Exception {
        loginNewUser("badcard@example.com");
        screen = launch(AddCardActivity.class);
        field(R.id.cardHolderTxt).setText("Test User");
        field(R.id.cardNumberTxt).setText("4242424242424241");
        // Each value is chosen to trip one of the four server checks in the asserted message.
        field(R.id.monthYearTxt).setText("13/00");
        field(R.id.cvcTxt).setText("1");
        // The returned error is ignored; submit is used here only to click.
        submit(R.id.cvcTxt);
        waitFor("the errors", () -> alertMessage() != null);
        assertEquals("Your card number is incorrect.\nYour card's security code is invalid.\n"
                + "Your card's expiration month is invalid.\nYour card has expired.\n", alertMessage());
    }
}
