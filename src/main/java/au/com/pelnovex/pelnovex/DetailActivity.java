/*
 * Shows one shop's details, which it fetches by the id passed in the launching intent. onCreate
 * binds the views, hides the join-queue button and calls fetchShop. On a "success" reply,
 * fetchShop stores the shop_details object in shopJson and calls renderData, which fills the
 * carousel, text fields, price list, hours and staff grid. shopJson is then the shared state used
 * by both click paths. Joining a queue and toggling the favourite send the user to login first
 * when no auth token is stored; otherwise they open QueueActivity or call the favourite endpoint
 * and update shopJson to match.
 */
package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;
import androidx.gridlayout.widget.GridLayout;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;
import au.com.pelnovex.utils.VolleySingleton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

    CarouselView carouselView;
    TextView shopName;
    AppCompatImageButton favButton;
    TextView discount, haircut, waitTime, satisfaction, shopDetail, addressTxt, pricesTxt, serviceTxt, hoursTxt, phoneTxt;
    ImageView waitTimeImg;

    GridLayout staffGrid;
    AppCompatButton joinQueueBtn;
    int shopId;
    /**
     * Null until fetchShop gets a successful reply; after that it is the shop_details object, and
     * favBtnClick updates its is_fav value in place.
     */
    private JSONObject shopJson;
    /**
     * Shown while there is nothing to display; its message view receives the server, error or
     * parse message when loading fails.
     */
    private RelativeLayout noRecordView;
    private TextView noRecordMsgView;
    private ScrollView detailScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        noRecordView = findViewById(R.id.no_record_view);
        noRecordMsgView = findViewById(R.id.no_record_msg);
        detailScrollView = findViewById(R.id.detail_scroll_view);

        carouselView = findViewById(R.id.carouselView);

        shopName = findViewById(R.id.shopName);
        favButton = findViewById(R.id.favButton);
        favButton.setOnClickListener(this);

        discount = findViewById(R.id.discount);
        haircut = findViewById(R.id.haircut);

        waitTimeImg = findViewById(R.id.waitTimeImg);
        waitTime = findViewById(R.id.waitTime);

        satisfaction = findViewById(R.id.satisfaction);
        shopDetail = findViewById(R.id.shopDetail);
        addressTxt = findViewById(R.id.addressTxt);
        pricesTxt = findViewById(R.id.pricesTxt);
        serviceTxt = findViewById(R.id.serviceTxt);
        hoursTxt = findViewById(R.id.hoursTxt);
        phoneTxt = findViewById(R.id.phoneTxt);

        staffGrid = findViewById(R.id.staffGrid);

        joinQueueBtn = findViewById(R.id.joinQueueBtn);
        joinQueueBtn.setOnClickListener(this);
        // Stays invisible until the shop has loaded, so the queue path in onClick only runs once
        // shopJson is set.
        joinQueueBtn.setVisibility(View.INVISIBLE);

        Intent i = getIntent();
        // If the extra is absent the id defaults to 0 and that id is still requested.
        shopId = i.getIntExtra("shopId", 0);

        fetchShop(shopId);

        Common.printLog("shopid " + shopId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.registerAnalyticsForScreen(this, "Shop Detail");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.joinQueueBtn) {
            final String authToken = PrefStore.getAuthToken(this);
            // The queue path passes the shop id, the shop JSON and the "queue" value to the login
            // screen. The favourite path below passes an empty nextUrl and no shop data.
            if (authToken.isEmpty()) {
                Intent i = new Intent(this, AuthActivity.class);
                i.putExtra("nextUrl", "queue");
                i.putExtra("shopId", shopId);
                i.putExtra("shopJson", shopJson.toString());
                startActivity(i);
                Toast.makeText(getApplicationContext(), "Login required", Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(this, QueueActivity.class);
                i.putExtra("shopId", shopId);
                i.putExtra("shopJson", shopJson.toString());
                startActivity(i);
            }
        } else if (view.getId() == R.id.favButton) {
            favBtnClick();
        }
    }

    private void favBtnClick() {
        final String authToken = PrefStore.getAuthToken(this);
        if (authToken.isEmpty()) {
            Intent i = new Intent(this, AuthActivity.class);
            i.putExtra("nextUrl", "");
            startActivity(i);
            Toast.makeText(getApplicationContext(), "Login required", Toast.LENGTH_SHORT).show();
        } else {
            try {
                ProgressHud.show(this);
                // is_fav is read before the request and captured by the callback, so the result is
                // applied against the state at click time, not whatever shopJson holds when the
                // reply arrives.
                final int isFav = shopJson.getInt("is_fav");
                String method = "post";
                // Toggle rule: a shop marked 1 is removed with DELETE, and any other value is
                // added with POST. For example, is_fav 0 sends POST, and on success it becomes 1
                // with the filled icon.
                if (isFav == 1) {
                    method = "delete";
                }
                RestClient restClient = new RestClient(this, new RestClient.VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        try {
                            // Only an exact 0 flips to 1; any other captured value, including 1,
                            // is set to 0 with the empty icon.
                            if (isFav == 0) {
                                shopJson.put("is_fav", 1);
                                favButton.setImageResource(R.drawable.favourite);
                            } else {
                                shopJson.put("is_fav", 0);
                                favButton.setImageResource(R.drawable.unfavourtie);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The progress overlay shown before the request is hidden on success, on
                        // error and when reading is_fav fails, so it is never left on screen.
                        ProgressHud.hide();
                    }

                    @Override
                    public void onError(VolleyError error, String alertTitle, String alertMessage) {
                        ProgressHud.hide();
                        Common.showAlertDialog(DetailActivity.this, alertTitle, alertMessage, null);
                    }
                });

                restClient.fireAPI(method, "https://api.barberqueue.example/api/shops/fav/" + shopId, null);
            } catch (JSONException e) {
                e.printStackTrace();
                ProgressHud.hide();
            }
        }

    }

    private void fetchShop(int shopId) {
        RestClient restClient = new RestClient(this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                Common.printLog(object.toString());
                try {
                    // The status is compared ignoring case, so "Success" or "SUCCESS" also count.
                    // Any other status keeps the no-record view and shows the server's msg text.
                    if (object.getString("status").compareToIgnoreCase("success") == 0) {
                        shopJson = object.getJSONObject("shop_details");
                        noRecordView.setVisibility(View.GONE);
                        // The scroll view and join button are made visible before rendering, so
                        // they show even if renderData stops partway on a JSON error.
                        detailScrollView.setVisibility(View.VISIBLE);
                        joinQueueBtn.setVisibility(View.VISIBLE);
                        renderData();
                    } else {
                        String msg = object.getString("msg");
                        noRecordMsgView.setText(msg);
                    }
                } catch (JSONException e) {
                    // Reached when status, msg or shop_details is missing or has the wrong type.
                    // renderData handles its own JSON errors, so those do not reach this catch.
                    noRecordMsgView.setText("Unable to load the data. If the problem persists contact administrator.");
                }

            }

            @Override
            public void onError(VolleyError error, final String alertTitle, final String alertMessage) {
                Common.printLog("alertTitle " + alertTitle + " alertMessage " + alertMessage);
                noRecordMsgView.setText(alertMessage);
            }
        });

        restClient.fireAPI("get", "https://api.barberqueue.example/api/shops/" + shopId, null);
    }

    /**
     * Fills every view from shopJson in one pass. Required keys (photos, name, is_fav,
     * description, currency, timings, phone, barbers) are read with get methods, and a missing one
     * ends rendering at that point, leaving the later views unset. Optional keys use opt methods
     * with defaults.
     */
    private void renderData() {
        try {
            String pricesHtml = "";
            final JSONArray photos = shopJson.getJSONArray("photos");
            ImageLoader imageLoader = VolleySingleton.getInstance(this).getImageLoader();
            // With no photos the carousel is hidden. Otherwise the listener is attached first, and
            // setPageCount then sizes the carousel to one page per photo.
            if (photos.length() > 0) {
                ImageListener imageListener = new ImageListener() {
                    @Override
                    public void setImageForPosition(int position, ImageView imageView) {
                        try {
                            // Each page loads the photo's thumb URL, using the default shop
                            // background as both the placeholder and the error image.
                            String imageUrl = photos.getJSONObject(position).getString("thumb");
                            ImageLoader.ImageListener listener =
                                    ImageLoader.getImageListener(
                                            imageView, R.drawable.default_shop_background, R.drawable.default_shop_background);
                            imageLoader.get(imageUrl, listener);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                carouselView.setImageListener(imageListener);

                carouselView.setPageCount(photos.length());
            } else {
                carouselView.setVisibility(View.GONE);
            }

            shopName.setText(shopJson.getString("name"));
            if (shopJson.getInt("is_fav") == 1) {
                favButton.setImageResource(R.drawable.favourite);
            } else {
                favButton.setImageResource(R.drawable.unfavourtie);
            }
            discount.setText(shopJson.optString("discount", ""));
            haircut.setText(Common.convertPriceRange(shopJson.optInt("price_range", 0)));

            waitTime.setText(Common.getWaitTimeStr(shopJson.optInt("wait_time", -1)));
            int colorVal = Common.getWaitTimeColor(shopJson.optInt("wait_time", -1));
            // -1 is treated as a "no colour" result and replaced by black. As an int, -1 is also
            // opaque white, so white can never be shown here.
            if (colorVal == -1) {
                colorVal = Color.BLACK;
            }
            waitTime.setTextColor(colorVal);

            waitTimeImg.setVisibility(View.VISIBLE);
            waitTime.setVisibility(View.VISIBLE);
            // For split shops the wait-time icon and text are hidden with INVISIBLE rather than
            // GONE, so they keep their space in the layout.
            if (shopJson.optInt("is_split_shop", 0) == 1) {
                waitTimeImg.setVisibility(View.INVISIBLE);
                waitTime.setVisibility(View.INVISIBLE);
            }

            satisfaction.setText(shopJson.optString("satisfaction", ""));
            shopDetail.setText(shopJson.getString("description"));
            String centreName = shopJson.optString("centre_name", "");
            String unit = shopJson.optString("unit", "");
            String streetNo = shopJson.optString("street_no", "");
            String streetName = shopJson.optString("street_name", "");
            String suburb = shopJson.optString("suburb", "");
            String postcode = shopJson.optString("postcode", "");
            String address = "";
            if (!centreName.isEmpty()) {
                address += centreName + "\n";
            }
            // The unit and street number are joined as unit/number when both exist, and either one
            // alone is followed by a comma. With neither, the address goes straight from the
            // centre line to the street, suburb and postcode. For example, unit A and street
            // number B give "A/B, ".
            if (!unit.isEmpty() && !streetNo.isEmpty()) {
                address += unit + "/" + streetNo + ", ";
            } else if (!unit.isEmpty()) {
                address += unit + ", ";
            } else if (!streetNo.isEmpty()) {
                address += streetNo + ", ";
            }
            address += streetName + ", " + suburb + " " + postcode;
            addressTxt.setText(address);
            String services = shopJson.optString("services", "");
            // Split on commas without trimming, so each piece must match a key in the prices
            // object exactly. A space after a comma would produce a key with a leading space.
            String[] servicesArray = services.split(",");

            String currency = Common.getCurrencySymbol(shopJson.getString("currency"));

            JSONObject pricesObj = shopJson.optJSONObject("prices");

            if (pricesObj != null && pricesObj.length() > 0) {
                for (String service : servicesArray) {
                    // Each listed service must have a price array. A missing key throws and ends
                    // rendering, which leaves the services, hours, phone and staff unset.
                    JSONArray prices = pricesObj.getJSONArray(service);
                    String serviceName = "<b>" + Common.capitalizeString(service) + "</b>";
                    // The whole heading, bold tags included, is upper-cased. For example, the
                    // service "cut" becomes a bold "CUT" followed by a line break.
                    String servicePrices = serviceName.toUpperCase() + "<br/>";
                    for (int i = 0; i < prices.length(); i++) {
                        String priceName = prices.getJSONObject(i).getString("name");
                        String price = prices.getJSONObject(i).getString("cost");
                        servicePrices += priceName + ": " + currency + " " + price;
                        servicePrices += "<br/>";
                    }
                    servicePrices += "<br/>";
                    pricesHtml += servicePrices;
                }
            } else {
                // Used when the prices object is absent or empty, even if services are listed.
                pricesHtml = "Not Available <br/>";
            }
            pricesTxt.setText(Html.fromHtml(pricesHtml));

            // Adds a space after each comma for display. For example, "cut,shave" becomes "cut,
            // shave" before capitalisation.
            services = Common.capitalizeString(services.trim().replace(",", ", "));
            serviceTxt.setText(services);

            JSONArray allTimings = shopJson.getJSONArray("timings");
            String timings = "";
            // Server times are 24-hour with seconds and are shown as 12-hour with AM/PM. For
            // example, "13:30:00" becomes "01:30 PM". Both formats use Locale.US, so the AM/PM
            // text does not depend on the device language.
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            SimpleDateFormat displayTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            for (int i = 0; i < allTimings.length(); i++) {
                String day = allTimings.getJSONObject(i).getString("day");
                String openingTime = allTimings.getJSONObject(i).getString("start");
                String closingTime = allTimings.getJSONObject(i).getString("close");
                try {
                    openingTime = displayTimeFormat.format(serverTimeFormat.parse(openingTime));
                    closingTime = displayTimeFormat.format(serverTimeFormat.parse(closingTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                timings += day + ": " + openingTime + " - " + closingTime + "\n";
            }
            hoursTxt.setText(timings);

            phoneTxt.setText(shopJson.getString("phone"));

            JSONArray allBarbers = shopJson.getJSONArray("barbers");
            for (int i = 0; i < allBarbers.length(); i++) {
                JSONObject barber = allBarbers.getJSONObject(i);
                JSONObject user = barber.getJSONObject("user");

                // Inflated without attaching, so the item gets layout params for the grid, and
                // then added explicitly. Views are appended each time this runs, never cleared.
                View view = LayoutInflater.from(this).inflate(R.layout.staff_grid_layout, staffGrid, false);
                staffGrid.addView(view);

                CircleImageView staffImage = view.findViewById(R.id.staffImg);

                JSONArray userMedia = user.getJSONArray("media");
                // Only the first media entry's thumb is used. Staff without media keep whatever
                // image the item layout sets.
                if (userMedia.length() > 0) {
                    String imageUrl = userMedia.getJSONObject(0).getString("thumb");
                    ImageLoader.ImageListener listener =
                            ImageLoader.getImageListener(
                                    staffImage, R.drawable.default_profile, R.drawable.default_profile);
                    imageLoader.get(imageUrl, listener);
                }

                TextView staffName = view.findViewById(R.id.staffName);
                staffName.setText(user.getString("full_name"));

                AppCompatRatingBar ratingBar = view.findViewById(R.id.ratingBar);
                // rating is required for each barber and is narrowed from double to float for the
                // rating bar.
                ratingBar.setRating((float) barber.getDouble("rating"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
