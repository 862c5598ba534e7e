/*
 * Presents login and signup tabs and runs a Facebook sign-in that ends in the app's own
 * authentication call. setupFBLogin registers a login callback that is fed through
 * onActivityResult. On success, getFBUserDetails fetches the user's id, email and names, and the
 * selected tab decides whether showPhonePopup first collects a validated phone number. FBAPICall
 * sends these to RestClient. On success, finishAuthActivity opens the screen named by the nextUrl
 * extra, passing shopId and shopJson on to the queue screen, and closes.
 */
package au.com.pelnovex.pelnovex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.tabs.TabLayout;
import com.hbb20.CountryCodePicker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity
{
    /**
     * Created in setupFBLogin from onCreate; onActivityResult dereferences it, so it must exist
     * before any activity result arrives.
     */
    CallbackManager callbackManager;
    private String nextUrl = "";
    /**
     * These stay 0 and null unless the launching intent carried both shopId and shopJson, and are
     * forwarded unchanged to QueueActivity.
     */
    int shopId = 0;
    String shopJsonStr;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_auth);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.viewPager = ((ViewPager)findViewById(R.id.viewpager));
        setupViewPager(this.viewPager);
        this.tabLayout = ((TabLayout)findViewById(R.id.tabs));
        this.tabLayout.setupWithViewPager(this.viewPager);
        Intent intent = getIntent();
        this.nextUrl = intent.getStringExtra("nextUrl");
        // Defaulting to empty keeps the compareToIgnoreCase calls in finishAuthActivity from
        // failing on null; an empty value just closes this screen after login.
        if (this.nextUrl == null) {
            this.nextUrl = "";
        }
        if (intent.hasExtra("shopId")) {
            if (intent.hasExtra("shopJson"))
            {
                this.shopId = intent.getIntExtra("shopId", 0);
                this.shopJsonStr = intent.getStringExtra("shopJson");
            }
        }
        setupFBLogin();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow enabled in onCreate. Finishing goes back without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the SDK, which then calls the onSuccess, onCancel or onError
        // registered in setupFBLogin.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void setupFBLogin()
    {
        this.callbackManager = CallbackManager.Factory.create();
        // Login outcomes reach this callback only through callbackManager, which is fed from
        // onActivityResult.
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>()
        {
            // Cancelling leaves the user on the current tab with no message.
            public void onCancel() {}

            public void onError(FacebookException error) {
                Common.showAlertDialog(AuthActivity.this, "Error", "Unable to login using Facebook", null);
            }

            public void onSuccess(LoginResult loginResult)
            {
                loginResult.getAccessToken().getToken();
                // A Graph request for the profile comes before any call to the app's own server.
                AuthActivity.this.getFBUserDetails(loginResult);
            }
        });
    }

    /**
     * The callback runs when the asynchronous request completes. Login-tab results go straight to
     * the server, and signup-tab results go through the phone dialog first.
     */
    private void getFBUserDetails(LoginResult loginResult)
    {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
        {
            public void onCompleted(JSONObject object, GraphResponse response)
            {
                // getString throws JSONException when a field is absent, for example when no email
                // is returned, so no server call is made in that case.
                try {
                    ProgressHud.show(AuthActivity.this);
                    String id = object.getString("id");
                    String email = object.getString("email");
                    String firstName = object.getString("first_name");
                    String lastName = object.getString("last_name");
                    // The signup tab also asks for a phone number
                    if (AuthActivity.this.tabLayout.getSelectedTabPosition() == 1) {
                        AuthActivity.this.showPhonePopup(email, firstName, lastName, id);
                    } else {
                        AuthActivity.this.FBAPICall(email, firstName, lastName, id, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Limits the response to the four fields read in onCompleted.
        Bundle params = new Bundle();
        params.putString("fields", "id,first_name,last_name,email");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * phone is empty for the login tab and a full international number for signup. The result
     * comes through AuthCallback, so the constructor's other callback is null.
     */
    private void FBAPICall(String email, String firstName, String lastName, String fbId, String phone)
    {
        RestClient restClient = new RestClient(this, null);
        restClient.FbAuthAPI(email, firstName, lastName, fbId, phone, new RestClient.AuthCallback()
        {
            public void onResponse(boolean success, String message)
            {
                // Hides the progress indicator shown in getFBUserDetails, whichever way the call
                // ends.
                ProgressHud.hide();
                if (success)
                {
                    AuthActivity.this.finishAuthActivity();
                }
                else
                {
                    Common.showAlertDialog(AuthActivity.this, "Error", message, null);
                }
            }
        });
    }

    private void showPhonePopup(final String email, final String firstName, final String lastName, final String fbId)
    {
        View view = getLayoutInflater().inflate(R.layout.phone_dialog, null);
        final CountryCodePicker ccp = (CountryCodePicker)view.findViewById(R.id.ccp);
        final AppCompatEditText phoneTxt = (AppCompatEditText)view.findViewById(R.id.phoneTxt);
        // Links the text field to the picker so that isValidFullNumber and getFullNumberWithPlus
        // combine the chosen country code with the typed digits.
        ccp.registerCarrierNumberEditText(phoneTxt);
        // The null positive listener is replaced in onShow; the null negative listener leaves
        // Cancel with AlertDialog's default of just closing the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Enter your phone number").setMessage("Phone number is required").setPositiveButton("Submit", null).setNegativeButton("Cancel", null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // getButton only returns the buttons once the dialog is showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialogInterface)
            {
                // Replace the positive button's handler so the dialog stays open on invalid input
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (!ccp.isValidFullNumber())
                        {
                            phoneTxt.setError("Enter valid phone number");
                            phoneTxt.requestFocus();
                        }
                        else
                        {
                            // Starts the server call and then closes the dialog; the outcome is
                            // handled in FBAPICall.
                            AuthActivity.this.FBAPICall(email, firstName, lastName, fbId, ccp.getFullNumberWithPlus());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Routes on nextUrl case-insensitively, so "Queue" also opens QueueActivity; any other value
     * only closes this screen.
     */
    public void finishAuthActivity()
    {
        Toast.makeText(this, "Successfully logged-in", Toast.LENGTH_SHORT).show();
        if (this.nextUrl.compareToIgnoreCase("queue") == 0)
        {
            Intent intent = new Intent(this, QueueActivity.class);
            intent.putExtra("shopId", this.shopId);
            intent.putExtra("shopJson", this.shopJsonStr);
            startActivity(intent);
        }
        else if (this.nextUrl.compareToIgnoreCase("profile") == 0)
        {
            startActivity(new Intent(this, ProfileActivity.class));
        }
        else if (this.nextUrl.compareToIgnoreCase("cardList") == 0)
        {
            startActivity(new Intent(this, ListCardActivity.class));
        }
        // Finishing after startActivity removes this screen from the back stack, so Back from the
        // next screen skips login.
        finish();
    }

    /**
     * Tab 0 is login and tab 1 is signup; getFBUserDetails depends on this order.
     */
    private void setupViewPager(ViewPager pager)
    {
        AuthActivity.ViewPagerAdapter adapter = new AuthActivity.ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(LoginFragment.newInstance(), "LOGIN");
        adapter.addFragment(SignupFragment.newInstance(), "SIGNUP");
        pager.setAdapter(adapter);
    }

    /**
     * Switches tabs with animation; positions match the order set in setupViewPager.
     */
    public void changeTab(int position)
    {
        this.viewPager.setCurrentItem(position, true);
    }

    /**
     * Keeps fragments and titles in two lists that stay index-aligned because addFragment appends
     * to both together.
     */
    class ViewPagerAdapter
            extends FragmentPagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        public void addFragment(Fragment fragment, String title)
        {
            this.mFragmentList.add(fragment);
            this.mFragmentTitleList.add(title);
        }

        /**
         * The pager only asks for positions below getCount, so both lookups stay in range.
         */
        public Fragment getItem(int position)
        {
            return this.mFragmentList.get(position);
        }

        public int getCount()
        {
            return this.mFragmentList.size();
        }

        public CharSequence getPageTitle(int position)
        {
            return this.mFragmentTitleList.get(position);
        }
    }
}
