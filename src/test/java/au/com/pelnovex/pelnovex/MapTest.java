/*
 * Exercises the map tab of the main screen against the test backend: the pins it builds for nearby
 * shops, the info window a pin opens, and the detail screen that window starts. The map is read as
 * a ScrollView whose first child holds one ViewGroup per pin, with child 0 the pin itself and
 * child 1 its info window. The first test uses the backend's own shop list, while the second first
 * replaces every answer with one shop that has no id.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import au.com.pelnovex.utils.Common;

import org.junit.Test;

public class MapTest extends AppTestBase {

    /** A pin per nearby shop; its info window shows wait time and price and opens the shop. */
    @Test
    public void pinsShowWaitAndPriceAndOpenTheShop() throws Exception {
        grantLocationAt(-33.8688, 151.2093);
        MainActivity activity = launch(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Pins arrive asynchronously, so the container is taken now and its child count is polled
        // below.
        ViewGroup pins = (ViewGroup) ((ScrollView) activity.findViewById(R.id.map)).getChildAt(0);
        waitFor("pins", () -> pins.getChildCount() == 5);
        assertEquals("Harbour Cuts\nNight Owl Barbers\nSurry Hills Grooming Co\nBondi Fade Studio\nCapital Clippers\n",
                textOf(pins));
        ((ViewGroup) pins.getChildAt(1)).getChildAt(0).performClick();
        View info = ((ViewGroup) pins.getChildAt(1)).getChildAt(1);
        // The expected wait is read from the backend's shop 2 and formatted the same way, so the
        // check holds whatever wait the backend reports.
        int wait = call("GET", "/api/shops/2", null, null).getJSONObject("shop_details").getInt("wait_time");
        assertEquals(Common.getWaitTimeStr(wait), ShopsListTest.text(info, R.id.waitTimeTxt));
        assertEquals("$", ShopsListTest.text(info, R.id.priceTxt));
        info.performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The second pin is shop 2, so 2 must travel as the shopId extra.
        assertEquals(2, detail.getIntExtra("shopId", 0));
    }

    /** A shop without an id still gets its pin; its info window opens nothing. */
    @Test
    public void pinOfAShopWithoutIdOpensNothing() throws Exception {
        grantLocationAt(-33.8688, 151.2093);
        // The JSON carries name, wait, price range, position and suburb but no "id" field.
        answerEverything("{\"shops\":{\"total\":1,\"data\":[{\"name\":\"No Id Cuts\",\"wait_time\":5,\"price_range\":1,"
                + "\"lat\":-33.87,\"lng\":151.21,\"suburb\":\"Sydney\",\"state\":\"NSW\"}]}}");
        MainActivity activity = launch(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        ViewGroup pins = (ViewGroup) ((ScrollView) activity.findViewById(R.id.map)).getChildAt(0);
        waitFor("the pin", () -> pins.getChildCount() == 1);
        ((ViewGroup) pins.getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) pins.getChildAt(0)).getChildAt(1).performClick();
        // Neither the pin click nor the info window click may start any screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
