package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class DynamicLinkTest extends AppTestBase {

    /** Job 29: a dynamic link with track_code and shop_id sends the code to the tracker and opens that shop. */
    @Test
    public void linkTracksAndOpensTheShop() {
        grantLocationAt(-33.87, 151.21);
        String deepLink = "https://pelnovex.example/shop?track_code=DL7&shop_id=3";
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://pelnovex.page.link/?link=" + Uri.encode(deepLink))).setClass(app, MainActivity.class);
        launch(MainActivity.class, intent);
        waitFor("the tracker call", () -> {
            synchronized (backend.db) {
                return backend.db.optJSONArray("trackers").optJSONObject(0).optString("code").equals("DL7");
            }
        });
        DetailActivity shop = follow(DetailActivity.class);
        waitFor("the shop", () -> textOf(shop.findViewById(R.id.shopName)).equals("Surry Hills Grooming Co\n"));
    }
}
