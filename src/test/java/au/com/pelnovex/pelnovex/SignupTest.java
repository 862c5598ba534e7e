/*
 * Drives the sign-up page of AuthActivity through each validation error in form order. After each
 * missing or bad field it taps the sign-up button and checks the error set on that field, then
 * fills a valid form and submits it. Once the activity finishes and forwards to the card list, it
 * checks the backend's stored user (phone in international form), that the saved auth token is one
 * of the backend's tokens, and the saved email.
 */
package au.com.pelnovex.pelnovex;

import static au.com.pelnovex.pelnovex.LoginTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import au.com.pelnovex.utils.PrefStore;

import org.json.JSONObject;
import org.junit.Test;

public class SignupTest extends AppTestBase {
    /**
     * Sign-up page under test; it must be set before check is called, since check reads it.
     */
    private View page;

    /**
     * Submits the form and asserts the error shown on field id; earlier fields are filled first so
     * the expected error lands on this one.
     */
    private void check(int id, String error) {
        page.findViewById(R.id.signupBtn).performClick();
        assertEquals(error, field(page, id).getError().toString());
    }

    /** The form's checks (names, email, password, an AU phone number), then the account is made, logged in and nextUrl "cardList" opens. */
    @Test
    public void signsUpAndLogsIn() throws Exception {
        AuthActivity a = launch(AuthActivity.class, new Intent(app, AuthActivity.class).putExtra("nextUrl", "cardList"));
        page = LoginTest.page(a, 1);
        check(R.id.firstNameTxt, "First Name can't be empty");
        field(page, R.id.firstNameTxt).setText("Sam");
        check(R.id.lastNameTxt, "Last Name can't be empty");
        field(page, R.id.lastNameTxt).setText("Lee");
        check(R.id.emailTxt, "Email can't be empty");
        field(page, R.id.emailTxt).setText("sam.example.com");
        check(R.id.emailTxt, "Email is not valid");
        field(page, R.id.emailTxt).setText("sam@example.com");
        check(R.id.passTxt, "Password can't be empty");
        field(page, R.id.passTxt).setText("secret9");
        check(R.id.phoneTxt, "Enter valid phone number");
        // A too-short number gets the same error as an empty one.
        field(page, R.id.phoneTxt).setText("0412");
        check(R.id.phoneTxt, "Enter valid phone number");
        field(page, R.id.phoneTxt).setText("0412 345 678");
        page.findViewById(R.id.signupBtn).performClick();
        waitFor("login", a::isFinishing);
        follow(ListCardActivity.class);
        // Backend state is read under its lock, as every other access in these tests does; the new
        // account is the first entry of users.
        synchronized (backend.db) {
            JSONObject user = backend.db.getJSONArray("users").getJSONObject(0);
            // The local mobile 0412 345 678 is expected back as +61412345678: spaces removed and
            // the leading 0 replaced by +61.
            assertEquals("+61412345678", user.getString("phone"));
            assertEquals("Sam Lee secret9", user.getString("first_name") + " " + user.getString("last_name") + " " + user.getString("password"));
            assertTrue(backend.db.getJSONObject("tokens").has(PrefStore.getAuthToken(app)));
        }
        assertEquals("sam@example.com", PrefStore.getEmail(app));
    }
}
