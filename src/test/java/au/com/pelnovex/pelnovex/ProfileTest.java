/*
 * Opens the profile screen from the navigation drawer and from the toolbar menu of MainActivity,
 * and checks that each shows the logged-in user's fields. showsTheUser takes the next started
 * ProfileActivity, so each opening must be followed by its own call.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

public class ProfileTest extends AppTestBase {

    private void showsTheUser() {
        ProfileActivity profile = follow(ProfileActivity.class);
        // Waits on the email, which appears only once the profile has loaded; the other fields are
        // then expected to be filled too.
        waitFor("the profile", () -> textOf(profile.findViewById(R.id.emailTxt)).equals("me@example.com\n"));
        assertEquals("Test\n", textOf(profile.findViewById(R.id.firstNameTxt)));
        assertEquals("User\n", textOf(profile.findViewById(R.id.lastNameTxt)));
        assertEquals("+61412345678\n", textOf(profile.findViewById(R.id.phoneTxt)));
    }

    /** The drawer's Profile item and the toolbar's profile action show the user from /api/me. */
    @Test
    public void opensFromDrawerAndToolbar() throws Exception {
        // The new user's email is what the profile must show.
        loginNewUser("me@example.com");
        grantLocationAt(-33.87, 151.21);
        MainActivity main = launch(MainActivity.class);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.profile, 0);
        showsTheUser();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        showsTheUser();
    }
}
