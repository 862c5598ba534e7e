/*
 * Opens MainActivity the way the system would for a tapped browsable link. It then checks that the
 * link's track_code is sent to the backend and that its shop_id opens DetailActivity. Restarting
 * the activity afterwards must neither open the shop again nor add a second tracker record.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DynamicLinkTest extends AppTestBase {

    /** A tapped link with track_code and shop_id reaches MainActivity, which tracks the code and opens that shop, once. */
    @Test
    public void linkTracksAndOpensTheShopOnce() {
        grantLocationAt(-33.87, 151.21);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.salon-app.example/?track_code=DL7&shop_id=3"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest's intent filters route
        // this link to MainActivity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                link.setClassName(app, handler.activityInfo.name)).setup();
        waitFor("the tracker call", () -> {
            synchronized (backend.db) {
                return backend.db.optJSONArray("trackers").optJSONObject(0).optString("code").equals("DL7");
            }
        });
        DetailActivity shop = follow(DetailActivity.class);
        waitFor("the shop", () -> textOf(shop.findViewById(R.id.shopName)).equals("Surry Hills Grooming Co\n"));
        // A full stop and restart that keeps the same launch intent.
        main.pause().stop().restart().start().resume();
        settle();
        // Nothing more was started and only one tracker was recorded, so the link was handled
        // once.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, backend.db().optJSONArray("trackers").length());
    }
}
