/*
 * Collects a card's holder name, number, MM/YY expiry and CVC, validates them when the add button
 * is tapped, and posts them through RestClient. On success it returns the server's card id and
 * last digits to the caller with RESULT_OK and finishes. A card.io scan can fill in the number.
 * When started with a positive "msToCancel" extra, a countdown banner shows the time left and
 * opens TrackActivity when it runs out. The expiry watcher uses mLastInput to tell typing from
 * deleting when it adds or removes the slash.
 */
package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.FourDigitCardFormatWatcher;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCardActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Time of the last accepted add tap; add taps within 1000 ms of it are ignored.
     */
    private long mLastClickTime = 0;
    LinearLayout cancelAlertLL;
    AppCompatButton addCardBtn;
    TextInputEditText cardHolderTxt;
    TextInputEditText cardNumberTxt;
    TextInputEditText monthYearTxt;
    TextInputEditText cvcTxt;
    AppCompatButton scanCardBtn;
    AppCompatButton cancelBtn;
    /**
     * Expiry text as it stood after the watcher's last failed parse; a trailing "/" here means the
     * user is deleting back over the slash.
     */
    String mLastInput = "";
    TextView cancelTimeTxt;
    CountDownTimer cTimer = null;
    /**
     * Remaining countdown in milliseconds, refreshed on every tick.
     */
    long msToCancel =0;

    /**
     * Matched in onActivityResult so that only scan results are read.
     */
    private static final int MY_SCAN_REQUEST_CODE = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        cancelAlertLL = (LinearLayout)findViewById(R.id.cancelAlertLL);
        cancelTimeTxt = (TextView) findViewById(R.id.cancelTimeTxt);
        Intent intent = getIntent();

        cancelAlertLL.setVisibility(View.GONE);

        // A missing extra defaults to 0, which keeps the banner hidden and starts no timer.
        msToCancel = intent.getLongExtra("msToCancel",0);
        if(msToCancel>0){
            cancelAlertLL.setVisibility(View.VISIBLE);
            reverseTimer(msToCancel);
        }

        addCardBtn = (AppCompatButton) findViewById(R.id.addCardBtn);
        scanCardBtn = (AppCompatButton) findViewById(R.id.scanCardBtn);
        scanCardBtn.setOnClickListener(this);
        addCardBtn.setOnClickListener(this);
        cancelBtn = (AppCompatButton) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);

        cardHolderTxt = (TextInputEditText) findViewById(R.id.cardHolderTxt);

        cardNumberTxt = (TextInputEditText) findViewById(R.id.cardNumberTxt);
        cardNumberTxt.addTextChangedListener(new FourDigitCardFormatWatcher());

        monthYearTxt = (TextInputEditText) findViewById(R.id.monthYearTxt);
        // setText inside afterTextChanged runs this watcher again on the new text before the outer
        // call finishes, so mLastInput is rewritten by both calls.
        monthYearTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String text = editable.toString();
                SimpleDateFormat format = new SimpleDateFormat("MM/yy", Locale.US);
                Calendar expiryDate = Calendar.getInstance();
                try {
                    // A successful parse means a full MM/yy value, so no reformatting happens and
                    // mLastInput is left as it was.
                    expiryDate.setTime(format.parse(text));
                } catch (ParseException e) {
                    // Not yet a complete MM/YY value: auto-insert or remove the separator. A
                    // separator typed before two month digits is left as typed.
                    if(editable.length() == 2 && !text.contains("/")
                            && !mLastInput.endsWith("/")){
                        // "12" becomes "12/", while "13" stays as typed. Because of the else-if
                        // order, a lone "1" is left alone so that a second month digit can follow.
                        int month = Integer.parseInt(text);
                        if(month <= 12){
                            monthYearTxt.setText(monthYearTxt.getText().toString()+"/");
                            monthYearTxt.setSelection(monthYearTxt.getText().toString().length());
                        }
                    }else if(editable.length() == 2 && !text.contains("/")
                            && mLastInput.endsWith("/")){
                        int month = Integer.parseInt(text);
                        if(month <= 12){
                            // Backspacing "04/" gives "04" with mLastInput "04/", so the text is
                            // cut to "0". The slash and the second month digit are both removed.
                            monthYearTxt.setText(monthYearTxt.getText().toString().substring(0,1));
                            monthYearTxt.setSelection(monthYearTxt.getText().toString().length());
                        }else{
                            monthYearTxt.setText("");
                            monthYearTxt.setSelection(monthYearTxt.getText().toString().length());
                            Toast.makeText(getApplicationContext(), "Enter a valid month", Toast.LENGTH_LONG).show();
                        }
                    }else if(editable.length() == 1 && !text.contains("/")){
                        // A first digit of 2 to 9 can only be a one-digit month, so "4" becomes
                        // "04/". A first digit of 0 or 1 waits for the second digit.
                        int month = Integer.parseInt(text);
                        if(month > 1){
                            monthYearTxt.setText("0"+monthYearTxt.getText().toString()+"/");
                            monthYearTxt.setSelection(monthYearTxt.getText().toString().length());
                        }
                    }
                    mLastInput = monthYearTxt.getText().toString();
                }

                // Focus moves to the CVC field at five characters, whether or not the parse
                // succeeded.
                if (editable.length() == 5) {
                    cvcTxt.requestFocus();
                }

            }
        });

        // Assigned after the expiry watcher is registered. This works because the watcher only
        // reads it once the user edits the expiry.
        cvcTxt = (TextInputEditText) findViewById(R.id.cvcTxt);
    }

    @Override
    public void onClick(View v) {

        // Fields are checked in form order, and only the first empty or badly formed field gets an
        // error. The server call is made only when every check passes.
        if (v.getId() == R.id.addCardBtn) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return;
            }
            // The timestamp is updated even when validation then fails, so any second tap within a
            // second is dropped.
            mLastClickTime = SystemClock.elapsedRealtime();
            String expDate = monthYearTxt.getText().toString();
            if(cardHolderTxt.getText().toString().isEmpty()){
                cardHolderTxt.setError("Please add card holder name");
            }else if(cardNumberTxt.getText().toString().isEmpty()){
                cardNumberTxt.setError("Please add card number");
            }else if(expDate.isEmpty()){
                monthYearTxt.setError("Please add expiry month and year");
            }else if(expDate.length() != 5 || !expDate.contains("/")){
                monthYearTxt.setError("Please add expiry MM/YY in mentioned format");
            }else if(cvcTxt.getText().toString().isEmpty()){
                cvcTxt.setError("Please add CVC/CVV");
            }else {
                createCardOnServer();
            }
        } else if (v.getId() == R.id.cancelBtn) {
            finish();
        } else if (v.getId() == R.id.scanCardBtn) {
            Intent scanIntent = new Intent(this, CardIOActivity.class);

            // hides the CardIO logo
            scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);

            // MY_SCAN_REQUEST_CODE is arbitrary and is only used within this activity.
            startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MY_SCAN_REQUEST_CODE) {
            // A cancelled scan returns no scan-result extra. A successful scan replaces only the
            // card number and leaves the other fields as they are.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                cardNumberTxt.setText(scanResult.cardNumber);
            }
        }
    }

    /**
     * The progress HUD is shown before the request and hidden first thing in both callbacks. The
     * parameters are built after the client so that they are read from the fields when the request
     * is fired.
     */
    private void createCardOnServer() {
        ProgressHud.show(this);

        RestClient restClient = new RestClient(this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                try {

                    ProgressHud.hide();

                    // The response must contain card.id and card.card_last_digits. If either is
                    // missing, the JSONException is only logged, so the activity stays open with
                    // no result set.
                    int cardId = response.getJSONObject("card").getInt("id");
                    String displayPan = response.getJSONObject("card").getString("card_last_digits");

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("id", cardId);
                    returnIntent.putExtra("number", displayPan);
                    setResult(RESULT_OK, returnIntent);
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, String errorTitle, String errorMessage) {

                ProgressHud.hide();

                String message = "";

                try {

                    // The error body is read as an object of per-field arrays. The first entry of
                    // each known field is joined, each followed by a newline. If the body is not
                    // JSON, the exception is logged and the message keeps whatever was collected.
                    JSONObject jsonObject = new JSONObject(errorMessage);

                    JSONArray numberError = jsonObject.optJSONArray("number");
                    if (numberError != null && numberError.length() > 0)
                        message += numberError.getString(0) + "\n";

                    JSONArray cvcError = jsonObject.optJSONArray("cvc");
                    if (cvcError != null && cvcError.length() > 0)
                        message += cvcError.getString(0) + "\n";

                    JSONArray expMonthError = jsonObject.optJSONArray("exp_month");
                    if (expMonthError != null && expMonthError.length() > 0)
                        message += expMonthError.getString(0) + "\n";

                    JSONArray expYearError = jsonObject.optJSONArray("exp_year");
                    if (expYearError != null && expYearError.length() > 0)
                        message += expYearError.getString(0) + "\n";

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The built message replaces the server text only when at least one field error
                // was found. For example, {"cvc":["Invalid"]} shows "Invalid" followed by a
                // newline.
                errorMessage = message.isEmpty() ? errorMessage : message;

                Common.showAlertDialog(AddCardActivity.this, errorTitle, errorMessage, null);
            }
        });

        String expiry = monthYearTxt.getText().toString();
        // "04/27" splits into "04" and "27". Both are sent as strings.
        String[] expiryList = expiry.split("/");

        HashMap<String, Object> params = new HashMap<>();
        // Set key-value pairs to be used for Parameters
        params.put("exp_month", expiryList[0]);
        params.put("exp_year", expiryList[1]);
        // Any "-" characters in the displayed number are stripped before sending.
        params.put("number", cardNumberTxt.getText().toString().replace("-", ""));
        params.put("cvc", cvcTxt.getText().toString());
        params.put("name", cardHolderTxt.getText().toString());
        restClient.fireAPI("post", "https://api.cardservice.example/api/stripe", params);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that onFinish cannot start TrackActivity after this activity is
        // gone.
        cancelTimer();
    }

    /**
     * cTimer stays null unless a positive msToCancel started it, so the null check covers the
     * no-banner case.
     */
    public void cancelTimer() {
        if(cTimer!=null)
            cTimer.cancel();
    }
    public void reverseTimer(long msToCancel)
    {
        // One second is added to the requested span, with ticks every 1000 ms. For example, 60000
        // ms runs the timer for 61000 ms.
        cTimer = new CountDownTimer(msToCancel+1000, 1000) {


            public void onTick(long millisUntilFinished)
            {
                // The field is written through the outer instance because the method parameter has
                // the same name.
                AddCardActivity.this.msToCancel = millisUntilFinished;
                // Whole hours are subtracted first and shown only when there is one: 125000 ms
                // shows "02:05", and 3725000 ms shows "01:02:05".
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                int hours = minutes / 60;
                seconds = seconds - (hours * 60 * 60);
                minutes = seconds / 60;
                cancelTimeTxt.setText("Please pay to confirm in  " + (hours > 0 ? String.format("%02d:", hours) : "") + String.format("%02d", minutes)+":"+ String.format("%02d", ((seconds - (minutes * 60))))  );

            }

            public void onFinish()
            {
                // With CLEAR_TOP and SINGLE_TOP, an existing TrackActivity in this task gets the
                // intent and everything above it is cleared. This activity is not finished
                // explicitly.
                Intent trackIntent = new Intent(AddCardActivity.this, TrackActivity.class);
                trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(trackIntent);
            }
        };
        cTimer.start();
    }
}
