/*
 * Shows one reservation for tracking and keeps it current. It takes the reservation JSON from the
 * launching intent or fetches it by its hex id, then renders the wait time, child bookings,
 * payment state, shop address and background, and offers navigation, calling, payment and
 * cancellation. refreshReservation is the one fetch path, and its callback runs setupData for the
 * first full setup or loadData for a re-render. Fetches come from a two-minute Handler loop,
 * pull-to-refresh, onResume and the end of the unpaid-payment countdown. resJson, purchaseObj,
 * resIdHex and shopTimezone are shared state that loadData rewrites on each fetch and that the
 * click handlers and API calls read; polling stops once the status is final, and onDestroy removes
 * the loop and the countdown.
 */
package au.com.pelnovex.pelnovex;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;
import au.com.pelnovex.utils.VolleySingleton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set once in setupData before loadData runs, so re-renders from refreshReservation(false)
     * reuse the symbol from the first setup.
     */
    String currencySymbol;
    Intent intent;
    int shopId;
    /**
     * Reservation id as a hexadecimal string. Every API call parses it with radix 16, so an id of
     * "1a" is sent as 26, and loadData overwrites it with the server's id on each render.
     */
    String resIdHex = "";
    JSONObject resJson;
    /**
     * UTC wait time that showProgress converts to shop time; loadData fills it from
     * actual_wait_time and refreshWaitTime from the waittime endpoint.
     */
    String utcWaitTimeStr = "";
    double shopLat = 0, shopLng = 0;
    /**
     * Lets the first onResume skip a fetch when the reservation came in through the intent,
     * because the polling loop started in setupData already fetches at once.
     */
    boolean isFirstTime = true;
    private Handler mHandler;
    CountDownTimer cTimer = null;
    /**
     * Latest remaining milliseconds reported by the unpaid-payment countdown.
     */
    long msToCancel = 0;
    /**
     * Set in loadData and passed to every UTC-to-shop conversion, so loadData has to run before
     * checkReportedTime, showProgress or checkMandatoryPayment use it.
     */
    String shopTimezone = "";
    int queueType = 0;

    SwipeRefreshLayout swipeView;
    RelativeLayout progressView;
    LinearLayout hourLLView, cancelAlertLL,scheduleTImeLL,childBookingLL;
    TextView estimatedLbl, hourLbl, minuteLbl, scheduleTimeTxt, refTxt, addressLbl, phoneLbl, statusLbl, totalTxt, cancelTimeTxt;
    AppCompatButton payBtn, cancelBtn, cancelPolicy;
    AppCompatImageButton navigateBtn, phoneBtn;
    /**
     * First entry of the purchases array, written by loadData and checkMandatoryPayment; it stays
     * null when there are no purchases, which is why the total click checks it.
     */
    JSONObject purchaseObj;
    ImageView shopBackground;

    private int mInterval = 2 * 60 * 1000; // 2 min

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);
        shopBackground = (ImageView) findViewById(R.id.shopBackground);
        progressView = (RelativeLayout) findViewById(R.id.progressView);
        childBookingLL = (LinearLayout) findViewById(R.id.childBookingLL);
        scheduleTImeLL = (LinearLayout) findViewById(R.id.scheduleTImeLL);
        hourLLView = (LinearLayout) findViewById(R.id.hourLLView);

        estimatedLbl = (TextView) findViewById(R.id.estimatedLbl);
        hourLbl = (TextView) findViewById(R.id.hourLbl);
        minuteLbl = (TextView) findViewById(R.id.minuteLbl);
        scheduleTimeTxt = (TextView) findViewById(R.id.scheduleTimeTxt);
        refTxt = (TextView) findViewById(R.id.refTxt);
        addressLbl = (TextView) findViewById(R.id.addressLbl);
        phoneLbl = (TextView) findViewById(R.id.phoneLbl);
        statusLbl = (TextView) findViewById(R.id.statusLbl);
        totalTxt = (TextView) findViewById(R.id.totalTxt);

        navigateBtn = (AppCompatImageButton) findViewById(R.id.navigateBtn);
        phoneBtn = (AppCompatImageButton) findViewById(R.id.phoneBtn);
        payBtn = (AppCompatButton) findViewById(R.id.payBtn);
        cancelBtn = (AppCompatButton) findViewById(R.id.cancelBtn);
        navigateBtn.setOnClickListener(this);
        phoneBtn.setOnClickListener(this);
        payBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        cancelPolicy = (AppCompatButton) findViewById(R.id.cancelPolicy);
        cancelPolicy.setOnClickListener(this);
        cancelPolicy.setTransformationMethod(null);

        totalTxt.setOnClickListener(this);

        cancelAlertLL = (LinearLayout) findViewById(R.id.cancelAlertLL);
        cancelTimeTxt = (TextView) findViewById(R.id.cancelTimeTxt);

        // There are two entry paths: a caller that already holds the reservation passes it as
        // resJson, otherwise only the hex id is given and refreshReservation(true) fetches it and
        // runs setupData from its callback.
        try {
            intent = getIntent();
            shopId = intent.getIntExtra("shopId", 0);
            if(intent.hasExtra("resJson") ) {
                resJson = new JSONObject(intent.getStringExtra("resJson"));
            } else {
                resIdHex = intent.getStringExtra("resHex");
                refreshReservation(true);
            }
            // When resJson is still null here, the first access inside setupData throws and its
            // catch swallows it, so setup then happens only through the fetch callback.
            setupData();
        } catch (JSONException e) {
           e.printStackTrace();
        }

    }

    /**
     * Full setup: confirmation popup, currency, first render, late-time check, swipe listener and
     * the polling loop. Any exception silently skips every later step, including starting the
     * loop.
     */
    private void setupData() {

        try {
            String confirmationMsg = resJson.getJSONObject("shop").getJSONObject("settings").optString("confirmation_message", "");

            // The confirmation message appears only when the intent carries isFromQueueScreen; its
            // "No" button cancels with reason declined_confirmation, and "Yes" just closes the
            // dialog.
            if(!confirmationMsg.isEmpty()) {
                if(intent.hasExtra("isFromQueueScreen"))
                    cancelPopup(confirmationMsg,"No","Yes","declined_confirmation");
            }

            // Must come before loadData, which prefixes the purchase total with this symbol.
            currencySymbol = Common.getCurrencySymbol(resJson.getJSONObject("shop").getString("currency"));
            loadData();
            // The late-time check runs only for a pending reservation whose is_accept_late_time is
            // not 1, and only after loadData so that shopTimezone is set.
            if(resJson.getString("status").compareTo("pending") == 0) {
                if(resJson.optInt("is_accept_late_time", 0) != 1)
                    checkReportedTime();
            }

            swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    refreshReservation(false);
                }
            });

            // run() fetches immediately and then reposts itself every mInterval. If this line is
            // not reached, mHandler stays null, which is why onDestroy and loadData check it.
            mHandler = new Handler();
            mStatusChecker.run();

        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mHandler != null)
            mHandler.removeCallbacks(mStatusChecker);
        cancelTimer();
    }

    // Periodically refreshes the reservation
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // The finally reposts even if refreshReservation throws, so one failing call does not
            // end the loop; the response itself arrives later through the callback.
            try {
                refreshReservation(false);
            } finally {
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Common.registerAnalyticsForScreen(this,"Track");
        // The first resume fetches only when no reservation is loaded yet. Every later resume,
        // such as coming back from the payment screen, shows the HUD and fetches again so a
        // changed payment status appears.
        if(!isFirstTime || resJson == null) {
            ProgressHud.show(this);
            refreshReservation(false);
        }
        isFirstTime = false;
    }

    /**
     * Compares the requested time with the time actually assigned, both as shop-local clock times,
     * and offers to cancel or accept when the delay exceeds delay_booking_notification_time. For
     * example, requested 10:00 AM, assigned 10:45 AM and a 30 minute setting give 45 > 30, so the
     * popup appears; a setting of 0 turns the check off.
     */
    private void checkReportedTime() {
        try {
            String requested_time = Common.convertUtcToShopDate(resJson.optString("requested_time"), "hh:mm a", shopTimezone);
            String reported_wait_time = Common.convertUtcToShopTime(resJson.optString("reported_wait_time"), "hh:mm a", shopTimezone);

            // Parsing only hh:mm a puts both values on the same calendar day, so the difference is
            // a time-of-day gap in whole minutes.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            Date d1 = sdf.parse(reported_wait_time);
            Date d2 = sdf.parse(requested_time);

            long differenceInMilliSeconds = d1.getTime() - d2.getTime();

            long differenceInSeconds = differenceInMilliSeconds / 1000;
            long differenceInMinutes = differenceInSeconds / 60;

            int max_allowed_min = resJson.getJSONObject("shop").getJSONObject("settings").optInt("delay_booking_notification_time", 0);
            if(max_allowed_min > 0) {
                if(differenceInMinutes > max_allowed_min) {
                    // "Cancel" cancels with reason declined_late_time and then re-fetches;
                    // "Accept" calls acceptLateTime.
                    cancelPopup("We could not allocated your requested time, you have been assigned the next available at " + reported_wait_time+ "." +
                            " If this is not suitable please cancel.","Cancel","Accept","declined_late_time");
                }
            }

        } catch (Exception e) { }
    }

    /**
     * Renders the current resJson into the views and is the re-render path after every fetch. It
     * also resets payment, status and countdown state each time, and an exception at any step
     * leaves the later views as they were.
     */
    private void loadData() {
        try {
            shopTimezone = resJson.getJSONObject("shop").getString("timezone");
            queueType = resJson.getJSONObject("shop").optInt("queue_type", 0);
            resIdHex = resJson.getString("id");
            refTxt.setText(resIdHex);
            utcWaitTimeStr = resJson.getString("actual_wait_time");
            // showProgress relies on shopTimezone and utcWaitTimeStr, both set just above.
            showProgress();

            JSONArray childrenArr = resJson.getJSONArray("children");
            if(childrenArr != null && childrenArr.length() > 0) {
                // Keeps the container's first child and drops the rows added by an earlier
                // loadData, so repeated refreshes do not stack duplicate rows; with only that
                // first child, nothing is removed.
                childBookingLL.removeViews(1, childBookingLL.getChildCount() - 1);
                for(int i =0; i< childrenArr.length(); i++) {
                    JSONObject childObj = childrenArr.getJSONObject(i);
                    // Each child booking gets one row with the name of its first service only and
                    // its reported wait time in shop time; a child without services gets no row.
                    JSONArray servicesArr = childObj.getJSONArray("services");
                    if(servicesArr != null && servicesArr.length() > 0) {
                        String serviceName = servicesArr.getJSONObject(0).getString("name");
                        String childWaitTimeStr = childObj.getString("reported_wait_time");
                        String childWaitTime = Common.convertUtcToShopTime(childWaitTimeStr,"hh:mm a", shopTimezone);

                        View view = LayoutInflater.from(this)
                                .inflate(R.layout.track_children_row, childBookingLL, false);
                        childBookingLL.addView(view);

                        TextView serviceNameTxt = (TextView) view.findViewById(R.id.serviceNameTxt);
                        TextView waitTimeTxt = (TextView) view.findViewById(R.id.waitTimeTxt);
                        serviceNameTxt.setText(serviceName);
                        waitTimeTxt.setText(childWaitTime);
                    }
                }
            } else {
                childBookingLL.setVisibility(View.GONE);
            }

            int paymentsOn = resJson.getJSONObject("shop").getInt("payments_on");

            // The default is CONFIRMED and disabled. A paid purchase turns it into PAID, an unpaid
            // one into PAY NOW when payments_on is 1, and a cancelled status overrides both below;
            // onClick picks its action from this label text.
            payBtn.setText("CONFIRMED");
            payBtn.setEnabled(false);
            JSONArray purchaseArr = resJson.getJSONArray("purchases");
            if (purchaseArr.length() > 0) {
                purchaseObj = purchaseArr.getJSONObject(0);
                double totalPrice = purchaseObj.getDouble("total_amount");
                totalTxt.setText(currencySymbol+" "+ Common.twoDigitStr(totalPrice));
                if(purchaseObj.getString("status").equals("paid")) {
                    payBtn.setEnabled(true);
                    payBtn.setText("PAID");
                } else if(paymentsOn == 1) {
                    payBtn.setEnabled(true);
                    payBtn.setText("PAY NOW");
                }
            }

            statusLbl.setText("");
            // The status is trimmed and lower-cased before the lookup, so "in_progress" and " In
            // Progress " both count as final. A final status hides the progress view, shows the
            // status with underscores as spaces, disables cancel and pull-to-refresh, and stops
            // polling.
            String[] finalStatuses = {"in_progress","in progress","finish","complete","cancelled"};
            String status = resJson.getString("status");
            if(Arrays.asList(finalStatuses).contains(status.trim().toLowerCase())) {
                progressView.setVisibility(View.INVISIBLE);
                statusLbl.setVisibility(View.VISIBLE);
                statusLbl.setText(Common.capitalizeString(status.replace("_"," ")));
                cancelBtn.setAlpha(0.5f);
                cancelBtn.setEnabled(false);
                swipeView.setEnabled(false);
                if(mHandler != null)
                    mHandler.removeCallbacks(mStatusChecker);
            } else {
                statusLbl.setVisibility(View.INVISIBLE);
                swipeView.setEnabled(true);
            }

            // Exact, case-sensitive match, unlike the final-status lookup above.
            if (status.compareTo("cancelled") == 0) {
                payBtn.setEnabled(false);
                payBtn.setText("CANCELLED");
            }

            // Runs after the status is known and rebuilds the unpaid-payment alert and countdown
            // from this reservation.
            checkMandatoryPayment();

            shopLat = resJson.getJSONObject("shop").getDouble("lat");
            shopLng =  resJson.getJSONObject("shop").getDouble("lng");
            phoneLbl.setText(resJson.getJSONObject("shop").optString("phone",""));

            String centre_name = resJson.getJSONObject("shop").optString("centre_name","");
            String unit = resJson.getJSONObject("shop").optString("unit","");
            String street_no = resJson.getJSONObject("shop").optString("street_no","");
            String street_name = resJson.getJSONObject("shop").optString("street_name","");
            String suburb = resJson.getJSONObject("shop").optString("suburb","");
            String postcode = resJson.getJSONObject("shop").optString("postcode","");

            // Builds an optional prefix: the centre name on its own line, then unit and street
            // number as "3/12, " when both exist, or whichever one exists followed by ", ". Street
            // name, suburb and postcode are always appended, even when empty.
            String unitAddress = "";
            if(!centre_name.isEmpty())
                unitAddress = centre_name+"\n";
            if(!unit.isEmpty() && !street_no.isEmpty()) {
                unitAddress += unit + "/" + street_no + ", ";
            } else if(!unit.isEmpty()) {
                unitAddress += unit + ", ";
            } else if(!street_no.isEmpty()) {
                unitAddress += street_no + ", ";
            }
            String address = unitAddress + street_name +", "+ suburb +" " + postcode;

            addressLbl.setText(address);

            // An empty URL leaves the layout's own image; otherwise default_shop_background shows
            // while loading and if the load fails.
            String background_url = resJson.getJSONObject("shop").optString("background_image","");
            if(!background_url.isEmpty()) {
                VolleySingleton.getInstance(this).getImageLoader().get(background_url, ImageLoader.getImageListener(shopBackground,
                        R.drawable.default_shop_background, R.drawable.default_shop_background));
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.navigateBtn) {
            // Builds a route from the last location stored in PrefStore to the shop coordinates;
            // setClassName addresses the intent to that maps package only.
            String navigateStr = "http://maps.google.com/maps?saddr="+ PrefStore.getLatitude(this)+","+PrefStore.getLongitude(this)+
                    "&daddr=" + shopLat+","+shopLng;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(navigateStr));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

            startActivity(intent);

        } else if(view.getId() == R.id.phoneBtn) {
            // Dials the number shown in phoneLbl, which loadData fills from the shop's phone
            // field; an empty label only shows a toast.
            String phone = phoneLbl.getText().toString();
            if(!phone.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            } else {
                Toast.makeText(this, "Phone number is not available", Toast.LENGTH_SHORT).show();
            }
        } else if(view.getId() == R.id.payBtn) {
            // The action follows the label set in loadData: PAY NOW opens PaymentActivity with the
            // purchase id, PAID opens PaymentDetailsActivity with both JSON objects as strings,
            // and CONFIRMED or CANCELLED do nothing.
            String payStatus = payBtn.getText().toString().toLowerCase();

            if(payStatus.equals("pay now")) {
                Intent intent = new Intent(this, PaymentActivity.class);
                intent.putExtra("purchaseId", purchaseObj.optInt("id"));
                startActivity(intent);
            } else if(payStatus.equals("paid")) {
                Intent intent = new Intent(this, PaymentDetailsActivity.class);
                intent.putExtra("purchaseObj", purchaseObj.toString());
                intent.putExtra("resJson", resJson.toString());
                startActivity(intent);
            }

        } else if(view.getId() == R.id.totalTxt && purchaseObj != null) {
                Intent intent = new Intent(this, PaymentDetailsActivity.class);
                intent.putExtra("purchaseObj", purchaseObj.toString());
                intent.putExtra("resJson", resJson.toString());
                startActivity(intent);
        }  else if(view.getId() == R.id.cancelBtn) {
            // An empty reason marks a customer-initiated cancel, so a successful cancelReservation
            // closes this screen.
            cancelPopup("Are you sure want to cancel it?","Yes","Close","");
        } else if(view.getId() == R.id.cancelPolicy) {

            // Converts the shop's cancellation window from minutes to HH:MM; for example 90
            // minutes gives 01:30, and 0 or a negative value gives 00:00.
            int mins = resJson.optJSONObject("shop").optInt("allow_cancellations_minutes", 0);

            int hour = 0, min = 0;
            if(mins > 0) {
                hour = mins / 60;
                min = mins % 60;
            }

            Common.showAlertDialog(this,"CANCELLATION POLICY",
                    "Cancellations and refund permitted "+String.format("%02d:%02d", hour, min) +" hours prior. Refunds will be automatically processed to your card.", null);
        }
    }

    /**
     * The positive button always cancels with cancelReason. The negative button only acts for
     * "declined_late_time", where it accepts the later slot. Callers therefore put the cancelling
     * label in positiveLabel: "Cancel" for a late time, "No" for a confirmation message, and "Yes"
     * for the cancel button.
     */
    private void cancelPopup(String msg, String positiveLabel, String negativeLabel, final String cancelReason) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(msg);
        // Not cancelable, so the user has to choose a button; back or an outside tap cannot
        // dismiss it without a decision.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelReservation(cancelReason);
            }
        });

        alertDialog.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For any other reason the negative button only closes the dialog.
                if (cancelReason.compareTo("declined_late_time") == 0) {
                    acceptLateTime();
                }
            }
        });

        final AlertDialog ad = alertDialog.create();
        ad.show();
    }

    /**
     * Tells the server with a PUT that the customer accepts the later slot. Success only hides the
     * HUD and does not fetch again, so the screen keeps its data until the next refresh.
     */
    private void acceptLateTime() {
        ProgressHud.show(this);

        RestClient restClient = new RestClient(this, new RestClient.VolleyCallback(){

            @Override
            public void onSuccess(JSONObject result){
                ProgressHud.hide();

            }

            @Override
            public void onError(VolleyError error, String status, String message){
                ProgressHud.hide();
                Common.showAlertDialog(TrackActivity.this, status, message, null);
            }
        });

        // Radix 16 turns the hex id into the decimal id used in the URL; an id that is not hex
        // throws NumberFormatException here.
        long idValue = Long.parseLong(resIdHex, 16);
        restClient.fireAPI("put", "https://api.booking.example/api/shops/"+ shopId+"/reservations/"+idValue+"/accept_late_time", null);
    }

    /**
     * Sends a DELETE for this reservation and adds ?reason= only for a non-empty reason. With no
     * reason (the cancel button), success closes the activity; with a reason (declined
     * confirmation or late time), it fetches again so the screen shows the new status. A toast
     * confirms the cancellation in both cases.
     */
    private void cancelReservation(final String cancelReason) {
        ProgressHud.show(this);

        RestClient restClient = new RestClient(this, new RestClient.VolleyCallback(){

            @Override
            public void onSuccess(JSONObject result){
                ProgressHud.hide();
                if(cancelReason.isEmpty()) {
                    finish();
                } else {
                    refreshReservation(false);
                }
                Toast.makeText(getApplicationContext(), "Reservation is cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(VolleyError error, String status, String message){
                ProgressHud.hide();
                Common.showAlertDialog(TrackActivity.this, status, message, null);
            }
        });

        long idValue = Long.parseLong(resIdHex, 16);
        String CANCEL_RESERVATION_API = "https://api.booking.example/api/shops/"+ shopId+"/reservations/"+idValue;
        if(!cancelReason.isEmpty())
            CANCEL_RESERVATION_API += "?reason="+cancelReason;
        restClient.fireAPI("delete", CANCEL_RESERVATION_API, null);
    }

    /**
     * Fetches only the wait time from the waittime endpoint and redraws the countdown through
     * showProgress, leaving the rest of resJson unchanged.
     */
    private void refreshWaitTime() {
        RestClient restClient = new RestClient(this, new RestClient.VolleyCallback(){

            @Override
            public void onSuccess(JSONObject result){
                swipeView.setRefreshing(false);
                ProgressHud.hide();
                try {
                    utcWaitTimeStr = result.getString("waittime");
                    showProgress();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error, String status, String message){
                swipeView.setRefreshing(false);
                Common.showAlertDialog(TrackActivity.this, status, message, null);
            }
        });

        long idValue = Long.parseLong(resIdHex, 16);
        restClient.fireAPI("get", "https://api.booking.example/api/shops/"+ shopId+"/reservations/"+idValue+"/waittime", null);
    }

    /**
     * The one fetch of the full reservation. On success it replaces resJson and runs setupData
     * when the flag is true or loadData otherwise, and it ends the pull-to-refresh spinner and the
     * HUD on both success and error.
     */
    private void refreshReservation(final boolean isFromPushNotification) {
        RestClient restClient = new RestClient(this, new RestClient.VolleyCallback(){

            @Override
            public void onSuccess(JSONObject result){
                swipeView.setRefreshing(false);
                ProgressHud.hide();
                try {
                    // If the response has no reservation object, this throws before the
                    // assignment, so the previous resJson and views stay.
                    resJson = result.getJSONObject("reservation");
                    if(isFromPushNotification) {
                        setupData();
                    } else {
                        loadData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, String status, String message){
                ProgressHud.hide();
                swipeView.setRefreshing(false);
                Common.showAlertDialog(TrackActivity.this, status, message, null);
            }
        });


        long idValue = Long.parseLong(resIdHex, 16);
        restClient.fireAPI("get", "https://api.booking.example/api/shops/"+ shopId+"/reservations/"+idValue, null);
    }

    /**
     * Shows the wait time in shop time and a countdown to it. When the requested date is not today
     * in the shop's zone, it shows the full date and time instead, hides the countdown and
     * estimate label, and centres the time block.
     */
    private void showProgress() {
        try {
            String  timeValue = Common.convertUtcToShopTime(utcWaitTimeStr, "hh:mm a", shopTimezone);

            scheduleTimeTxt.setText(timeValue);
            String reqDateShop = Common.convertUtcToShopDate(resJson.getString("requested_time"),"EEE, d MMM", shopTimezone);
            String currentDateShop = Common.getShopDate("EEE, d MMM", shopTimezone);
            if(reqDateShop.compareTo(currentDateShop) != 0) {
                scheduleTimeTxt.setText(Common.convertUtcToShopDate(resJson.getString("requested_time"),"EEE, d MMM, hh:mm a", shopTimezone));
                hourLLView.setVisibility(View.GONE);
                estimatedLbl.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scheduleTImeLL.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
                scheduleTImeLL.setLayoutParams(layoutParams);
            }

                // Both values are parsed as HH:mm on the same day, so the gap is time of day only.
                // For example, 14:10 now and 15:35 wait give 85 minutes, shown as "01:" and "25";
                // a wait time at or before now shows 00:00.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

                String currTime = Common.getShopDate("HH:mm", shopTimezone);
                String futureTimeStr = Common.convertUtcToShopTime(utcWaitTimeStr, "HH:mm", shopTimezone);

                Date d1 = sdf.parse(currTime);
                Date d2 = sdf.parse(futureTimeStr);

                long remaining = d2.getTime() - d1.getTime();
                int hours = 0, minutes = 0;
                if (remaining > 0) {
                    int mins = (int) (remaining / 1000 / 60);
                    minutes = mins % 60;
                    hours = mins / 60;
                }

                hourLbl.setText(String.format("%02d:", hours));
                minuteLbl.setText(String.format("%02d", minutes));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the unpaid-payment alert and first hides it and stops any countdown, so each call
     * starts clean. A reservation the system cancelled for non-payment (cancel_reason
     * system_unpaid) gets a fixed message with the amount and time_to_pay_minutes. Otherwise a
     * non-final reservation whose first purchase is unpaid and has a delete_unpaid_at_datetime
     * gets a live countdown to that deadline.
     */
    public void checkMandatoryPayment() {
        try {
            String status = resJson.getString("status");
            String[] finalStatuses = {"in_progress","in progress","finish","complete","cancelled"};

            JSONArray purchaseArr = resJson.getJSONArray("purchases");
            cancelAlertLL.setVisibility(View.GONE);
            cancelTimer();
            if (purchaseArr.length() > 0) {
                purchaseObj = purchaseArr.getJSONObject(0);
                String deleteAtStr = purchaseObj.optString("delete_unpaid_at_datetime", "");

                if(resJson.optString("cancel_reason", "").compareTo("system_unpaid") == 0) {
                    cancelAlertLL.setVisibility(View.VISIBLE);
                    int mins = resJson.getJSONObject("shop").getInt("time_to_pay_minutes");
                    double totalPrice = purchaseObj.getDouble("total_amount");
                    String payAlertStr = "Reservation was cancelled automatically because amount "+currencySymbol+Common.twoDigitStr(totalPrice)+" wasn't paid in "+mins+
                            " minutes after making reservation";
                    cancelTimeTxt.setText(payAlertStr);
                } else {
                    if(Arrays.asList(finalStatuses).contains(status.trim().toLowerCase())) {
                        // Do nothing
                    } else {
                        // An empty value or the text "null" means there is no deadline, so no
                        // countdown starts.
                        if (deleteAtStr != null && !deleteAtStr.isEmpty() && deleteAtStr.compareTo("null") != 0 && !purchaseObj.getString("status").equals("paid")) {

                            // Both sides are in shop time before subtracting; for example, a
                            // deadline 15 minutes ahead gives 900000 ms. A deadline already passed
                            // starts no countdown and leaves the alert hidden.
                            String deleteAtShop = Common.convertUtcToShopDate(deleteAtStr, "yyyy-MM-dd HH:mm:ss", shopTimezone);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            Date d1 = sdf.parse(deleteAtShop);

                            String currDate = Common.getShopDate(shopTimezone);
                            Date d2 = Common.strToDate(currDate);
                            long difference = d1.getTime() - d2.getTime();
                            if (difference > 0) {
                                cancelAlertLL.setVisibility(View.VISIBLE);
                                reverseTimer(difference);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Stops the current countdown if one was started; with no timer it does nothing.
     */
    public void cancelTimer() {
        if(cTimer!=null)
            cTimer.cancel();
    }

    /**
     * Replaces cTimer with a countdown that ticks every second for the given time plus one second
     * and writes the remaining time into cancelTimeTxt. Callers must stop the previous timer
     * first, as checkMandatoryPayment does, or it keeps running. When the countdown ends it
     * fetches the reservation again, so loadData and checkMandatoryPayment show whatever the
     * server now reports.
     */
    public void reverseTimer(long difference) {
        cTimer = new CountDownTimer(difference+1000, 1000) {
            public void onTick(long millisUntilFinished) {
                msToCancel = millisUntilFinished;
                long totalSeconds = millisUntilFinished / 1000;
                // Whole hours are stripped off and shown only when there is one. For example,
                // 3725 s leaves 125 s, which is 2 min 5 s and reads "01:02:05"; 125 s reads "02:05".
                long seconds = totalSeconds - (totalSeconds / 3600) * 60 * 60;
                int minutes = (int) (seconds / 60);
                cancelTimeTxt.setText("Please pay to confirm in  " + (totalSeconds >= 3600 ? String.format("%02d:", totalSeconds / 3600) : "") + String.format("%02d", minutes) + ":" + String.format("%02d", seconds - minutes*60));
            }
            public void onFinish() {
                refreshReservation(false);
            }
        };
        cTimer.start();
    }
}
