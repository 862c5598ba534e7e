/*
 * Builds a queue reservation for one shop. It loads the shop from the intent or the shops
 * endpoint, and child screens return the chosen services, staff member and time. It verifies a
 * promo or loyalty code and shows subtotal, discount, booking fee and total, then posts the
 * reservation. onCreate picks one of four entry paths from the intent extras, and each path ends
 * in loadData once shopJson is set. onActivityResult and the network callbacks write shared
 * fields: selectedServiceJson, selectedStaffId, availableTimes, selectedDateTime, firstTimeSlot
 * and the discount values. showPrices, setDefaultTime and createReservation read those fields
 * back, so each of them reflects whatever the latest callback stored.
 */
package au.com.pelnovex.pelnovex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.Consts;
import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen controller that is also the click listener for the time, staff, service, travel-time,
 * promo and confirm views, all routed through one onClick.
 */
public class QueueActivity extends AppCompatActivity implements View.OnClickListener{

    RelativeLayout requestedLL;
    TextView timeTxt;
    TextView staffTxt;
    TextView serviceTxt;
    TextView waitTimeTxt;
    TextView estStartTxt;
    TextView carTxt;
    TextView bookingFeeTxt;

    TextView walkTxt;
    TextView bicycleTxt;

    TextView subtotalTxt;
    TextView discountTxt;
    TextView totalTxt;
    TextView bookingFeeLbl;

    LinearLayout waitTimeLL;
    LinearLayout estimatedLL;


    AppCompatEditText promoTxt;
    AppCompatButton promoBtn;
    AppCompatButton confirmBtn;

    /**
     * Shop being booked, used in every shops endpoint URL and compared against loyalty programs
     * and tracking codes.
     */
    int shopId;
    /**
     * Shop details object; loadData, showPrices and the child-screen intents all read it, so it
     * must be set before any of them run.
     */
    JSONObject shopJson;
    /**
     * Loyalty progress whose discount code is being applied; set from the intent or by the claim
     * button, and dropped in fetchShop when it is not eligible or already taken.
     */
    JSONObject awardEntity;
    /**
     * Zero means no specific staff member; otherwise its string form is the key looked up in
     * availableTimes instead of "all".
     */
    int selectedStaffId = 0;
    String selectedStaffName;
    /**
     * Service list returned by ServiceActivity; only entries with a positive "qty" count as
     * selected anywhere in this class.
     */
    JSONArray selectedServiceJson = new JSONArray();

    final int STAFF_REQUEST_CODE = 1;
    final int SERVICE_REQUEST_CODE = 2;
    final int TIME_REQUEST_CODE = 3;

    /**
     * Sum of qty times cost over the selected services, rounded to two places by showPrices.
     */
    double subTotal = 0;
    double finalAmount = 0;

    /**
     * Comes either from summing each service's "totalDiscount" on a service result or from the
     * server's "discount_amount" after a coupon check, whichever ran last.
     */
    double discountAmount = 0;
    int discountId = 0;
    int maxServiceUsage = 0;
    /**
     * Non-zero when the verified discount waives the booking fee; showPrices then counts no items
     * toward a fixed fee.
     */
    int isFeeFree = 0;

    /**
     * Number of distinct selected services, not the sum of their quantities; zero blocks the
     * staff, time and confirm actions.
     */
    int selectedItemCount = 0;

    JSONObject discountServices;
    String currencySymbol;

    /**
     * Elapsed-realtime stamp of the last accepted confirm tap, used to ignore repeat taps.
     */
    private long mLastClickTime = 0;

    double shopLat  = 0;
    double shopLng = 0;

    /**
     * Wait in minutes, or one of the negative codes -1, -2 or -3 that setWaitTime hands to
     * Common.getWaitTimeStr.
     */
    int waitTime = 0;
    /**
     * Zero hides the requested-time layout, drops the date and time from the times URL, and stops
     * createReservation from sending the first slot.
     */
    int queueType = 0;
    /**
     * Today's shop-local date joined with the first available time, in "yyyy-MM-dd HH:mm:ss"; null
     * when no slot is known.
     */
    String firstTimeSlot;
    /**
     * Time data keyed by staff id as a string, or by "all" when no staff member is chosen.
     */
    JSONObject availableTimes = new JSONObject();
    String availableTimesMsg = "";
    /**
     * Chosen shop-local time in "yyyy-MM-dd HH:mm:ss"; null means no time is chosen and the
     * default or first-slot rules apply.
     */
    String selectedDateTime;
    /**
     * Comma-joined ids of the selected services, sent as the services[] query value and passed to
     * the staff and time screens.
     */
    String selectedIds = "";
    String shopTimeZone = "";

    boolean isSplitShop = false;

    /**
     * Promo code passed in through the intent, applied once the shop has loaded.
     */
    String discountCode = "";
    
    /**
     * The promo views are bound first because the fetchShop and loyalty callbacks write to
     * promoTxt. Then exactly one entry path is chosen from the intent extras. A JSONException
     * while reading the extras is printed, and the screen stays unloaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        timeTxt = (TextView) findViewById(R.id.timeTxt);
        timeTxt.setOnClickListener(this);

        staffTxt = (TextView) findViewById(R.id.staffTxt);
        staffTxt.setOnClickListener(this);

        serviceTxt = (TextView) findViewById(R.id.serviceTxt);
        serviceTxt.setOnClickListener(this);

        waitTimeTxt = (TextView) findViewById(R.id.waitTimeTxt);

        estimatedLL = (LinearLayout) findViewById(R.id.estimatedLL);
        waitTimeLL = (LinearLayout) findViewById(R.id.waitTimeLL);
        requestedLL = (RelativeLayout) findViewById(R.id.requestedLL);

        estStartTxt = (TextView) findViewById(R.id.estStartTxt);

        carTxt = (TextView) findViewById(R.id.carTxt);
        walkTxt = (TextView) findViewById(R.id.walkTxt);
        bicycleTxt = (TextView) findViewById(R.id.bicycleTxt);
        carTxt.setOnClickListener(this);
        walkTxt.setOnClickListener(this);
        bicycleTxt.setOnClickListener(this);

        subtotalTxt = (TextView) findViewById(R.id.subtotalTxt);
        discountTxt = (TextView) findViewById(R.id.discountTxt);

        bookingFeeLbl = (TextView) findViewById(R.id.bookingFeeLbl);
        bookingFeeTxt = (TextView) findViewById(R.id.bookingFeeTxt);
        totalTxt = (TextView) findViewById(R.id.totalTxt);

        confirmBtn = (AppCompatButton) findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(this);

        setupPromoBtn();

        Intent intent = getIntent();
        try{
            // Award path: the shop id comes from an explicit extra, or else from the award's
            // program.shop. The shop is always fetched so that its callback can apply the award
            // code.
            if (intent.hasExtra("awardEntity")){
                awardEntity = new JSONObject(intent.getStringExtra("awardEntity"));

                if (intent.hasExtra("shopId")){
                    shopId = intent.getIntExtra("shopId", 0);
                }
                else {
                    shopJson = awardEntity.getJSONObject("program").getJSONObject("shop");
                    shopId = shopJson.getInt("id");
                }
                fetchShop();
            }
            else if (intent.hasExtra("promoCode")){
                shopId = intent.getIntExtra("shopId", 0);
                discountCode = intent.getStringExtra("promoCode");
                fetchShop();
            }
            else if (intent.hasExtra("shopJson")){
                shopId = intent.getIntExtra("shopId", 0);
                shopJson = new JSONObject(intent.getStringExtra("shopJson"));
                fetchLoyalty();
                loadData();
            }
            else{
                shopId = intent.getIntExtra("shopId", 0);
                fetchShop();
            }
        }
        catch (JSONException jex){
            jex.printStackTrace();
        }
    }

    /**
     * Applies shop-level settings to the views and starts the three travel-time requests and the
     * first price display. It needs shopJson to be set.
     */
    private void loadData(){
        shopTimeZone = shopJson.optString("timezone", "");

        queueType = shopJson.optInt("queue_type", 0);

        if (queueType == 0){
            requestedLL.setVisibility(View.GONE);
        }

        //wait time
        waitTime = shopJson.optInt("wait_time");
        // Shows the shop-wide wait at first; a staff or time selection later replaces waitTime.
        setWaitTime();

        if (shopJson.optInt("is_split_shop", 0) == 1){
            isSplitShop = true;
            waitTimeLL.setVisibility(View.GONE);
        }

        // A missing "lat" or "lng" comes back from optDouble as NaN rather than zero.
        shopLat = shopJson.optDouble("lat");
        shopLng = shopJson.optDouble("lng");
        setTravelTimes();

        showPrices();
    }

    /**
     * GETs the shop details, runs loadData, then applies any pending award or promo code. Applying
     * the code has to wait until the shop is loaded because the coupon request uses the shop's
     * time zone. If the request fails, the error dialog's button closes the screen.
     */
    private void fetchShop(){
        ProgressHud.show(QueueActivity.this);
        RestClient rc = new RestClient(QueueActivity.this, new RestClient.VolleyCallback() {
            public void onSuccess(JSONObject result) {
                Common.printLog(result.toString());
                ProgressHud.hide();
                try{
                    shopJson = result.getJSONObject("shop_details");
                    loadData();

                    if (awardEntity != null){
                        int isEligible = awardEntity.getInt("is_award_eligible");
                        int isTaken = awardEntity.getInt("is_award_taken");

                        // The award code is applied only when is_award_eligible is 1 and
                        // is_award_taken is not 1; eligible 1 with taken 1, for example, drops the
                        // award instead.
                        if (isEligible == 1 && isTaken != 1){
                            promoTxt.setText(awardEntity.getString("discount_code"));
                            checkAndApplyCoupon();
                        }
                        else {
                            awardEntity = null;
                        }
                    }
                    else if (!discountCode.isEmpty()){
                        promoTxt.setText(discountCode);
                        checkAndApplyCoupon();
                    }
                }
                catch (JSONException jex){

                }
            }

            public void onError(VolleyError result, String status, String message) {
                ProgressHud.hide();
                Common.showAlertDialog(QueueActivity.this, status, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
        String apiUrl = "https://api.queue-booking.example/api/shops/" + shopId;
        rc.fireAPI("get", apiUrl, null);
    }


    /**
     * GETs the current user and looks for a claimable loyalty reward for this shop. A failure only
     * hides the progress indicator.
     */
    private void fetchLoyalty(){
        ProgressHud.show(QueueActivity.this);
        RestClient rc = new RestClient(QueueActivity.this, new RestClient.VolleyCallback() {
            public void onSuccess(JSONObject result) {
                ProgressHud.hide();
                try{
                    JSONObject userJson = result.getJSONObject("user");

                    JSONArray loyaltyProgresses = userJson.optJSONArray("loyalty_progresses");

                    if(loyaltyProgresses != null && loyaltyProgresses.length() > 0){
                        getEligibleLoyalty(loyaltyProgresses);
                    }
                }
                catch (JSONException jex){

                }
            }

            public void onError(VolleyError result, String status, String message) {
                ProgressHud.hide();
            }
        });
        String apiUrl = "https://api.queue-booking.example/api/me";
        rc.fireAPI("get", apiUrl, null);
    }

    /**
     * Picks the first progress that is award-eligible, not yet taken, and tied to this shop. A
     * program is tied to the shop either through its own shop_id, or, when shop_id is zero or
     * less, through the organization's shop list. For example, with shopId 12, program shop_id 0
     * and organization shops [5, 12], matchCount reaches 1 and the progress qualifies. Only the
     * first match is offered in the popup.
     */
    private void getEligibleLoyalty(JSONArray loyalties){
        JSONObject eligibleLoyalty = null;

        for (int i=0; i<loyalties.length(); i++){
            JSONObject loyalty = loyalties.optJSONObject(i);
            int programShopId = loyalty.optJSONObject("program").optInt("shop_id", 0);
            boolean shopIdFound = false;
            if(programShopId == shopId){
                shopIdFound = true;
            }
            else{
                if(programShopId <= 0){
                    JSONArray orgShops = loyalty.optJSONObject("program").optJSONObject("organization").optJSONArray("shops");

                    if (orgShops != null){
                        int matchCount = 0;
                        for (int j=0; j<orgShops.length(); j++){
                            JSONObject orgShop = orgShops.optJSONObject(j);
                            if (shopId == orgShop.optInt("shop_id")){
                                matchCount = matchCount + 1;
                            }
                        }

                        if (matchCount > 0){
                            shopIdFound = true;
                        }
                    }
                }
            }

            int isAwardEligible = loyalty.optInt("is_award_eligible");
            int isAwardTaken = loyalty.optInt("is_award_taken");

            if (isAwardEligible == 1 && isAwardTaken != 1 && shopIdFound){
                eligibleLoyalty = loyalty;
                break;
            }
        }

        if (eligibleLoyalty != null){
            showAwardPopup(eligibleLoyalty);
        }
    }

    /**
     * Shows the program name and description. Claim now adopts the progress as awardEntity and
     * verifies its code through the normal coupon path; Claim later just closes the dialog.
     */
    private void showAwardPopup(final JSONObject eligibleLoyalty){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.eligible_award_dialog, null);

        TextView descriptionTxt = (TextView) dialogView.findViewById(R.id.awardDescription);
        String programDetail = "You are eligible for loyalty reward. \n"
                +eligibleLoyalty.optJSONObject("program").optString("name")+"\n "
                +eligibleLoyalty.optJSONObject("program").optString("description");

        descriptionTxt.setText(programDetail);

        AppCompatButton claimNowBtn = (AppCompatButton) dialogView.findViewById(R.id.claimNowBtn);

        builder.setView(dialogView);

        // The dialog is created before the listeners are attached so that both buttons can dismiss
        // it.
        final AlertDialog alertDialog = builder.create();

        claimNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                awardEntity = eligibleLoyalty;
                promoTxt.setText(eligibleLoyalty.optString("discount_code"));
                checkAndApplyCoupon();

                alertDialog.dismiss();
            }
        });

        AppCompatButton claimLaterBtn = (AppCompatButton) dialogView.findViewById(R.id.claimLaterBtn);
        claimLaterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Binds the promo field and button. The keyboard's Done action runs the same coupon check as
     * the button, and returning false lets the editor's default handling of the action still run.
     */
    private void setupPromoBtn(){
        promoTxt = (AppCompatEditText) findViewById(R.id.promoTxt);
        promoBtn = (AppCompatButton) findViewById(R.id.promoBtn);
        promoBtn.setOnClickListener(this);

        promoTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndApplyCoupon();
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.registerAnalyticsForScreen(QueueActivity.this, "Queue");
    }

    /**
     * Routes every registered view to its action. The staff and time actions need at least one
     * selected service; the service screen does not.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.staffTxt) {
            openStaffScreen();
        }
        else if(v.getId() == R.id.serviceTxt){
            Intent intent = new Intent(QueueActivity.this, ServiceActivity.class);
            intent.putExtra("shopId", shopId);
            intent.putExtra("shopJson", shopJson.toString());

            // The discount data is passed on only after a coupon has been verified, together with
            // its per-service usage limit.
            if (discountServices != null){
                intent.putExtra("maxServiceUsage", maxServiceUsage);
                intent.putExtra("discountServices", discountServices.toString());
            }

            if(selectedServiceJson != null && selectedServiceJson.length() > 0){
                intent.putExtra("selectedServices", selectedServiceJson.toString());
            }
            startActivityForResult(intent, SERVICE_REQUEST_CODE);
        }
        else if(v.getId() == R.id.timeTxt){
            openAvailableTimes();
        }
        else if(v.getId() == R.id.promoBtn){
            checkAndApplyCoupon();
        }
        else if(v.getId() == R.id.confirmBtn){
            // Debounce: a tap less than 1000 ms after the last accepted one is ignored, so taps at
            // 0 ms and 600 ms start a single reservation check.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            if(selectedItemCount == 0){
                Common.showAlertDialog(QueueActivity.this, "Validation", "Please select at-least one service", null);
                return;
            }
            checkIsFirstReservation();
        }
        else if (v.getId() == R.id.carTxt){
            String strTime = carTxt.getText().toString();
            changeRequestedTime(strTime);
        }
        else if (v.getId() == R.id.walkTxt){
            String strTime = walkTxt.getText().toString();
            changeRequestedTime(strTime);
        }
        else if (v.getId() == R.id.bicycleTxt){
            String strTime = bicycleTxt.getText().toString();
            changeRequestedTime(strTime);
        }
    }

    /**
     * Takes the first space-separated token of a travel-time label such as "12 mins" and parses it
     * as an integer, swallowing any failure.
     */
    private void changeRequestedTime(String strTime){
        try{
            String[] strTimeArray = strTime.split(" ");
            if (strTimeArray != null && strTimeArray.length > 0){
                Integer.parseInt(strTimeArray[0]);
            }
        }
        catch (Exception ex){

        }
    }

    /**
     * Each request code updates the shared selection state and redraws from it. Results other than
     * RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == STAFF_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                String staffName = data.getStringExtra("staffName");
                int staffId = data.getIntExtra("staffId", 0);
                // A result without "waitTime" gives -1, which setDefaultTime then overwrites from
                // the new staff member's entry.
                waitTime = data.getIntExtra("waitTime", -1);
                staffTxt.setText(staffName);
                selectedStaffId = staffId;
                String strTimes = data.getStringExtra("availableTimes");
                try{
                    availableTimes = new JSONObject(strTimes);
                }
                catch (JSONException jex){
                    jex.printStackTrace();
                }
                // Re-derives the default time and wait for the new staff key against the freshly
                // returned availableTimes.
                setDefaultTime();
                Common.printLog("staffName " + staffName + " staffId " + staffId);
            }
        }
        else if(requestCode == SERVICE_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                String strServices = data.getStringExtra("selectedServices");
                try {
                    selectedServiceJson = new JSONArray(strServices);
                    // Totals are rebuilt from scratch on every service result. For example,
                    // entries {qty 2, cost 15.5, totalDiscount 3} and {qty 0} give subTotal 31,
                    // discountAmount 3, selectedItemCount 1, and a selectedIds value with only the
                    // first id.
                    subTotal = 0;
                    discountAmount = 0;
                    selectedItemCount = 0;
                    String tempServiceName = "";
                    ArrayList<Integer> idsList = new ArrayList<>();
                    for(int i=0;i<selectedServiceJson.length(); i++) {
                        JSONObject serviceObj = selectedServiceJson.getJSONObject(i);
                        if(serviceObj.has("qty") && serviceObj.getInt("qty") > 0){
                            idsList.add(serviceObj.getInt("id"));
                            tempServiceName = serviceObj.getString("name");
                            int serviceQty = serviceObj.getInt("qty");
                            double serviceCost = serviceObj.getDouble("cost");
                            subTotal = subTotal + (serviceQty * serviceCost);
                            selectedItemCount = selectedItemCount + 1;
                            discountAmount = discountAmount + serviceObj.optDouble("totalDiscount", 0);
                        }
                    }

                    selectedIds = TextUtils.join(",", idsList);

                    serviceTxt.setText("Select");
                    if(selectedItemCount > 1){
                        serviceTxt.setText("Multiple");
                    }
                    else if(selectedItemCount == 1){
                        serviceTxt.setText(tempServiceName);
                    }

                    // Times are fetched only when something is selected, so clearing every service
                    // leaves the old availableTimes in place.
                    if (selectedItemCount != 0){
                        fetchAvailableTimes();
                    }

                    showPrices();
                }
                catch (JSONException jex){
                    jex.printStackTrace();
                }
            }
        }
        else if(requestCode == TIME_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                // The returned time is in "yyyy-MM-dd HH:mm:ss" and is stored as-is; only the
                // label gets the friendlier format.
                selectedDateTime = data.getStringExtra("selectedTime");
                String tempDateTime = Common.changeDateFormat(selectedDateTime, "yyyy-MM-dd HH:mm:ss", "EEE, d MMM, hh:mm a");
                timeTxt.setText(tempDateTime);
                String strTimes = data.getStringExtra("barberObj");
                try{
                    availableTimes = new JSONObject(strTimes);
                    if (selectedStaffId > 0){
                        // The wait comes from the chosen staff member's entry, or from "all". Any
                        // failure, including a missing entry, is caught below and leaves the wait
                        // label unchanged.
                        waitTime = availableTimes.optJSONObject(""+selectedStaffId).getInt("waittime");
                    }
                    else {
                        waitTime = availableTimes.optJSONObject("all").getInt("waittime");
                    }

                    setWaitTime();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens staff selection for the chosen services. It passes the chosen time, or the shop's
     * current date when no time is chosen yet.
     */
    private void openStaffScreen(){
        if (selectedItemCount == 0){
            Toast.makeText(QueueActivity.this, "Select at-least one service", Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(QueueActivity.this, StaffActivity.class);
            intent.putExtra("shopId", shopId);
            intent.putExtra("shopJson", shopJson.toString());
            intent.putExtra("selectedIds", selectedIds);

            if(selectedDateTime == null){
                intent.putExtra("shopRequestedDate", Common.getShopDate(shopTimeZone));
            }
            else {
                intent.putExtra("shopRequestedDate", selectedDateTime);
            }
            startActivityForResult(intent, STAFF_REQUEST_CODE);
        }
    }

    /**
     * Opens the time picker with the current availability, staff, services and any chosen time. It
     * needs at least one selected service.
     */
    private void openAvailableTimes(){
        if (selectedItemCount == 0){
            Toast.makeText(QueueActivity.this, "Select at-least one service", Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(QueueActivity.this, AvailableTimesActivity.class);
            intent.putExtra("availableTimes", availableTimes.toString());
            intent.putExtra("selectedStaffId", selectedStaffId);
            intent.putExtra("shopJson", shopJson.toString());
            intent.putExtra("selectedIds", selectedIds);
            intent.putExtra("selectedDateTime", selectedDateTime);
            startActivityForResult(intent, TIME_REQUEST_CODE);
        }
    }

    /**
     * Recomputes every price label from subTotal, discountAmount, the shop settings and the
     * selected services. A missing settings key aborts the whole update and leaves the previous
     * labels.
     */
    private void showPrices(){
        try{
            JSONObject settingsObj = shopJson.getJSONObject("settings");
            currencySymbol = Common.getCurrencySymbol(settingsObj.getString("currency"));

            subTotal = Common.twoDigit(subTotal);
            discountAmount = Common.twoDigit(discountAmount);

            subtotalTxt.setText(currencySymbol+" "+ Common.twoDigitStr(subTotal) );
            discountTxt.setText(currencySymbol+" "+ Common.twoDigitStr(discountAmount));

            double bookingFee = shopJson.getJSONObject("settings").getDouble("booking_fee");
            String bookingFeeType = shopJson.getJSONObject("settings").getString("booking_fee_type");
            int chargeFeeFromClient = shopJson.getJSONObject("settings").getInt("charges_fee_from_client");

            // A fee is charged only when it is positive and the shop passes it on to clients;
            // otherwise it is zero.
            if (bookingFee > 0 && chargeFeeFromClient == 1){

                int subItemCount = 0;
                int plainItemCount = 0;

                for (int i=0;i<selectedServiceJson.length(); i++){
                    // a malformed service entry is skipped
                    try{
                        JSONObject serviceObj = selectedServiceJson.getJSONObject(i);

                        if(serviceObj.has("qty") && serviceObj.getInt("qty") > 0){
                            double itemDiscount = serviceObj.optDouble("totalDiscount", 0);

                            // Undiscounted family services add their full quantity to the count,
                            // undiscounted plain services add one each, and a fee-free discount
                            // stops both from counting.
                            if(serviceObj.getInt("for_family") == 1 && itemDiscount <= 0 && isFeeFree == 0){
                                subItemCount = subItemCount + serviceObj.getInt("qty");
                            }
                            else if(serviceObj.getInt("for_family") == 0 && itemDiscount <= 0){
                                if (isFeeFree == 0){
                                    plainItemCount = plainItemCount + 1;
                                }
                            }
                        }
                    }
                    catch (JSONException jex){
                        jex.printStackTrace();
                    }
                }

                // However many plain services there are, together they add a single unit.
                if (plainItemCount > 0){
                    subItemCount = subItemCount + 1;
                }

                // Fixed fee worked example: fee 2.00 with one undiscounted family service of qty 3
                // and two plain services gives count 3 + 1 = 4, so the fee is 8.00.
                if(bookingFeeType.compareTo("fixed") == 0){
                    bookingFee = bookingFee * subItemCount;
                }
                else if(bookingFeeType.compareTo("percentage") == 0){
                    // The percentage setting is a fraction, so 0.05 shows as 5 in the label and
                    // gives 2.00 on a subtotal of 40.
                    bookingFeeLbl.setText("Booking Fee ("+ Common.twoDigit(bookingFee*100)+"%)");
                    bookingFee = subTotal * bookingFee;
                }
                else {
                    bookingFee = 0;
                }
            }
            else{
                bookingFee = 0;
            }

            bookingFee = Common.twoDigit(bookingFee);
            bookingFeeTxt.setText(currencySymbol+" "+ Common.twoDigitStr(bookingFee) );

            // For example, subtotal 40 minus discount 3 plus fee 2 gives a total of 39.
            finalAmount = Common.twoDigit(subTotal - discountAmount + bookingFee);

            totalTxt.setText(currencySymbol+" "+ Common.twoDigitStr(finalAmount) );
        }
        catch (JSONException jex){
            jex.printStackTrace();
        }
    }

    /**
     * The three negative codes are passed to Common.getWaitTimeStr for text. Any other value is
     * treated as minutes, so 135 shows as "02:15".
     */
    private void setWaitTime(){
        if(waitTime == - 1 || waitTime == - 2 || waitTime == -3){
            waitTimeTxt.setText(Common.getWaitTimeStr(waitTime));
        }
        else{
            int hours = waitTime / 60; //since both are ints, you get an int
            int minutes = waitTime % 60;
            waitTimeTxt.setText(String.format("%02d:%02d", hours, minutes));
        }
    }

    /**
     * Starts three independent requests, one per travel mode, each showing and hiding the progress
     * indicator on its own.
     */
    private void setTravelTimes(){
        getTransitTime("driving");
        getTransitTime("walking");
        getTransitTime("bicycling");
    }

    /**
     * Asks the distance matrix service for the travel time from the stored device location to the
     * shop. It writes rows[0].elements[0].duration.text into the label for this mode. A failure or
     * an empty result leaves the label unchanged.
     */
    private void getTransitTime(final String mode){
        ProgressHud.show(QueueActivity.this);
        RestClient rc = new RestClient(QueueActivity.this, new RestClient.VolleyCallback() {
            public void onSuccess(JSONObject result) {
                ProgressHud.hide();
                try{
                    JSONArray rowsArray = result.getJSONArray("rows");
                    if(rowsArray != null && rowsArray.length() > 0){
                        JSONObject rowsObj = rowsArray.getJSONObject(0);
                        JSONArray elementsArray = rowsObj.getJSONArray("elements");
                        if(elementsArray != null && elementsArray.length() > 0){
                            JSONObject elementsObj = elementsArray.getJSONObject(0);
                            String durationStr = elementsObj.getJSONObject("duration").getString("text");
                            if(mode.compareToIgnoreCase("driving") == 0){
                                carTxt.setText(durationStr);
                            }
                            else if(mode.compareToIgnoreCase("walking") == 0){
                                walkTxt.setText(durationStr);
                            }
                            else if(mode.compareToIgnoreCase("bicycling") == 0){
                                bicycleTxt.setText(durationStr);
                            }
                        }
                    }
                }
                catch (JSONException jex){
                    jex.printStackTrace();
                }
            }

            public void onError(VolleyError result, String status, String message) {
                ProgressHud.hide();
            }
        });
        String origin = PrefStore.getLatitude(QueueActivity.this) +","+PrefStore.getLongitude(QueueActivity.this);
        String destination = shopLat +","+shopLng;
        String apiUrl = "https://maps.googleapis.com/maps/api/distancematrix/json?mode="+mode+"&origins="+origin+"&destinations="+destination;

        rc.fireAPI("get", apiUrl, null);
    }



    /**
     * Verifies the promo field's code against the shop and does nothing when the field is empty.
     * On success the server's discount amount replaces any summed per-service discount, the
     * discount id, usage limit, fee-free flag and per-service data are stored, and the prices are
     * redrawn.
     */
    private void checkAndApplyCoupon(){
        String promoCode = promoTxt.getText().toString();

        if (!promoCode.isEmpty()){
            ProgressHud.show(QueueActivity.this);

            RestClient rc = new RestClient(QueueActivity.this, new RestClient.VolleyCallback() {
                public void onSuccess(JSONObject result) {
                    ProgressHud.hide();
                    Common.printLog(result.toString());
                    try{
                        discountAmount = result.getDouble("discount_amount");
                        discountId = result.getJSONObject("discount").getInt("id");
                        maxServiceUsage = result.getJSONObject("discount").getInt("max_service_usage");
                        isFeeFree = result.getJSONObject("discount").getInt("fee_free");

                        discountServices = result.getJSONObject("services");


                        showPrices();
                        Toast.makeText(QueueActivity.this, "Discount applied successfully", Toast.LENGTH_SHORT).show();

                    }
                    catch (JSONException jex){

                    }
                }

                public void onError(VolleyError result, String status, String message) {
                    ProgressHud.hide();
                    Common.showAlertDialog(QueueActivity.this, status, message, null);
                }
            });

            // Defaults to the shop's current date in UTC; a chosen time takes its place below.
            String tempDate = Common.getShopDate(shopTimeZone);
            String utcDate = Common.convertShopToUTC(tempDate, shopTimeZone);

            if (selectedDateTime != null){
                utcDate = Common.convertShopToUTC(selectedDateTime, shopTimeZone);
            }

            Common.printLog("utcDate "+utcDate);

            JSONArray services = new JSONArray();

            try{
                // Only the id and qty of selected services are sent; entries with no positive qty
                // are left out.
                for (int i=0;i<selectedServiceJson.length(); i++){
                    JSONObject serviceObj = selectedServiceJson.getJSONObject(i);
                    if(serviceObj.has("qty") && serviceObj.getInt("qty") > 0){
                        JSONObject sObj = new JSONObject();
                        sObj.put("id",serviceObj.getInt(  "id"));
                        sObj.put("qty",serviceObj.getInt("qty"));
                        services.put(sObj);
                    }
                }
            }
            catch (Exception ex){

            }
            HashMap<String, Object> postMap = new HashMap<String, Object>();
            postMap.put("code", promoCode);
            postMap.put("requested_time", utcDate);
            postMap.put("total_amount", subTotal);
            postMap.put("services", services);

            String apiUrl = "https://api.queue-booking.example/api/shops/" + shopId+"/verify_coupon";
            rc.fireAPI("post", apiUrl, postMap);
        }
    }

    /**
     * Resets the discount id, amount and service data and empties the promo field before redrawing
     * the prices.
     */
    private void clearDiscount(){
        discountId = 0;
        discountAmount = 0;
        discountServices = null;
        promoTxt.setText("");
        showPrices();
    }

    /**
     * Asks the server whether the user already holds a reservation. A first reservation is created
     * straight away. Otherwise a dialog that cannot be dismissed by tapping outside lets Yes
     * create another, while Close does nothing.
     */
    private void checkIsFirstReservation(){
        ProgressHud.show(QueueActivity.this);

        RestClient rc = new RestClient(QueueActivity.this, new RestClient.VolleyCallback() {
            public void onSuccess(JSONObject result) {
                ProgressHud.hide();
                try{
                    if(!result.getBoolean("is_first_reservation")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(QueueActivity.this);
                        builder.setTitle("Alert");
                        builder.setMessage("You have an existing reservation. View in History or press Yes to create another");

                        // Add action buttons
                        builder.setCancelable(false);
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                createReservation();
                            }
                        }).setNegativeButton("Close", null);
                        builder.create().show();
                    }
                    else{
                        createReservation();
                    }
                }
                catch (JSONException jex){

                }
            }

            public void onError(VolleyError result, String status, String message) {
                ProgressHud.hide();
                Common.showAlertDialog(QueueActivity.this, status, message, null);
            }
        });
        String apiUrl = "https://api.queue-booking.example/api/reservations/is_first_reservation";
        rc.fireAPI("post", apiUrl, null);
    }

    /**
     * Posts the reservation built from the current selection state. On success it empties the
     * shared tracking-code list and opens TrackActivity with the returned reservation.
     */
    private void createReservation(){
        ProgressHud.show(QueueActivity.this);
        RestClient rc = new RestClient(QueueActivity.this, new RestClient.VolleyCallback() {
            public void onSuccess(JSONObject result) {
                ProgressHud.hide();
                try{
                    Consts.trackingCodeHash.clear();
                    JSONObject resObject = result.getJSONObject("reservation");
                    Intent intent = new Intent(QueueActivity.this, TrackActivity.class);
                    intent.putExtra("resJson", resObject.toString());
                    intent.putExtra("shopId", shopId);
                    intent.putExtra("isFromQueueScreen", true);
                    startActivity(intent);
                }
                catch (JSONException jex){

                }
            }

            public void onError(VolleyError result, String status, String message) {
                ProgressHud.hide();
                Common.showAlertDialog(QueueActivity.this, status, message, null);
            }
        });

        JSONArray services = new JSONArray();

        for (int i=0;i<selectedServiceJson.length(); i++){
            try{
                JSONObject serviceObj = selectedServiceJson.getJSONObject(i);
                if(serviceObj.has("qty") && serviceObj.getInt("qty") > 0){
                    JSONObject sObj = new JSONObject();
                    sObj.put("id",serviceObj.getInt("id"));
                    // Family services send their quantity as "num"; all other services send 0.
                    if(serviceObj.getInt("for_family") == 1){
                        sObj.put("num",serviceObj.getInt("qty"));
                    }
                    else{
                        sObj.put("num", 0);
                    }

                    services.put(sObj);
                }
            }
            catch (JSONException jex){
                jex.printStackTrace();
            }
        }
        HashMap<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("services", services);
        postMap.put("num_services", "1");
        postMap.put("payment_method","Cash" );

        // A chosen time is sent as user_selected in UTC "yyyy-MM-dd HH:mm". Without one, a queue
        // shop sends its first slot when that slot is known and still ahead.
        if (selectedDateTime != null){
            String utcDate = Common.convertShopToUTC(selectedDateTime, shopTimeZone);
            utcDate = Common.changeDateFormat(utcDate, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
            postMap.put("requested_time", utcDate);
            postMap.put("time_type", "user_selected");
        }
        else if (queueType > 0) {
            if (firstTimeSlot != null){
                boolean addFirstTimeSlot = true;

                String currentDate = Common.getShopDate("yyyy-MM-dd HH:mm:ss", shopTimeZone);

                long diff = Common.strToDate(firstTimeSlot).getTime() - Common.strToDate(currentDate).getTime();

                // toMinutes truncates, so a slot 4 min 59 s away counts as 4 and is left out; 5 or
                // more minutes ahead is sent as first_time_slot, and with neither time no
                // requested_time is sent.
                long mins = TimeUnit.MILLISECONDS.toMinutes(diff);

                if (mins < 5){
                    addFirstTimeSlot = false;
                }

                if (addFirstTimeSlot){
                    String utcDate = Common.convertShopToUTC(firstTimeSlot, shopTimeZone);
                    utcDate = Common.changeDateFormat(utcDate, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
                    postMap.put("requested_time", utcDate);
                    postMap.put("time_type", "first_time_slot");
                }

            }
        }

        postMap.put("lat", PrefStore.getLatitude(QueueActivity.this));
        postMap.put("lng", PrefStore.getLongitude(QueueActivity.this));
        postMap.put("type", "android");
        postMap.put("add_purchase", 1);

        // The split-shop flag is sent only when both a chosen time and a first slot exist.
        if(isSplitShop && selectedDateTime != null && firstTimeSlot != null){
            postMap.put("is_split_shop", 1);
        }

        if(discountId != 0){
            postMap.put("discount_id", discountId);
            postMap.put("discount_amt", discountAmount);
        }

        if(selectedStaffId != 0){
            postMap.put("barber_id", selectedStaffId);
        }

        // Every tracking entry for this shop overwrites track_code, so the last match in the list
        // is the one sent.
        for(int i=0; i< Consts.trackingCodeHash.size(); i++) {
            HashMap<String, String> tHash = Consts.trackingCodeHash.get(i);

            if(tHash.get("shop_id").compareToIgnoreCase(""+shopId) == 0){
                postMap.put("track_code",tHash.get("track_code"));
            }
        }

        String apiUrl = "https://api.queue-booking.example/api/shops/" + shopId+"/reservations";
        rc.fireAPI("post", apiUrl, postMap);
    }


    /**
     * GETs staff availability for the selected services. For queue shops the URL carries the
     * shop's current time and date segments as /times/HH:mm/yyyy-MM-dd; for queueType 0 those
     * segments are left out. The split-shop flag is appended with "&" because the URL already
     * holds a query. On success the barbers map and message are stored and the default time is
     * derived.
     */
    private void fetchAvailableTimes() {
        //fetch barbers
        ProgressHud.show(QueueActivity.this);
        RestClient rc = new RestClient(QueueActivity.this, new RestClient.VolleyCallback() {
            public void onSuccess(JSONObject result) {
                try{
                    ProgressHud.hide();
                    availableTimes = result.getJSONObject("barbers");
                    availableTimesMsg = result.optString("message", "");
                    setDefaultTime();
                }
                catch (JSONException jex){
                    jex.printStackTrace();
                }
            }

            public void onError(VolleyError result, String status, String message) {
                ProgressHud.hide();
                Common.showAlertDialog(QueueActivity.this, status, message, null);
            }
        });
        String[] dateTimeArray = Common.getShopDate("yyyy-MM-dd HH:mm",shopTimeZone).split(" ");

        String apiUrl = "https://api.queue-booking.example/api/shops/" + shopId+"/seats"+"/times/"+dateTimeArray[1]+"/"+dateTimeArray[0] + "?services[]=" + selectedIds;

        if (queueType == 0){
            apiUrl = "https://api.queue-booking.example/api/shops/" + shopId+"/seats"+"/times?services[]=" + selectedIds;
        }


        if (isSplitShop){
            apiUrl = apiUrl+"&is_split_shop=1";
        }
        rc.fireAPI("get", apiUrl, null);
    }

    /**
     * The wait, first slot and label are reset first, so a missing entry ends as "Not Available"
     * with wait code -1 and no chosen time. When the chosen staff member or "all" has times, its
     * wait and message apply, and the first listed time is joined to today's shop-local date.
     */
    private void setDefaultTime(){
        JSONObject defaultSelection = null;

        if (selectedStaffId > 0){
            defaultSelection = availableTimes.optJSONObject(""+selectedStaffId);
        }
        else{
            defaultSelection = availableTimes.optJSONObject("all");
        }

        waitTime = -1;
        firstTimeSlot = null;

        timeTxt.setText("Default");
        if (defaultSelection != null && defaultSelection.has("available_times")){


            String tempMessage = defaultSelection.optString("message", "");

            if(!tempMessage.isEmpty()){
                availableTimesMsg = tempMessage;
            }

            waitTime = defaultSelection.optInt("waittime", -1);
            setWaitTime();
            JSONArray availableTimesArray = defaultSelection.optJSONArray("available_times");
            if(availableTimesArray != null && availableTimesArray.length() > 0){
                String firstTime = availableTimesArray.optString( 0);

                SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                formatDate.setTimeZone(TimeZone.getTimeZone(shopTimeZone));

                String tempDate = formatDate.format(new Date());

                String tempDateTime = tempDate + " " +firstTime;

                firstTimeSlot = tempDateTime;

                // An existing choice keeps its date but moves to the first listed time, so
                // "yyyy-MM-dd 15:00:00" with a first time of 09:30:00 becomes "yyyy-MM-dd
                // 09:30:00".
                if (selectedDateTime != null){
                    String[] dateTimeArr = selectedDateTime.split(" ");
                    tempDateTime = dateTimeArr[0] + " " +firstTime;
                    selectedDateTime =  dateTimeArr[0] + " " +firstTime;
                }
                else if (!shopJson.optString("opens", "").isEmpty() && queueType > 0){
                    selectedDateTime = tempDateTime;
                }

                tempDateTime = Common.changeDateFormat(tempDateTime, "yyyy-MM-dd HH:mm:ss", "EEE, d MMM, hh:mm a");
                timeTxt.setText(tempDateTime);
            }
            else {
                // Split shops show the server's message in place of "Not Available", and any
                // chosen time is cleared.
                timeTxt.setText("Not Available");
                if (isSplitShop){
                    timeTxt.setText(availableTimesMsg);
                }
                selectedDateTime = null;
            }
        }
        else {
            // Redraws the label for the -1 code set above, since no entry supplied a wait.
            setWaitTime();
            timeTxt.setText("Not Available");
            if (isSplitShop){
                timeTxt.setText(availableTimesMsg);
            }
            selectedDateTime = null;
        }
    }
}
