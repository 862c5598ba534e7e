/*
 * Tests email login on AuthActivity: field checks, server errors, storing the session in
 * PrefStore, the forgot-password dialog, and renewing an expired session from ProfileActivity. The
 * static helpers reach into the tabbed auth screen and are also used by FacebookLoginTest.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.com.pelnovex.utils.PrefStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTestBase {

    /** The LOGIN (0) or SIGNUP (1) tab's view. */
    static View page(AuthActivity a, int tab) {
        // Asks the pager's adapter for the fragment at that position and returns its view.
        return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter()).getItem(tab).getView();
    }

    static EditText field(View page, int id) {
        return page.findViewById(id);
    }

    /**
     * Fills in the LOGIN tab's email and password and presses its login button.
     */
    static void logIn(AuthActivity a, String email, String password) {
        field(page(a, 0), R.id.emailTxt).setText(email);
        field(page(a, 0), R.id.passTxt).setText(password);
        page(a, 0).findViewById(R.id.loginBtn).performClick();
    }

    /**
     * Searches depth first for the first EditText at or below v, and returns null when there is
     * none. The loop runs only for ViewGroups, so any other view ends the search at once.
     */
    static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editIn(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Field checks, the server's error, then a login that stores the session and opens nextUrl "profile". */
    @Test
    public void logsInAndOpensTheNextScreen() throws Exception {
        // Creates the account, then clears the session, so the screen starts logged out while the
        // user is still known to the backend.
        loginNewUser("me@example.com");
        PrefStore.destroySession(app);
        AuthActivity a = launch(AuthActivity.class, new Intent(app, AuthActivity.class).putExtra("nextUrl", "profile"));
        EditText email = field(page(a, 0), R.id.emailTxt), pass = field(page(a, 0), R.id.passTxt);
        View login = page(a, 0).findViewById(R.id.loginBtn);
        // Each click reports only the first failing check, in this order: empty email, invalid
        // email, empty password.
        login.performClick();
        assertEquals("Email can't be empty", email.getError().toString());
        email.setText("me@example");
        login.performClick();
        assertEquals("Email is not valid", email.getError().toString());
        email.setText("me@example.com");
        login.performClick();
        assertEquals("Password can't be empty", pass.getError().toString());
        pass.setText("wrong1");
        login.performClick();
        waitFor("the error", () -> "These credentials do not match our records.".equals(alertMessage()));
        // A refused login leaves no token.
        assertEquals("", PrefStore.getAuthToken(app));

        pass.setText("secret1");
        // Submits with the keyboard's done action instead of the button.
        pass.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("login", a::isFinishing);
        assertEquals("Successfully logged-in", lastToast());
        // The password is kept, which later lets an expired session be renewed.
        assertEquals("secret1", PrefStore.getPassword(app));
        // nextUrl "profile" makes the finished login open ProfileActivity.
        ProfileActivity profile = follow(ProfileActivity.class);
        waitFor("the profile", () -> text(profile, R.id.emailTxt).equals("me@example.com"));
    }

    /** The user leaves the login screen before the answer: the login still stores the session, quietly. */
    @Test
    public void answerAfterLeavingStoresTheSession() throws Exception {
        loginNewUser("gone@example.com");
        PrefStore.destroySession(app);
        // Built with a controller so the screen can be destroyed while the request is still in
        // flight.
        ActivityController<AuthActivity> screen = Robolectric.buildActivity(AuthActivity.class).setup();
        logIn(screen.get(), "gone@example.com", "secret1");
        // The screen is gone before the answer arrives.
        screen.pause().stop().destroy();
        waitFor("the session", () -> !PrefStore.getAuthToken(app).isEmpty());
        // Lets any work still queued run after the session is stored, while the activity is
        // destroyed.
        settle();
    }

    /** The forgot-password dialog confirms for a known email and shows the server's error for an unknown one. */
    @Test
    public void sendsAPasswordReset() throws Exception {
        loginNewUser("known@example.com");
        AuthActivity a = launch(AuthActivity.class);
        // Each pair is an email and the message expected for it.
        for (String[] c : new String[][]{{"known@example.com", "Password reset email is sent successfully, please check your inbox."},
                {"nobody@example.com", "We can't find a user with that e-mail address."}}) {
            // The dialog is opened again for each email.
            page(a, 0).findViewById(R.id.forgetPassTxt).performClick();
            AlertDialog dialog = (AlertDialog) shownDialog();
            // The dialog's only field is found by searching its window's view tree.
            editIn(dialog.getWindow().getDecorView()).setText(c[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(c[1], () -> c[1].equals(alertMessage()));
        }
        synchronized (backend.db) {
            // Only the known user gets a reset token.
            assertTrue(backend.db.getJSONArray("users").getJSONObject(0).has("reset_token"));
        }
    }

    /** A 401 logs in again with the stored email/password and re-sends; a wrong password opens the login screen. */
    @Test
    public void renewsTheSessionOrAsksForLogin() throws Exception {
        loginNewUser("renew@example.com");
        // The backend does not know this token, so the first request is answered with a 401.
        PrefStore.setAuthToken(app, "stale");
        ProfileActivity p = launch(ProfileActivity.class);
        // The profile appears once the stored email and password have logged in again and the
        // request has been re-sent.
        waitFor("the profile", () -> text(p, R.id.emailTxt).equals("renew@example.com"));
        String token = PrefStore.getAuthToken(app);
        assertNotEquals("stale", token);
        synchronized (backend.db) {
            assertTrue(backend.db.getJSONObject("tokens").has(token));
        }

        PrefStore.setAuthToken(app, "stale");
        // With a wrong stored password, the renewal login fails as well.
        PrefStore.setPassword(app, "wrong1");
        launch(ProfileActivity.class);
        // The failed renewal opens AuthActivity and clears the session, including the token and
        // the email.
        waitFor("the login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PrefStore.getAuthToken(app));
        assertEquals("", PrefStore.getEmail(app));
    }
}
