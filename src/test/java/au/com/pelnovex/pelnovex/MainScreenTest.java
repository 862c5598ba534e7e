/*
 * Tests MainActivity's own behaviour: the location permission and position handling, load errors
 * on the tabs, login and logout from the navigation drawer, the support email and screen
 * analytics. opened takes the next started activity and checks its class. screensLogged reads the
 * FirebaseAnalytics log tag, where screen views appear as screen_name entries.
 */
package au.com.pelnovex.pelnovex;

import static au.com.pelnovex.pelnovex.ShopsListTest.page;
import static au.com.pelnovex.pelnovex.ShopsListTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.com.pelnovex.utils.PrefStore;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

public class MainScreenTest extends AppTestBase {

    private Intent opened(Class<?> screen) {
        // Takes the intent off Robolectric's queue, so each call checks the next started activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String screensLogged() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
    }

    /** Permission asked; once granted the fix is stored and reaches the tabs; a declined settings check is told. */
    @Test
    public void asksPermissionStoresTheFixAndTellsTheTabs() {
        MainActivity activity = launch(MainActivity.class);
        // The permission request the activity made on launch.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        View shops = page(activity, ShopsListFragment.class);
        // Before any position is known, the shops tab asks for location.
        assertEquals("Please enable location service and pull down to refresh nearby shop list.", text(shops, R.id.no_record_msg));
        // Puts a position in place, then delivers the grant as the system would.
        grantLocationAt(-33.8688, 151.2093);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // The stub backend returns five shops for this position.
        waitFor("shops near the fix", () -> ((RecyclerView) shops.findViewById(R.id.shop_list_view)).getAdapter().getItemCount() == 5);
        // The position is stored as strings.
        assertEquals("-33.8688", PrefStore.getLatitude(app));
        assertEquals("151.2093", PrefStore.getLongitude(app));
        // A cancelled result for request 9001, which this test treats as the declined settings
        // check.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals("Enable location permission from settings menu", text(shops, R.id.no_record_msg));
        assertEquals("Enable location permission from settings menu", lastToast());
    }

    /** Permission refused before any fix: the shops tab and the map are told. */
    @Test
    public void refusedPermissionIsTold() {
        MainActivity activity = launch(MainActivity.class);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every requested permission is denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        assertEquals("Enable location permission from settings menu", text(page(activity, ShopsListFragment.class), R.id.no_record_msg));
        assertEquals("Enable location permission from settings menu", lastToast());
    }

    /** Answers without their lists ("shops", "reservations") show the load error on the SHOPS and BOOKINGS tabs. */
    @Test
    public void answersWithoutTheirListsShowTheLoadError() throws Exception {
        grantLocationAt(-33.8688, 151.2093);
        // A token makes the bookings tab load as well.
        PrefStore.setAuthToken(app, "token-1");
        // Every backend answer is an empty object, with neither shops nor reservations.
        answerEverything("{}");
        MainActivity activity = launch(MainActivity.class);
        String error = "Unable to load the data. If the problem persists contact administrator.";
        waitFor("the shops tab's error", () -> text(page(activity, ShopsListFragment.class), R.id.no_record_msg).equals(error));
        waitFor("the bookings tab's error", () -> text(page(activity, HistoryFragment.class), R.id.no_record_msg).equals(error));
    }

    private void fix(double lat, double lng, float accuracy) {
        // Moves the main looper clock 31 seconds ahead, so each new position arrives that long
        // after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        moveTo(lat, lng, accuracy);
        // Runs the work posted for the new position.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A later fix is taken only 1000 m or more away with an accuracy of 30 m or better. */
    @Test
    public void laterFixNeedsDistanceAndAccuracy() {
        grantLocationAt(-33.8688, 151.2093);
        launch(MainActivity.class);
        waitFor("first fix", () -> PrefStore.getLatitude(app).equals("-33.8688"));
        // 0.0108° of latitude is about 1200 m, which is far enough, but an accuracy of 50 m is too
        // coarse.
        fix(-33.8580, 151.2093, 50f);
        // About 2400 m away, but an accuracy of 0 is not accepted.
        fix(-33.8472, 151.2093, 0f);
        // 0.0072° is about 800 m from the stored position, under 1000 m, so a 10 m accuracy does
        // not help. Distance is measured from the stored position, not from refused ones.
        fix(-33.8760, 151.2093, 10f);
        assertEquals("-33.8688", PrefStore.getLatitude(app));
        assertEquals("151.2093", PrefStore.getLongitude(app));
        // At this latitude, 0.0119° of longitude is about 1100 m, and an accuracy of exactly 30 m
        // is accepted.
        fix(-33.8688, 151.2212, 30f);
        assertEquals("151.2212", PrefStore.getLongitude(app));
    }

    /** Drawer Logout clears the session, tells the tabs and becomes Login, which opens the login screen. */
    @Test
    public void drawerLogoutAndLogin() throws Exception {
        loginNewUser("out@example.com");
        MainActivity activity = launch(MainActivity.class);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        View bookings = page(activity, HistoryFragment.class);
        // Logged in with no bookings, the tab shows this message, which confirms it has loaded
        // before logout.
        waitFor("bookings", () -> text(bookings, R.id.no_record_msg).equals("No past reservation"));
        assertEquals("Logout", menu.findItem(R.id.logout).getTitle().toString());
        // One menu item switches: it reads Logout while a session exists and Login after logout.
        menu.performIdentifierAction(R.id.logout, 0);
        assertEquals("", PrefStore.getAuthToken(app));
        assertEquals("Logged out", lastToast());
        assertEquals("Login", menu.findItem(R.id.logout).getTitle().toString());
        assertEquals("Log-in to view past reservations", text(bookings, R.id.no_record_msg));
        menu.performIdentifierAction(R.id.logout, 0);
        // Opened from the drawer, the login screen gets an empty nextUrl.
        assertEquals("", opened(AuthActivity.class).getStringExtra("nextUrl"));
    }

    /** Support mail chooser, logged-out drawer items go to login, no update prompt, screen analytics. */
    @Test
    public void supportDrawerItemsUpdateCheckAndAnalytics() {
        MainActivity activity = launch(MainActivity.class);
        settle();
        // No dialog after settling means no update prompt was shown.
        assertNull(shownDialog());
        assertTrue(screensLogged().contains("screen_name=Shop List"));
        activity.findViewById(R.id.techSupport).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The loyalty item is absent while logged out.
        assertNull(menu.findItem(R.id.loyalty));
        menu.performIdentifierAction(R.id.profile, 0);
        // Each logged-out item opens the login screen with its own nextUrl.
        assertEquals("profile", opened(AuthActivity.class).getStringExtra("nextUrl"));
        menu.performIdentifierAction(R.id.cards, 0);
        assertEquals("cardList", opened(AuthActivity.class).getStringExtra("nextUrl"));
        // History is not logged as a screen before its item is chosen.
        assertFalse(screensLogged().contains("screen_name=History"));
        menu.performIdentifierAction(R.id.history, 0);
        opened(AuthActivity.class);
        // After 100 ms the pager is on page 0 and History has been logged as a screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(screensLogged().contains("screen_name=History"));
    }
}
