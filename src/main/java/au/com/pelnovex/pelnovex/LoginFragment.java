/*
 * Login screen that casts its host to AuthActivity. The login button and the keyboard Done action
 * both run doAuth, which validates the fields in turn and sends the credentials through
 * RestClient.authAPI, closing the host on success or showing the error. The forgot-password link
 * opens a dialog that validates an email and posts it through RestClient. The signup link switches
 * the host to tab 1, and the social button starts a read-permission login through the Facebook
 * LoginManager.
 */
package au.com.pelnovex.pelnovex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
    private AppCompatEditText emailTxt, passTxt;
    private AppCompatButton loginBtn, fbLoginBtn;
    private TextView forgetPassTxt, signupTxt;

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is logged only when the fragment is both resumed and the visible page. This
        // covers a resume that follows visibility, and setUserVisibleHint covers the other order.
        if (getUserVisibleHint()) {
            Common.registerAnalyticsForScreen(getActivity(), "Login");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleFragment) {
        super.setUserVisibleHint(isVisibleFragment);
        if (isVisibleFragment && isResumed()) {
            Common.registerAnalyticsForScreen(getActivity(), "Login");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every click listener set here routes through onClick; the view fields are valid only
        // after this method has run.
        var view = inflater.inflate(R.layout.fragment_login, container, false);
        emailTxt = view.findViewById(R.id.emailTxt);
        passTxt = view.findViewById(R.id.passTxt);

        loginBtn = view.findViewById(R.id.loginBtn);
        this.loginBtn.setOnClickListener(this);
        fbLoginBtn = view.findViewById(R.id.fbLoginBtn);
        this.fbLoginBtn.setOnClickListener(this);
        forgetPassTxt = view.findViewById(R.id.forgetPassTxt);
        signupTxt = view.findViewById(R.id.signupTxt);
        forgetPassTxt.setOnClickListener(this);
        signupTxt.setOnClickListener(this);
        passTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // Returning false lets the system also handle the Done action after doAuth starts.
                if (action == EditorInfo.IME_ACTION_DONE) {
                    doAuth();
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The signup branch casts the host to AuthActivity.
        if (v.getId() == R.id.forgetPassTxt) {
            showForgetPassDialog();
        } else if (v.getId() == R.id.signupTxt) {
            ((AuthActivity) getActivity()).changeTab(1);
        } else if (v.getId() == R.id.loginBtn) {
            this.doAuth();
        } else if (v.getId() == R.id.fbLoginBtn) {
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
        }
    }

    private void showForgetPassDialog() {
        var alertDialog = new AlertDialog.Builder(getActivity());
        // This local shadows the form's email field, so validation in the dialog reads only the
        // dialog's own input.
        var emailTxt = new AppCompatEditText(getActivity());
        emailTxt.setHint("Email");
        alertDialog.setMessage("Enter your email address");
        alertDialog.setTitle("Forget Password");
        alertDialog.setView(emailTxt);
        alertDialog.setPositiveButton("SUBMIT",null);
        alertDialog.setNegativeButton("CANCEL",null);
        // Replaces the listener set above with one that does nothing; the handler that does the
        // work is attached to the button after show().
        alertDialog.setPositiveButton("SUBMIT",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        });
        var dialog = alertDialog.create();
        dialog.show();
        // getButton returns the button only after show(). A listener set on the button itself
        // keeps the dialog open when validation fails, whereas a Builder listener dismisses it on
        // every tap.
        var btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                var email = emailTxt.getText().toString();
                if(email.isEmpty()){
                    emailTxt.setError("Email can't be empty");
                }else if(!Common.isEmailValid(email)){
                    emailTxt.setError("Email is not valid");
                }else{
                    dialog.dismiss();
                    forgetPassAPI(email);
                }
            }
        });
    }

    /**
     * Shows the progress overlay, posts the email, and hides the overlay in both outcomes before
     * checking the fragment is still attached, since an alert needs a live activity.
     */
    private void forgetPassAPI(String email) {
        ProgressHud.show(getActivity());
        var restClient = new RestClient(getActivity(), new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                ProgressHud.hide();
                if (getActivity() == null) return;
                Common.showAlertDialog(getActivity(), "Success", "Password reset email is sent successfully, please check your inbox.", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int id) {}
                });
            }

            @Override
            public void onError(VolleyError err, String alertTitle, String alertMessage) {
                ProgressHud.hide();
                if (getActivity() == null) return;
                Common.showAlertDialog(getActivity(), alertTitle, alertMessage, null);
            }
        });
        HashMap<String,Object> params = new HashMap<>();
        params.put("email",email);
        restClient.fireAPI("post","https://api.venue-app.example/api/users/token",params);
    }

    private void doAuth() {
        // Checks run in order and stop at the first failure: empty email, malformed email, then
        // empty password. Example: an empty email with an empty password marks only the email
        // field.
        var email = this.emailTxt.getText().toString();
        var pass = this.passTxt.getText().toString();
        if (email.isEmpty()) {
            this.emailTxt.setError("Email can't be empty");
        } else if (!Common.isEmailValid(email)) {
            this.emailTxt.setError("Email is not valid");
        } else if (pass.isEmpty()) {
            this.passTxt.setError("Password can't be empty");
        } else {
            ProgressHud.show(this.getActivity());
            // No general callback is passed because authAPI takes its own AuthCallback.
            var restClient = new RestClient(this.getActivity(), null);
            // Both values are trimmed only for the request; the checks above saw the untrimmed
            // email.
            restClient.authAPI(email.trim(), pass.trim(), new RestClient.AuthCallback() {
                @Override
                public void onResponse(boolean success, String errorMsg) {
                    ProgressHud.hide();
                    // The screen may have gone while the answer was on its way; a login is stored
                    // all the same.
                    if (getActivity() == null) return;
                    // On success the host closes the login flow; on failure RestClient's errorMsg
                    // is shown as is.
                    if (success) {
                        ((AuthActivity) getActivity()).finishAuthActivity();
                    } else {
                        Common.showAlertDialog(getActivity(), "Error", errorMsg, null);
                    }
                }
            });
        }
    }
}
