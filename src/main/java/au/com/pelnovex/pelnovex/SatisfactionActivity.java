/*
 * Sends one satisfaction rating for a reservation. onCreate takes the ids and shop display data
 * from the launching intent and shows the shop's name and image. The submit button sends only when
 * at least one star is set. submitRating posts the stars and comment to a URL built from shopId
 * and resId. Success thanks the user and closes the screen; failure shows the alert and keeps the
 * entered rating and comment.
 */
package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;
import au.com.pelnovex.utils.VolleySingleton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Rates a finished reservation: stars and a comment for the shop named in the extras.
 */
public class SatisfactionActivity extends AppCompatActivity {
    /**
     * Both stay 0 when the launching intent lacks the extra, and 0 is then written into the
     * request URL.
     */
    int resId = 0, shopId = 0;
    TextView shopNameTxt;
    ImageView shopImg;
    AppCompatRatingBar ratingBar;
    AppCompatEditText commentTxt;
    AppCompatButton submitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satisfaction);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // resId is the decimal reservation id.
        Intent intent = getIntent();
        // getIntExtra gives the default 0 when the extra is missing or was not stored as an int.
        resId = intent.getIntExtra("resId", 0);
        shopId = intent.getIntExtra("shopId", 0);
        String shopName = intent.getStringExtra("shopName");
        String shopImage = intent.getStringExtra("shopImage");

        shopNameTxt = (TextView) findViewById(R.id.shopNameTxt);
        // A null name shows as empty text and not as "null".
        shopNameTxt.setText(shopName == null ? "" : shopName);

        // Without an image URL the placeholder from the layout stays.
        shopImg = (ImageView) findViewById(R.id.shopImg);
        if (shopImage != null && !shopImage.isEmpty()) {
            // Volley's listener shows default_shop_background while loading and again if the
            // download fails.
            VolleySingleton.getInstance(this).getImageLoader().get(shopImage, ImageLoader.getImageListener(shopImg,
                    R.drawable.default_shop_background, R.drawable.default_shop_background));
        }

        ratingBar = (AppCompatRatingBar) findViewById(R.id.ratingBar);
        commentTxt = (AppCompatEditText) findViewById(R.id.commentTxt);
        submitBtn = (AppCompatButton) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whole stars only (the bar steps by 1); zero means no rating was given.
                int rating = (int) ratingBar.getRating();
                // A bar at 3.0 gives 3 and is sent; an untouched bar gives 0 and only shows the
                // alert.
                if (rating <= 0) {
                    Common.showAlertDialog(SatisfactionActivity.this, "Validation", "Please select a rating", null);
                } else {
                    // The comment is sent as typed, so an empty box sends "".
                    submitRating(rating, commentTxt.getText().toString());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.registerAnalyticsForScreen(SatisfactionActivity.this, "Satisfaction");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without sending anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitRating(int rating, String comment) {
        // Shown before the request and hidden at the start of both callbacks.
        ProgressHud.show(this);
        RestClient rc = new RestClient(SatisfactionActivity.this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ProgressHud.hide();
                Toast.makeText(SatisfactionActivity.this, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
                // Closes only after a successful post, so the user cannot rate twice from this
                // screen.
                finish();
            }

            @Override
            public void onError(VolleyError error, String alertTitle, String alertMessage) {
                ProgressHud.hide();
                // The screen stays open so the rating can be sent again.
                Common.showAlertDialog(SatisfactionActivity.this, alertTitle, alertMessage, null);
            }
        });
        // rating goes in as an Integer and comment as a String; the map is handed to fireAPI along
        // with the method.
        Map<String, Object> params = new HashMap<>();
        params.put("rating", rating);
        params.put("comment", comment);
        // With shopId 12 and resId 345 the path ends "/shops/12/reservations/345/satisfaction".
        String apiUrl = "https://api.salon-app.example/api/shops/" + shopId + "/reservations/" + resId + "/satisfaction";
        rc.fireAPI("post", apiUrl, params);
    }
}
