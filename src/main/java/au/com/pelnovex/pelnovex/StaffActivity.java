/*
 * Fetches the staff (barber) availability for one shop from a REST endpoint, shows it as a list
 * with the "all" entry first, and returns the tapped entry to the caller as the activity result.
 * onCreate reads the shop id, selected service ids, requested date and shop JSON from the
 * launching intent, then calls fetchAvailableTimes. The network callback fills availableTimes and
 * barberJsonArray and installs a new StaffAdapter. The adapter's click handler later reads
 * availableTimes and sends it back whole. The split-shop flag, taken from the shop JSON, changes
 * both the request URL and whether a row shows its staff-type label.
 */
package au.com.pelnovex.pelnovex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.RestClient;
import au.com.pelnovex.utils.VolleySingleton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RelativeLayout noRecordView;
    private TextView noRecordMsgView;
    /**
     * Rebuilt on each successful response from the "barbers" object, with the "all" entry moved to
     * index 0 and the other entries in key-iteration order.
     */
    private JSONArray barberJsonArray;

    int shopId = 0;
    JSONObject shopJson;
    /**
     * Set only when the shop JSON has is_split_shop equal to 1; a missing key counts as 0.
     */
    boolean isSplitShop = false;

    String selectedIds = "";
    String shopRequestedDate;
    String availableTimesMsg = "";
    /**
     * The response's "barbers" object, keyed by barber id; each value also gets an "id" field
     * copied from its key.
     */
    JSONObject availableTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mRecyclerView = (RecyclerView) findViewById(R.id.staff_list_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        noRecordView = (RelativeLayout) findViewById(R.id.no_record_view);
        noRecordMsgView = (TextView) findViewById(R.id.no_record_msg);

        Intent intent = getIntent();
        // Falls back to 0 when the extra is absent.
        shopId = intent.getIntExtra("shopId", 0);
        selectedIds = intent.getStringExtra("selectedIds");
        shopRequestedDate = intent.getStringExtra("shopRequestedDate");
        try {
            // The shop arrives as a JSON string; a parse error is only logged, and isSplitShop
            // then stays false.
            shopJson = new JSONObject(intent.getStringExtra("shopJson"));
            if (shopJson.optInt("is_split_shop", 0) == 1) {
                isSplitShop = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request is made once per onCreate, so a recreated activity fetches again.
        fetchAvailableTimes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen on every resume, not just on first creation.
        Common.registerAnalyticsForScreen(this, "Select Staff");
    }

    private void fetchAvailableTimes() {
        RestClient restClient = new RestClient(this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess (JSONObject result) {
                try {
                    String status = result.getString("status");
                    // Compared ignoring case, so "Success" or "SUCCESS" also count as success.
                    if (status.compareToIgnoreCase("success") == 0) {
                        noRecordView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        barberJsonArray = new JSONArray();
                        availableTimes = result.getJSONObject("barbers");
                        Iterator<String> iterator = availableTimes.keys();
                        while (iterator.hasNext()) {
                            String barberId = iterator.next();
                            JSONObject barberJson = availableTimes.getJSONObject(barberId);
                            // Copying the key into the object lets the adapter tell the "all"
                            // entry apart and read the staff id from the row data alone.
                            barberJson.put("id", barberId);
                            if (barberId.compareTo("all") == 0) {
                                // shift existing entries right so "all" comes first
                                for (int i = barberJsonArray.length(); i > 0; i--) {
                                    barberJsonArray.put(i, barberJsonArray.get(i - 1));
                                }
                                barberJsonArray.put(0, barberJson);
                            } else {
                                barberJsonArray.put(barberJson);
                            }

                        }

                        // A fresh adapter is made per response and wraps the same array instance.
                        StaffAdapter staffAdapter = new StaffAdapter(barberJsonArray);
                        mRecyclerView.setAdapter(staffAdapter);
                    } else {
                        // On a non-success status only the message text changes; list and
                        // empty-view visibility are left as they were.
                        String msg = result.getString("msg");
                        noRecordMsgView.setText(msg);
                    }
                } catch (JSONException e) {
                    noRecordMsgView.setText("Unable to load the data. If the problem persists contact administrator.");
                }
            }

            @Override
            public void onError (VolleyError error, String errorType, String errorMsg) {
                // Errors show an alert and also put the same message in the empty view.
                Common.showAlertDialog(StaffActivity.this, errorType, errorMsg, null);
                noRecordMsgView.setText(errorMsg);

            }
        });

        // Drops the seconds from the requested date-time, then splits on the single space into the
        // date part and the "HH:mm" time part.
        String requestedDateTime = Common.changeDateFormat(this.shopRequestedDate, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
        String reqDate = requestedDateTime.split(" ")[0];
        String reqTime = requestedDateTime.split(" ")[1];
        // The time segment comes before the date segment in this path.
        String url = "https://api.queue-booking.example/api/shops/" + shopId + "/seats/times/" + reqTime + "/" + reqDate + "?services[]=" + selectedIds;

        // For queue_type 0, or no queue_type, the endpoint without time and date is used instead;
        // the date split above still runs.
        if (shopJson.optInt("queue_type", 0) == 0) {
            url = "https://api.queue-booking.example/api/shops/" + shopId + "/seats/times?services[]=" + selectedIds;
        }

        if (isSplitShop) {
            // Added with "&" because both URL forms already carry a query string.
            url += "&is_split_shop=1";
        }
        restClient.fireAPI("get", url, null);
    }

    public class StaffAdapter extends RecyclerView.Adapter<StaffAdapter.ViewHolder> {

        private JSONArray mDataset;

        public StaffAdapter(JSONArray jsonArray) {
            mDataset = jsonArray;
        }

        @Override
        public StaffAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.staff_card, parent, false);

            // One listener per created view; the position is looked up at click time, so a
            // recycled view reports the row it currently shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = mRecyclerView.getChildLayoutPosition(v);
                    try {
                        JSONObject staffJson = mDataset.getJSONObject(itemPosition);

                        // Staff data
                        String staffName = "Any";
                        // The "all" entry returns name "Any" and id 0; other entries have their
                        // string id read as an int by getInt.
                        int staffId = 0;

                        if (staffJson.getString("id").compareTo("all") != 0) {
                            staffName = staffJson.getJSONObject("user").getString("full_name");
                            staffId = staffJson.getInt("id");
                        }
                        // A missing or non-numeric waittime throws, and the catch below leaves the
                        // activity open with no result set.
                        int waitTime = staffJson.getInt("waittime");

                        Intent intent = new Intent();
                        intent.putExtra("staffName", staffName);
                        intent.putExtra("waitTime", waitTime);
                        intent.putExtra("staffId", staffId);
                        // The whole availability object goes back as a string, not only the chosen
                        // staff's part.
                        intent.putExtra("availableTimes", availableTimes.toString());
                        setResult(Activity.RESULT_OK, intent);
                        // setResult must come before finish for the caller to receive these
                        // extras.
                        finish();
                    } catch (JSONException jsonException) {
                    }
                }
            });

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {
                JSONObject staff = mDataset.getJSONObject(position);
                // A recycled holder's photo load still on its way is dropped, so it can't land here.
                if (holder.imageRequest != null) holder.imageRequest.cancelRequest();
                // for Staff name & Image
                if (staff.getString("id").compareTo("all") == 0) {
                    // The "all" row never loads a remote photo; it uses the default profile image.
                    holder.staffName.setText("Any");
                    holder.staffImg.setImageResource(R.drawable.default_profile);
                } else {
                    String staffName = staff.getJSONObject("user").getString("full_name");
                    holder.staffName.setText(staffName);

                    // Only the first media item's "thumb" URL is used; the loader shows the
                    // default image while loading and on error.
                    JSONArray staffMediaArray = staff.getJSONObject("user").getJSONArray("media");
                    if (staffMediaArray.length() > 0) {
                        JSONObject mediaJsonObj = staffMediaArray.getJSONObject(0);
                        String mediaImageUrl = mediaJsonObj.getString("thumb");
                        // Keeping the container lets the next bind of this holder cancel this
                        // load.
                        holder.imageRequest = holder.mImageLoader.get(mediaImageUrl, ImageLoader.getImageListener(holder.staffImg, R.drawable.default_profile, R.drawable.default_profile));
                    } else {
                        holder.staffImg.setImageResource(R.drawable.default_profile);
                    }
                }

                // for Wait time
                int waittimeInt = staff.getInt("waittime");
                // The integer is in minutes, with negative codes for special states; see
                // getWaitTimeStr.
                String waittime = getWaitTimeStr(waittimeInt);
                holder.waitTxt.setText(waittime);

                // Reset first because holders are reused, so a label shown for an earlier row
                // would otherwise stay visible.
                holder.staffTypeTxt.setVisibility(View.GONE);

                // staff type label, shown only for split shops
                if (isSplitShop && staff.optInt("is_fixed", 1) == 0) {
                    // Reached for a split shop when the entry's is_fixed is 0; a missing is_fixed
                    // counts as 1, which hides the label.
                    holder.staffTypeTxt.setVisibility(View.VISIBLE);
                } else if (isSplitShop && staff.getString("id").compareTo("all") == 0 && (staff.optJSONArray("available_times") == null || staff.optJSONArray("available_times").length() == 0)) {
                    // For a split shop, the "all" entry also shows the label when available_times
                    // is missing or empty.
                    holder.staffTypeTxt.setVisibility(View.VISIBLE);
                }

                // for Staff rating
                holder.ratingBar.setRating((float) staff.getDouble("rating"));
            } catch (JSONException e) {
                // A missing field stops binding at that point, so later views in the row keep
                // whatever the holder showed before.
                e.printStackTrace();
            }
        }

        /**
         * -1 maps to "BOOKED", -2 and -3 to "NOT SCHEDULE", and any other value is minutes shown
         * as hours and minutes: 135 gives 2 and 15, so "02:15". Hours are not wrapped at 24, so
         * 1500 gives "25:00".
         */
        public String getWaitTimeStr(int waittimeInt) {
            String waittime = "";
            int hr, min;
            if (waittimeInt == -1) {
                waittime = "BOOKED";
            } else if (waittimeInt == -2 || waittimeInt == -3) {
                waittime = "NOT SCHEDULE";
            } else {
                hr = waittimeInt / 60;
                min = waittimeInt % 60;
                waittime = String.format("%02d:%02d", hr, min);
            }
            return waittime;
        }

        @Override
        public int getItemCount() {
            // Counts every entry, including "all".
            return mDataset.length();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView staffName, waitTxt, staffTypeTxt;
            private CircleImageView staffImg;
            private AppCompatRatingBar ratingBar;
            /**
             * Comes from the shared Volley singleton, so all holders use one loader and its cache.
             */
            private ImageLoader mImageLoader;
            /**
             * Null until this holder first loads a remote photo; it is then kept so a rebind can
             * cancel that load.
             */
            private ImageLoader.ImageContainer imageRequest;

            public ViewHolder(View itemView) {
                super(itemView);
                staffName = (TextView) itemView.findViewById(R.id.staffName);
                waitTxt = (TextView) itemView.findViewById(R.id.waitTxt);
                staffTypeTxt = (TextView) itemView.findViewById(R.id.staffTypeTxt);
                staffImg = (CircleImageView) itemView.findViewById(R.id.staffImg);
                ratingBar = (AppCompatRatingBar) itemView.findViewById(R.id.ratingBar);

                // Get the ImageLoader through the singleton class.
                mImageLoader = VolleySingleton.getInstance(itemView.getContext()).getImageLoader();

            }

        }
    }
}
