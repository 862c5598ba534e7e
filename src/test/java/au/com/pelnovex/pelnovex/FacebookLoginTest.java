/*
 * Covers login, sign-up and session renewal through Facebook on AuthActivity and ProfileActivity.
 * Each test puts the Facebook account JSON in place, through the facebook.account system property
 * or a direct API call. user() then checks that the token stored in PrefStore is known to the stub
 * backend before it reads back the user that was created.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import au.com.pelnovex.utils.PrefStore;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookLoginTest extends AppTestBase {
    /**
     * The Facebook profile used as the logged-in account in every test.
     */
    private static final String ACCOUNT = "{\"id\":\"fb77\",\"email\":\"fay@example.com\",\"first_name\":\"Fay\",\"last_name\":\"Book\"}";

    /**
     * Asserts that the stored auth token is one of the backend's tokens, then returns the first
     * stored user. It holds backend.db's lock for both reads.
     */
    private JSONObject user() throws Exception {
        synchronized (backend.db) {
            assertTrue(backend.db.getJSONObject("tokens").has(PrefStore.getAuthToken(app)));
            return backend.db.getJSONArray("users").getJSONObject(0);
        }
    }

    /** Facebook login on the LOGIN tab: the Facebook account is logged in on the backend and the session stored. */
    @Test
    public void logsInWithFacebook() throws Exception {
        System.setProperty("facebook.account", ACCOUNT);
        AuthActivity a = launch(AuthActivity.class);
        // The Facebook login button sits on the LOGIN tab, page 0.
        LoginTest.page(a, 0).findViewById(R.id.fbLoginBtn).performClick();
        waitFor("login", a::isFinishing);
        JSONObject u = user();
        assertEquals("fb77 fay@example.com Fay Book", u.getString("fbid") + " " + u.getString("email") + " "
                + u.getString("first_name") + " " + u.getString("last_name"));
        assertEquals("fb77", PrefStore.getFbId(app));
        assertEquals("fay@example.com", PrefStore.getEmail(app));
    }

    /** Facebook sign-up on the SIGNUP tab: a valid phone number is asked first and sent with the account. */
    @Test
    public void signsUpWithFacebookAndAPhone() throws Exception {
        System.setProperty("facebook.account", ACCOUNT);
        AuthActivity a = launch(AuthActivity.class);
        // The signup link on LOGIN switches to the SIGNUP tab, page 1.
        LoginTest.page(a, 0).findViewById(R.id.signupTxt).performClick();
        LoginTest.page(a, 1).findViewById(R.id.fbSignupBtn).performClick();
        // Waiting for the ccp view confirms that the dialog on screen is the phone dialog.
        waitFor("the phone dialog", () -> shownDialog().findViewById(R.id.ccp) != null);
        AlertDialog dialog = (AlertDialog) shownDialog();
        EditText phone = dialog.findViewById(R.id.phoneTxt);
        phone.setText("12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "12" is refused with a field error.
        assertEquals("Enter valid phone number", phone.getError().toString());
        // The same dialog stays open after the number is refused.
        assertSame(dialog, shownDialog());
        phone.setText("412 345 678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("login", a::isFinishing);
        JSONObject u = user();
        // The spaced national number reaches the backend as +61 followed by its digits.
        assertEquals("fb77 +61412345678", u.getString("fbid") + " " + u.getString("phone"));
    }

    /** Session renewal, Facebook branch: with a fbId stored, a 401 logs in again through Facebook and re-sends. */
    @Test
    public void renewsAFacebookSession() throws Exception {
        // Registers the account directly, so the Facebook login used for renewal finds this user
        // and this phone number.
        call("POST", "/api/authenticate-with-facebook", null, new JSONObject(ACCOUNT).put("fbid", "fb77").put("phone", "+61400000001"));
        PrefStore.setEmail(app, "fay@example.com");
        PrefStore.setFirstName(app, "Fay");
        PrefStore.setLastName(app, "Book");
        PrefStore.setFbId(app, "fb77");
        // The backend does not know this token, so the profile request gets a 401 and renewal
        // runs.
        PrefStore.setAuthToken(app, "stale");
        ProfileActivity p = launch(ProfileActivity.class);
        // The phone number can only appear once the request has been re-sent after logging in
        // again.
        waitFor("the profile", () -> LoginTest.text(p, R.id.phoneTxt).equals("+61400000001"));
        assertNotEquals("stale", PrefStore.getAuthToken(app));
        // Checks that the new token is one the backend issued.
        user();
    }
}
