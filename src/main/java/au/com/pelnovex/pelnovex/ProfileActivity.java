/*
 * Builds the screen, fills the four text fields from one request made on creation, and then leaves
 * them as they are. A GET to the me endpoint runs behind a progress overlay. On success the "user"
 * object of the reply fills the fields. On error an alert is shown, and closing it ends the
 * activity. The screen has no other network calls or refresh.
 */
package au.com.pelnovex.pelnovex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's name, email and phone, loaded from /api/me.
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * onCreate binds these before fetchProfile runs, so the response callback can always write to
     * them.
     */
    TextView firstNameTxt, lastNameTxt, emailTxt, phoneTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar just ran, so getSupportActionBar returns that toolbar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        firstNameTxt = (TextView) findViewById(R.id.firstNameTxt);
        lastNameTxt = (TextView) findViewById(R.id.lastNameTxt);
        emailTxt = (TextView) findViewById(R.id.emailTxt);
        phoneTxt = (TextView) findViewById(R.id.phoneTxt);

        // Runs only in onCreate and not in onResume, so coming back to the screen shows the values
        // already loaded.
        fetchProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so each return to the screen counts as a new screen view.
        Common.registerAnalyticsForScreen(ProfileActivity.this, "Profile");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchProfile() {
        // The overlay is hidden first thing in both callbacks, so it cannot outlive the request.
        ProgressHud.show(this);
        RestClient rc = new RestClient(ProfileActivity.this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ProgressHud.hide();
                try {
                    // A missing "user" object leaves the fields empty.
                    JSONObject userJson = result.getJSONObject("user");
                    // optString falls back to "" for a key that is absent, so one missing field
                    // blanks only that view.
                    firstNameTxt.setText(userJson.optString("first_name", ""));
                    lastNameTxt.setText(userJson.optString("last_name", ""));
                    emailTxt.setText(userJson.optString("email", ""));
                    phoneTxt.setText(userJson.optString("phone", ""));
                } catch (JSONException e) {
                    // A parse failure is only printed; the screen stays open with blank fields,
                    // unlike the error path, which closes it.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, String alertTitle, String alertMessage) {
                ProgressHud.hide();
                // Without the user there is nothing to show, so dismissing the alert closes the
                // screen.
                Common.showAlertDialog(ProfileActivity.this, alertTitle, alertMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
        String apiUrl = "https://api.queue-booking.example/api/me";
        // GET with no params; the reply arrives in the callback above.
        rc.fireAPI("get", apiUrl, null);
    }
}
