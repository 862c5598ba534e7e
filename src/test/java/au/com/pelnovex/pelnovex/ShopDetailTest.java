/*
 * Opens the shop detail screen with only a shop id and checks what it loads. Shop 1 shows its full
 * page. An unknown id, or an answer without the shop, shows an error text with Join hidden. The
 * favourite heart asks for login when logged out and toggles the backend flag when logged in.
 * Join, when logged out, goes through login to the queue screen. Each opening of shop 1 first
 * moves the backend clock towards 04:00 the next day in Sydney, and the tests expect CLOSED as the
 * wait time.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import au.com.pelnovex.utils.PrefStore;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONObject;
import org.junit.Test;

public class ShopDetailTest extends AppTestBase {

    private DetailActivity open(int shopId) {
        return launch(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("shopId", shopId));
    }

    private DetailActivity openShop1() {
        // withHour keeps the current minutes. From 22:30, for example, the target is 04:30 the
        // next day, 360 minutes on, and the backend clock moves by that span.
        var now = ZonedDateTime.now(ZoneId.of("Australia/Sydney"));
        backend.advanceClock(Duration.between(now, now.plusDays(1).withHour(4)).toMinutes());
        DetailActivity a = open(1);
        // Waiting for Join to show marks the shop as loaded.
        waitFor("the shop", () -> a.findViewById(R.id.joinQueueBtn).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String text(DetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Photos, name, wait time, prices, services, hours, phone, address and staff of a shop; error text for an unknown shop or an answer without it, and no Join. */
    @Test
    public void showsTheShopAndAnErrorForAnUnknownOne() throws Exception {
        DetailActivity a = openShop1();
        assertEquals("Harbour Cuts", text(a, R.id.shopName));
        assertEquals("CLOSED", text(a, R.id.waitTime));
        String prices = text(a, R.id.pricesTxt);
        // Prices are grouped under section headings, with a blank line between sections.
        assertTrue(prices, prices.startsWith("HAIR\nMen's Haircut: A$ 35\nSkin Fade: A$ 40\n\nBEARD\nBeard Trim: A$ 20"));
        assertTrue(prices, prices.contains("KIDS\nKids Cut (under 12): A$ 25"));
        assertEquals("Hair, Beard, Kids", text(a, R.id.serviceTxt));
        assertTrue(text(a, R.id.hoursTxt).startsWith("Monday: 06:00 AM - 11:00 PM\nTuesday: 06:00 AM - 11:00 PM\n"));
        assertEquals("+61292410001", text(a, R.id.phoneTxt));
        assertEquals("Wynyard Arcade\n5/320, George St, Sydney 2000", text(a, R.id.addressTxt));
        ViewGroup grid = a.findViewById(R.id.staffGrid);
        assertEquals(3, grid.getChildCount());
        assertEquals("Sofia Haddad", ((TextView) grid.getChildAt(2).findViewById(R.id.staffName)).getText().toString());
        // The carousel's first child is its ViewPager, which holds one page per photo.
        ViewPager photos = (ViewPager) ((ViewGroup) a.findViewById(R.id.carouselView)).getChildAt(0);
        assertEquals(2, photos.getAdapter().getCount());
        waitFor("a photo", () -> ((ImageView) photos.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        DetailActivity unknown = open(99);
        waitFor("the error", () -> text(unknown, R.id.no_record_msg).equals("Shop not found"));
        assertEquals(View.INVISIBLE, unknown.findViewById(R.id.joinQueueBtn).getVisibility());

        // Every request now gets a status-only body, which gives the screen an answer without the
        // shop.
        answerEverything("{\"status\":\"success\"}");
        DetailActivity bare = open(1);
        waitFor("the load error", () -> text(bare, R.id.no_record_msg).startsWith("Unable to load the data."));
        assertEquals(View.VISIBLE, bare.findViewById(R.id.no_record_view).getVisibility());
        assertEquals(View.INVISIBLE, bare.findViewById(R.id.joinQueueBtn).getVisibility());
    }

    /** Favourite from the shop screen: logged out it asks for login; logged in it toggles the favourite on the backend. */
    @Test
    public void favouritesTheShop() throws Exception {
        DetailActivity out = openShop1();
        out.findViewById(R.id.favButton).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Login required", lastToast());

        String token = loginNewUser("fav@example.com");
        DetailActivity a = openShop1();
        ImageView fav = a.findViewById(R.id.favButton);
        fav.performClick();
        // The drawable's source resource id tells which heart is showing; unfavourtie is the
        // resource name as it stands.
        waitFor("a favourite", () -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.favourite);
        JSONObject shop = call("GET", "/api/shops/1", token, null).getJSONObject("shop_details");
        assertEquals(1, shop.getInt("is_fav"));
        fav.performClick();
        waitFor("no favourite", () -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.unfavourtie);
        assertEquals(0, call("GET", "/api/shops/1", token, null).getJSONObject("shop_details").getInt("is_fav"));
    }

    /** Logged out, Join goes through login (nextUrl "queue") and on to the queue for this shop. */
    @Test
    public void joinsTheQueueThroughLogin() throws Exception {
        loginNewUser("queue@example.com");
        // Clears the session that loginNewUser left, so the screen opens logged out while the
        // account still exists for the login below.
        PrefStore.destroySession(app);
        DetailActivity a = openShop1();
        a.findViewById(R.id.joinQueueBtn).performClick();
        AuthActivity auth = follow(AuthActivity.class);
        LoginTest.logIn(auth, "queue@example.com", "secret1");
        waitFor("login", auth::isFinishing);
        QueueActivity queue = follow(QueueActivity.class);
        assertEquals(1, queue.getIntent().getIntExtra("shopId", 0));
        assertEquals("Harbour Cuts", new JSONObject(queue.getIntent().getStringExtra("shopJson")).getString("name"));
        assertEquals("CLOSED", ((TextView) queue.findViewById(R.id.waitTimeTxt)).getText().toString());
        assertTrue(PrefStore.getAuthToken(app).length() > 10);
    }
}
