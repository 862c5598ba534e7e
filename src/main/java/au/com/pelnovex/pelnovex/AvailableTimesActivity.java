/*
 * Lets the user pick a booking time slot for a shop and returns it to the calling activity.
 * loadIntent reads the shop, staff, service ids and any preselected date-time from the extras.
 * renderDays then sets up a date strip spanning queue_type days from the shop's current date and
 * fires the date listener, which fetches times for that date. Each fetch replaces barberObj, and
 * renderTimes rebuilds one checkable chip per slot for the chosen staff or for "all". The done
 * button returns the chosen date and slot together with the latest barberObj.
 */
package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;
import com.github.badoualy.datepicker.DatePickerTimeline;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableTimesActivity extends AppCompatActivity {
    ChipGroup chipGroup;
    DatePickerTimeline datePicker;
    TextView dayLbl;
    TextView timeLbl;
    /**
     * Keyed by staff id as text or by "all"; each entry may hold available_times and message. Each
     * fetch replaces it, and it is returned to the caller.
     */
    JSONObject barberObj = new JSONObject();
    String availableTimesMsg = "";
    JSONArray availableTimes = new JSONArray();
    /**
     * The number of bookable days, taken from queue_type; the date strip is shown only when this
     * is above 1.
     */
    int days = 0;
    int selectedStaffId = 0;
    JSONObject shopJson = new JSONObject();
    ArrayList<String> timeArray = new ArrayList<>();
    /**
     * An index into timeArray, or -1 when nothing is chosen.
     */
    int timeIndex = -1;
    String selectedIds = "";
    String shopTimeZone = "";
    String selectedDateTime = "";
    boolean isSplitShop = false;
    /**
     * Holds the chosen date; only its year, month and day fields are set or read.
     */
    Calendar selCal = Calendar.getInstance();

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_available_times);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.chipGroup = findViewById(R.id.chipGroup);
        this.chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                // Chip ids equal their position in timeArray, as set in renderTimes, so the
                // checked id maps straight to a slot.
                AvailableTimesActivity.this.timeIndex = checkedId;
            }
        });
        this.timeLbl = findViewById(R.id.timeLbl);
        // loadIntent must run first because renderDays reads shopJson, shopTimeZone and
        // selectedDateTime. renderDays also starts a fetch whose rendering needs chipGroup and
        // timeLbl, which are already found above.
        loadIntent();
        renderDays();
        ((AppCompatButton) findViewById(R.id.doneBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AvailableTimesActivity.this.returnResults();
            }
        });
    }

    private void loadIntent() {
        Bundle extras = getIntent().getExtras();
        this.selectedStaffId = extras.getInt("selectedStaffId", 0);
        this.selectedIds = extras.getString("selectedIds");
        this.selectedDateTime = extras.getString("selectedDateTime");
        try {
            // A parse failure here skips the remaining steps, leaving barberObj empty and
            // isSplitShop false.
            this.shopJson = new JSONObject(extras.getString("shopJson"));
            this.shopTimeZone = this.shopJson.optString("timezone", "");
            this.barberObj = new JSONObject(extras.getString("availableTimes"));
            if (this.shopJson.optInt("is_split_shop", 0) == 1)
                this.isSplitShop = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void renderDays() {
        this.days = this.shopJson.optInt("queue_type", 0);
        this.dayLbl = findViewById(R.id.dayLL);
        this.datePicker = findViewById(R.id.datePicker);
        this.datePicker.setVisibility(View.GONE);
        this.dayLbl.setVisibility(View.GONE);
        this.datePicker.setOnDateSelectedListener(new DatePickerTimeline.OnDateSelectedListener() {
            public void onDateSelected(int year, int month, int day, int index) {
                // The month is zero-based, as in Calendar.
                AvailableTimesActivity.this.selCal.set(Calendar.YEAR, year);
                AvailableTimesActivity.this.selCal.set(Calendar.MONTH, month);
                AvailableTimesActivity.this.selCal.set(Calendar.DAY_OF_MONTH, day);
                AvailableTimesActivity.this.fetchAvailableTimes();
            }
        });
        Calendar calendar = Calendar.getInstance();
        // The strip starts from the shop's current date in its own time zone rather than the
        // device's.
        calendar.setTime(Common.strToDate(Common.getShopDate(this.shopTimeZone)));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        this.selCal.setTime(calendar.getTime());
        this.datePicker.setFirstVisibleDate(year, month, day);
        // Example: with queue_type 3, the last visible date is two days after the first, giving
        // three selectable days.
        calendar.add(Calendar.DAY_OF_MONTH, -1 + this.days);
        this.datePicker.setLastVisibleDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // A preselected value replaces the shop's current date as the starting date.
        if (this.selectedDateTime != null && !this.selectedDateTime.isEmpty()) {
            this.selCal.setTime(Common.strToDate(this.selectedDateTime));
            this.datePicker.setSelectedDate(this.selCal.get(Calendar.YEAR), this.selCal.get(Calendar.MONTH), this.selCal.get(Calendar.DAY_OF_MONTH));
        }
        // Calling the listener directly copies the starting date into selCal and fetches its times
        // once when the screen opens.
        this.datePicker.getOnDateSelectedListener().onDateSelected(this.selCal.get(Calendar.YEAR), this.selCal.get(Calendar.MONTH), this.selCal.get(Calendar.DAY_OF_MONTH), 0);
        if (this.days > 1) {
            this.datePicker.setVisibility(View.VISIBLE);
            this.dayLbl.setVisibility(View.VISIBLE);
        }
    }

    private void renderTimes() {
        this.timeIndex = -1;
        this.timeArray.clear();
        this.chipGroup.removeAllViewsInLayout();
        this.availableTimes = new JSONArray();
        this.timeLbl.setText("Select Time");
        try {
            JSONObject barber;
            if (this.selectedStaffId > 0)
                barber = this.barberObj.optJSONObject("" + this.selectedStaffId);
            else
                barber = this.barberObj.optJSONObject("all");
            if ((barber != null) && (barber.has("available_times"))) {
                String message = barber.optString("message", "");
                // A non-empty per-staff message overrides the one taken from the response.
                if (!message.isEmpty())
                    this.availableTimesMsg = message;
                this.availableTimes = barber.getJSONArray("available_times");
                if (this.availableTimes.length() > 0) {
                    // Defaults to the first slot when none matches the preselected time
                    int selectedIndex = 0;
                    for (int i = 0; i < this.availableTimes.length(); i++) {
                        String time = this.availableTimes.getString(i);
                        // Slots arrive as HH:mm:ss and are shown in 12-hour form, so 14:30:00
                        // shows as 02:30 PM; the raw string is kept in timeArray for the result.
                        String displayTime = Common.changeDateFormat(time, "HH:mm:ss", "hh:mm a");
                        this.timeArray.add(time);
                        Chip chip = new Chip(this);
                        chip.setId(i);
                        chip.setText(displayTime);
                        chip.setCheckable(true);
                        this.chipGroup.addView(chip);
                        // To be reselected, the part of selectedDateTime after its first space
                        // must equal the raw slot string exactly.
                        if (this.selectedDateTime != null && !this.selectedDateTime.isEmpty()
                                && this.selectedDateTime.split(" ")[1].compareTo(time) == 0) {
                            chip.setChecked(true);
                            selectedIndex = i;
                        }
                    }
                    this.timeIndex = selectedIndex;
                } else {
                    this.timeLbl.setText("Time slot is not available. Select another service or staff.");
                    if (this.isSplitShop)
                        this.timeLbl.setText(this.availableTimesMsg);
                }
            } else {
                this.timeLbl.setText("Time slot is not available. Select another service or staff.");
                // Split shops show the server message only when a staff entry exists but has no
                // times list.
                if (this.isSplitShop && barber != null)
                    this.timeLbl.setText(this.availableTimesMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void returnResults() {
        // With no slot chosen, the screen closes without setting a result.
        if (this.timeIndex != -1) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Intent intent = new Intent();
            // The result joins the chosen date in yyyy-MM-dd form, a space and the raw slot such
            // as 14:30:00.
            intent.putExtra("selectedTime", dateFormat.format(this.selCal.getTime()) + " " + this.timeArray.get(this.timeIndex));
            intent.putExtra("barberObj", this.barberObj.toString());
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void fetchAvailableTimes() {
        ProgressHud.show(this);
        RestClient restClient = new RestClient(this, new RestClient.VolleyCallback() {
            public void onSuccess(JSONObject response) {
                try {
                    ProgressHud.hide();
                    // The whole staff map and message are replaced before the chips are rebuilt,
                    // so slots from an earlier date never mix with new ones.
                    AvailableTimesActivity.this.barberObj = response.getJSONObject("barbers");
                    AvailableTimesActivity.this.availableTimesMsg = response.optString("message", "");
                    AvailableTimesActivity.this.renderTimes();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onError(VolleyError error, String title, String message) {
                ProgressHud.hide();
                Common.showAlertDialog(AvailableTimesActivity.this, title, message, null);
            }
        });
        int shopId = this.shopJson.optInt("id", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Common.strToDate(Common.getShopDate(this.shopTimeZone)));
        // Example: if the shop's clock reads 14:35 and the selected day is the shop's current day,
        // slots are requested from 14:35.
        String fromTime = new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Both days use the same yyyy-MM-dd form, so equal strings mean the same calendar day.
        String today = dateFormat.format(calendar.getTime());
        String selectedDay = dateFormat.format(this.selCal.getTime());
        // Days other than today are searched from midnight
        if (today.compareTo(selectedDay) != 0)
            fromTime = "00:00";
        // selectedIds goes into a single services[] parameter exactly as received.
        String url = "https://api.bookings.example/api/shops/" + shopId + "/seats/times/" + fromTime + "/" + selectedDay + "?services[]=" + this.selectedIds;
        // The flag is added with & because the URL already has a query string.
        if (this.isSplitShop)
            url = url + "&is_split_shop=1";
        Common.printLog("Available times url " + url);
        restClient.fireAPI("get", url, null);
    }
}
