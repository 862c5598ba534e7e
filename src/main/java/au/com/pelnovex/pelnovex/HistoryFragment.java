/*
 * Shows the user's past reservations as a paged, pull-to-refresh list. onCreateView builds the
 * view once, and fetchReservations is reached from four places: first display, each later resume,
 * scrolling near the end and a swipe refresh. fetchReservations sends the page number and page
 * size. Its success callback either replaces or extends the shared jsonArray, advances currentPage
 * and hands the array to HistoryAdapter. The adapter renders each reservation's shop, requested
 * time, status, remaining wait and first purchase. Tapping a row opens a satisfaction screen or a
 * tracking screen, depending on the status.
 */
package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.EndlessRecyclerViewScrollListener;
import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private HistoryAdapter mAdapter;
    private TextView noRecordMsgView;
    private RelativeLayout noRecordView;
    /**
     * Starting page size; a refresh also falls back to it once the grown size has passed
     * MAX_PAGE_COUNT.
     */
    private final int DEFAULT_PAGE_COUNT = 5;
    private final int MAX_PAGE_COUNT = 30;
    /**
     * Every row loaded so far. A reset swaps this for a new array rather than clearing it, so the
     * adapter only sees the change through updateDataSet.
     */
    JSONArray jsonArray = new JSONArray();
    /**
     * Next page to request. It starts at 1, rises by one after each successful response that
     * reports records, and goes back to 1 on every reset.
     */
    private int currentPage = 1;
    private int pageCount = DEFAULT_PAGE_COUNT;
    /**
     * Last "total" the server reported; a reset compares it with pageCount to decide whether to
     * grow the page size.
     */
    private int totalRecords = 0;
    EndlessRecyclerViewScrollListener endlessScroller;
    SwipeRefreshLayout swipeView;
    /**
     * Lets onResume skip the fetch on the first resume, because onCreateView has already started
     * one.
     */
    boolean isFirstTime = true;
    /**
     * Cached view: later onCreateView calls return it unchanged, so rows and listeners survive the
     * view being requested again.
     */
    View rootView;
    public HistoryFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
        Common.printLog("inside history onResume " + isFirstTime);
        // Only records the screen view when this page is the visible one; setUserVisibleHint
        // covers the page becoming visible later.
        if (getUserVisibleHint()) {
            Common.registerAnalyticsForScreen(getActivity(), "History");
        }
        // On every resume after the first, the list reloads from page 1, or shows the log-in
        // prompt if there is no auth token.
        if (!isFirstTime) {
            if (PrefStore.getAuthToken(getActivity()).isEmpty()) {
                noRecordView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                noRecordMsgView.setText("Log-in to view past reservations");
            } else {
                fetchReservations(true);
            }
        }
        isFirstTime = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Requiring isResumed avoids a second record on top of the one onResume makes when the
        // fragment is already visible.
        if (isVisibleToUser && isResumed()) {
            Common.registerAnalyticsForScreen(getActivity(), "History");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        Common.printLog("inside onCreateView history");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        rootView = view;
        mRecyclerView = (RecyclerView) view.findViewById(R.id.history_list_view);
        noRecordView = (RelativeLayout) view.findViewById(R.id.no_record_view);
        noRecordMsgView = (TextView) view.findViewById(R.id.no_record_msg);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new HistoryAdapter(jsonArray);
        mRecyclerView.setAdapter(mAdapter);

        ((MainActivity) getActivity()).bindLogoutCallback(new MainActivity.LogoutCallback() {
            @Override
            public void onLogoutCallback() {
                noRecordView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                noRecordMsgView.setText("Log-in to view past reservations");
            }
        });
        // The page argument is ignored; fetchReservations(false) asks for the fragment's own
        // currentPage, so paging follows only successful responses.
        endlessScroller = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                fetchReservations(false);
            }
        };
        // Adds the scroll listener to RecyclerView
        mRecyclerView.addOnScrollListener(endlessScroller);
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        fetchReservations(true);
                    }
                }
        );
        // With no auth token, only the prompt text is set and no request is sent.
        if (PrefStore.getAuthToken(getActivity()).isEmpty()) {
            noRecordMsgView.setText("Log-in to view past reservations");
        } else {
            fetchReservations(true);
        }
        return view;
    }

    /**
     * Builds the request before knowing the result. A reset (isResetRequire true) restarts at page
     * 1 and may resize pages, while a non-reset call asks for the next page with the current size.
     * The callbacks then update the list, the empty view and the paging state.
     */
    private void fetchReservations(boolean isResetRequire) {
        Common.printLog("inside fetchReservations");
        final boolean isReset = isResetRequire;
        RestClient client = new RestClient(this.getActivity(), new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject responseJsonObject) {
                Common.printLog("history " + responseJsonObject.toString());
                // Stops the pull-to-refresh spinner whether the call came from a swipe or not.
                swipeView.setRefreshing(false);
                try {
                    JSONObject jsonObject = responseJsonObject.getJSONObject("reservations");
                    totalRecords = jsonObject.getInt("total");
                    if (totalRecords > 0) {
                        noRecordView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        // Checks only that the "reservations" object has keys; a missing "data"
                        // array lands in the JSONException branch below.
                        if (jsonObject.length() > 0) {
                            JSONArray tmpArr = jsonObject.getJSONArray("data");
                            // Advancing here, before the rows are merged, means the next load-more
                            // asks for the page after the one just received.
                            currentPage++;
                            // The scroll listener was removed when the reset request was sent;
                            // adding it back only after data arrives stops load-more requests from
                            // racing the reload.
                            if (isReset) {
                                mRecyclerView.addOnScrollListener(endlessScroller);
                                jsonArray = new JSONArray();
                            }
                            // On reset this appends to an empty array, so the result is just the
                            // new page; otherwise the new page follows the rows already shown.
                            jsonArray = Common.concatJsonArray(jsonArray, tmpArr);
                            mAdapter.updateDataSet(jsonArray);
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A total of 0 shows the empty message and leaves currentPage and the rows
                        // untouched.
                        noRecordView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                        noRecordMsgView.setText("No past reservation");
                    }
                } catch (JSONException e) {
                    // Any missing or mistyped field in the response replaces the list with a
                    // generic error message.
                    noRecordView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    noRecordMsgView.setText("Unable to load the data. If the problem persists contact administrator.");
                }
            }

            @Override
            public void onError(VolleyError error, String alertTitle, String alertMessage) {
                // A failed request hides the list and shows the client's alert message in the
                // empty view instead.
                swipeView.setRefreshing(false);
                Common.printLog("alertTitle " + alertTitle + " alertMessage " + alertMessage);
                noRecordView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                noRecordMsgView.setText(alertMessage);
            }
        });
        Map<String, Object> reqMap = new HashMap<>();
        if (isReset) {
            // Detaches load-more until the reset response arrives, so scrolling cannot request a
            // page while page 1 is being reloaded.
            mRecyclerView.removeOnScrollListener(endlessScroller);
            // The page size grows to cover what was already loaded. Example: three pages of 5
            // leave currentPage at 4, so with 20 records a refresh asks for 5*4 = 20 rows. The
            // next refresh (currentPage 2, more than 20 records) asks for 40, and the refresh
            // after that drops back to 5 because 40 > 30.
            if (totalRecords > pageCount) {
                if (pageCount > MAX_PAGE_COUNT) {
                    pageCount = DEFAULT_PAGE_COUNT;
                } else {
                    pageCount = pageCount * currentPage;
                }
            }
            // A reset always requests page 1, whatever the page size became.
            currentPage = 1;
        }
        reqMap.put("page", currentPage);
        reqMap.put("count", pageCount);
        String historyUrl = "https://api.queueapp.example/api/reservations";
        client.fireAPI("get", historyUrl, reqMap);
    }

    /**
     * Renders jsonArray rows; mDataset is whatever array the fragment last passed in, never a
     * copy.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
        private JSONArray mDataset;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView shopName, reservationAtTxt, waitTime, statusTxt, priceTxt, paymentTxt, trackLbl;
            private ImageView clockImg;
            private LinearLayout waitTimeLL;

            public ViewHolder(View view) {
                super(view);
                shopName = view.findViewById(R.id.shopName);
                reservationAtTxt = view.findViewById(R.id.reservationAtTxt);
                statusTxt = view.findViewById(R.id.statusTxt);
                priceTxt = view.findViewById(R.id.priceTxt);
                clockImg = view.findViewById(R.id.clockImg);
                waitTime = view.findViewById(R.id.waitTime);
                waitTimeLL = view.findViewById(R.id.waitTimeLL);
                paymentTxt = view.findViewById(R.id.paymentTxt);
                trackLbl = view.findViewById(R.id.trackLbl);
                // Rows with a finished or completed status open the satisfaction screen; all
                // others open tracking with the whole reservation JSON.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position comes from the RecyclerView layout, so it indexes the same
                        // mDataset that was bound.
                        int position = mRecyclerView.getChildLayoutPosition(v);
                        Intent i;
                        try {
                            JSONObject obj = mDataset.getJSONObject(position);
                            JSONObject shopObj = obj.getJSONObject("shop");
                            int shopId = shopObj.getInt("id");
                            double totalFee = obj.getDouble("total_fee");
                            String statusTxt = obj.getString("status");

                            List<String> satisfactionStatus = Arrays.asList("finish", "complete");
                            // The status is trimmed and lower-cased first, so "Finish " also
                            // matches.
                            if (satisfactionStatus.contains(statusTxt.trim().toLowerCase())) {
                                // The reservation id string is read as base 16 and passed as an
                                // int extra.
                                long resId = Long.parseLong(obj.getString("id"), 16);

                                i = new Intent(getActivity(), SatisfactionActivity.class);
                                i.putExtra("resId", (int) resId);
                                i.putExtra("shopId", shopId);
                                i.putExtra("shopName", shopObj.getString("name"));
                                // A missing background image is sent as an empty string rather
                                // than failing the tap.
                                i.putExtra("shopImage", shopObj.optString("background_image", ""));
                                startActivity(i);
                            } else {
                                i = new Intent(getActivity(), TrackActivity.class);
                                i.putExtra("resJson", obj.toString());
                                i.putExtra("shopId", shopId);
                                startActivity(i);
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public HistoryAdapter(JSONArray myDataset) {
            mDataset = myDataset;
        }

        /**
         * Only swaps the reference; the caller must notify the adapter for rows to redraw.
         */
        public void updateDataSet(JSONArray tempArr) {
            mDataset = tempArr;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_card, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // get element from your dataset at this position
            // replace the contents of the view with that element
            try {
                JSONObject obj = mDataset.getJSONObject(position);
                holder.shopName.setText(obj.getJSONObject("shop").getString("name"));
                String shopTimeZone = obj.getJSONObject("shop").getString("timezone");
                String requestedTime = obj.getString("requested_time");
                String waitTimeTxt = obj.getString("reported_wait_time");
                // The requested day in the shop's timezone is joined with reported_wait_time
                // (expected as HH:mm plus zone), then parsed with the combined pattern and
                // reformatted for display.
                String requestedDate = Common.convertUtcToShopDate(requestedTime, "yyyy-MM-dd", shopTimeZone);
                requestedDate += " " + waitTimeTxt;
                requestedDate = Common.changeDateFormat(requestedDate, "yyyy-MM-dd HH:mmZZZ", "EEE, d MMM, hh:mm a");
                holder.reservationAtTxt.setText(requestedDate);
                String statusTxt = obj.getString("status");
                holder.statusTxt.setText(Common.capitalizeString(statusTxt.replace("_", " ")));

                List<String> waitTimeStatus = Arrays.asList("in_progress", "in progress", "finish", "complete", "cancelled");
                // These statuses have no countdown, so the wait row, clock and track label are
                // hidden. Because holders are recycled, the else branch must show them again.
                if (waitTimeStatus.contains(statusTxt.trim().toLowerCase())) {
                    holder.waitTimeLL.setVisibility(View.GONE);
                    holder.clockImg.setVisibility(View.GONE);
                    holder.trackLbl.setVisibility(View.GONE);
                } else {
                    holder.waitTimeLL.setVisibility(View.VISIBLE);
                    holder.clockImg.setVisibility(View.VISIBLE);
                    holder.trackLbl.setVisibility(View.VISIBLE);
                    String actualWaitTime = obj.getString("actual_wait_time");
                    //Calculate wait time
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                    // Both the expected time and the shop's current time are reduced to HH:mm in
                    // the shop timezone and parsed on the same day, so only the clock difference
                    // counts.
                    String shopActualWaitTime = Common.convertUtcToShopTime(actualWaitTime, "HH:mm", shopTimeZone);
                    String currentShopTime = Common.getShopDate("HH:mm", shopTimeZone);
                    Date current = simpleDateFormat.parse(currentShopTime);
                    Date expectedTime = simpleDateFormat.parse(shopActualWaitTime);

                    // Example: expected 14:45, now 13:20 gives 5,100,000 ms, which is 5100 s.
                    // Hours are 5100/3600 = 1 and minutes are (5100/60)%60 = 25, so the label
                    // reads "01:25".
                    long diff = expectedTime.getTime() - current.getTime();
                    int hours = 0;
                    int minutes = 0;
                    String waitTime = "00:00";
                    // A zero or negative difference leaves the label at "00:00".
                    if (diff > 0) {
                        int seconds = (int) (diff / 1000);
                        minutes = (seconds / 60) % 60;
                        hours = seconds / 3600;
                        waitTime = String.format("%02d:%02d", hours, minutes);
                    }
                    holder.waitTime.setText(waitTime);
                }
                // Holders are recycled, so the payment label is hidden and the price cleared on
                // every bind; the label shows again only when the first purchase is paid or refunded.
                holder.paymentTxt.setVisibility(View.INVISIBLE);
                holder.priceTxt.setText("");
                // Only the first purchase is read; its amount is shown with the shop's currency
                // symbol whether or not it was paid.
                JSONArray purchaseArr = obj.getJSONArray("purchases");
                if (purchaseArr.length() > 0) {
                    JSONObject purchaseObj = purchaseArr.getJSONObject(0);
                    String status = purchaseObj.getString("status");
                    if (status.equals("paid") || status.equals("refunded")) {
                        holder.paymentTxt.setVisibility(View.VISIBLE);
                        holder.paymentTxt.setText(Common.capitalizeString(status));
                    }
                    double totalAmount = purchaseObj.getDouble("total_amount");
                    String shopCurrency = Common.getCurrencySymbol(obj.getJSONObject("shop").getString("currency"));
                    holder.priceTxt.setText(shopCurrency + " " + Common.twoDigitStr(totalAmount));
                }
            } catch (Exception e) {
                // Any bad field stops binding at that point, leaving the fields set so far and the
                // rest as the recycled holder had them.
                e.printStackTrace();
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Read from whichever array updateDataSet last supplied.
            return mDataset.length();
        }
    }
}
