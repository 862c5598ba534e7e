/*
 * Registration screen that validates the entered name, email, password and phone, then posts them
 * with timezone and device details to the users endpoint. On a reply with a token it stores the
 * token, email and password and asks AuthActivity to finish. The single click handler also lets
 * the sign-in link switch the host's tab and the Facebook button start a Facebook login asking for
 * the public_profile and email permissions.
 */
package au.com.pelnovex.pelnovex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;
import com.facebook.login.LoginManager;
import com.hbb20.CountryCodePicker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SignupFragment extends Fragment implements View.OnClickListener {
    private AppCompatEditText firstNameTxt;
    private AppCompatEditText lastNameTxt;
    private AppCompatEditText emailTxt;
    private AppCompatEditText passTxt;
    private AppCompatEditText phoneTxt;
    private CountryCodePicker ccp;
    private AppCompatButton signupBtn;
    private AppCompatButton fbSignupBtn;
    private TextView signInTxt;

    // newInstance constructor for creating fragment with arguments
    public static SignupFragment newInstance() {
        // The arguments bundle is empty; no values are passed in.
        SignupFragment signupFragment = new SignupFragment();
        Bundle args = new Bundle();
        signupFragment.setArguments(args);
        return signupFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the screen on resume only when visible; setUserVisibleHint covers becoming
        // visible after resuming.
        if (getUserVisibleHint()) {
            Common.registerAnalyticsForScreen(getActivity(), "Register");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            Common.registerAnalyticsForScreen(getActivity(), "Register");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        firstNameTxt = view.findViewById(R.id.firstNameTxt);
        lastNameTxt = view.findViewById(R.id.lastNameTxt);
        emailTxt = view.findViewById(R.id.emailTxt);
        passTxt = view.findViewById(R.id.passTxt);
        ccp = view.findViewById(R.id.ccp);
        phoneTxt = view.findViewById(R.id.phoneTxt);
        // Links the phone field to the picker, so isValidFullNumber and getFullNumberWithPlus read
        // the typed number together with the chosen country code.
        ccp.registerCarrierNumberEditText(phoneTxt);

        signupBtn = view.findViewById(R.id.signupBtn);
        signupBtn.setOnClickListener(this);
        fbSignupBtn = view.findViewById(R.id.fbSignupBtn);
        fbSignupBtn.setOnClickListener(this);
        signInTxt = view.findViewById(R.id.signInTxt);
        signInTxt.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Assumes the host is AuthActivity; tab 0 is the one the sign-in link leads to.
        if (v.getId() == R.id.signInTxt) {
            ((AuthActivity) getActivity()).changeTab(0);
        } else if (v.getId() == R.id.signupBtn) {
            createUser();
        } else if (v.getId() == R.id.fbSignupBtn) {
            LoginManager.getInstance().logInWithReadPermissions(this.getActivity(), Arrays.asList("public_profile", "email"));
        }
    }

    /**
     * Fields are checked in screen order and the first failing one gets the error and focus, so
     * only one error shows at a time and nothing is sent until all pass.
     */
    private void createUser() {
        final String firstName = firstNameTxt.getText().toString();
        final String lastName = lastNameTxt.getText().toString();
        final String email = emailTxt.getText().toString();
        final String password = passTxt.getText().toString();
        if (firstName.isEmpty()) {
            firstNameTxt.setError("First Name can't be empty");
            firstNameTxt.requestFocus();
        } else if (lastName.isEmpty()) {
            lastNameTxt.setError("Last Name can't be empty");
            lastNameTxt.requestFocus();
        } else if (email.isEmpty()) {
            emailTxt.setError("Email can't be empty");
            emailTxt.requestFocus();
        } else if (!Common.isEmailValid(email)) {
            emailTxt.setError("Email is not valid");
            emailTxt.requestFocus();
        } else if (password.isEmpty()) {
            passTxt.setError("Password can't be empty");
            passTxt.requestFocus();
        } else if (!ccp.isValidFullNumber()) {
            phoneTxt.setError("Enter valid phone number");
            phoneTxt.requestFocus();
        } else {
            ProgressHud.show(getActivity());
            RestClient restClient = new RestClient(SignupFragment.this.getActivity(), new RestClient.VolleyCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    ProgressHud.hide();
                    // The progress display is hidden first, then UI work is skipped if the
                    // fragment was detached while the request ran.
                    if (getActivity() == null) return;
                    String token = result.optString("token", "");
                    // A reply without a token hides the progress display and does nothing else,
                    // leaving the user on the form.
                    if (!token.isEmpty()) {
                        PrefStore.setAuthToken(getActivity(), token);
                        PrefStore.setEmail(getActivity(), email);
                        PrefStore.setPassword(getActivity(), password);
                        ((AuthActivity) getActivity()).finishAuthActivity();
                    }
                }

                @Override
                public void onError(VolleyError volleyError, String alertTitle, String alertMessage) {
                    ProgressHud.hide();
                    if (getActivity() == null) return;
                    Common.showAlertDialog(getActivity(), alertTitle, alertMessage, null);
                }
            });

            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("first_name", firstName);
            paramsMap.put("last_name", lastName);
            paramsMap.put("user_type", "user");
            paramsMap.put("email", email);
            paramsMap.put("password", password);
            // Sends the number in full international form with a leading plus, built from the
            // picker's country code and the typed digits.
            paramsMap.put("phone", ccp.getFullNumberWithPlus());
            // The default time zone ID of the device, such as "Australia/Sydney", is sent as the
            // user's timezone.
            paramsMap.put("timezone", TimeZone.getDefault().getID());
            paramsMap.put("device_token", PrefStore.getDeviceId(getActivity()));
            paramsMap.put("device_type", "android");
            restClient.fireAPI("post", "https://api.queueapp.example/api/users", paramsMap);
        }
    }
}
