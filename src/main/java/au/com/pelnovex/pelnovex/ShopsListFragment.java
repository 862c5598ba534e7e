/*
 * Lists nearby shops fetched page by page from a search endpoint, using the current coordinates
 * and an optional search text. onCreateView builds the list once and routes location updates,
 * logout, pull-to-refresh and the keyboard Done action into hardResetShops, which resets paging
 * and calls fetchShops(true); the endless scroll listener calls fetchShops(false) to append the
 * next page. fetchShops, its response callbacks and the adapter share latitude, longitude,
 * currentPage, pageCount, totalRecords and jsonArray. The adapter renders each JSON record as a
 * shop card; tapping a card opens its detail screen, and its favourite button flips the record's
 * is_fav flag through a POST or DELETE request.
 */
package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.EndlessRecyclerViewScrollListener;
import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;
import au.com.pelnovex.utils.VolleySingleton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsListFragment extends Fragment {
    private TextView noRecordMsgView;
    private RelativeLayout noRecordView;
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private AppCompatEditText searchEditTxt;
    View rootView;
    EndlessRecyclerViewScrollListener endlessScroller;
    SwipeRefreshLayout swipeView;
    JSONArray jsonArray = new JSONArray();
    /**
     * A hard reset always goes back to DEFAULT_PAGE_COUNT; MAX_PAGE_COUNT is the size above which
     * a resume-triggered reload drops the page size back to the default instead of growing it.
     */
    private final int DEFAULT_PAGE_COUNT = 5;
    private final int MAX_PAGE_COUNT = 30;
    /**
     * Page number for the next request: set back to 1 when a reset request is sent and incremented
     * after each successful load that carries data.
     */
    private int currentPage = 1;
    private int pageCount = DEFAULT_PAGE_COUNT;
    private int totalRecords = 0;
    /**
     * A value of 0 in both coordinates is treated as "no location known", which shows the
     * enable-location message instead of fetching.
     */
    public double latitude = 0;
    public double longitude = 0;
    /**
     * Lets the first onResume skip the fetch that onCreateView has already started from stored
     * coordinates.
     */
    boolean isFirstTime = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Inside a pager the fragment can be resumed while hidden, so the screen is registered
        // here only when visible and in setUserVisibleHint when it becomes visible after resuming;
        // together they cover either order.
        if (getUserVisibleHint()) {
            Common.registerAnalyticsForScreen(getActivity(), "Shop List");
        }
        // Later resumes reload from page 1 when a location is known; if only one coordinate is 0,
        // neither branch runs and the current list is left as is.
        if (!isFirstTime && (latitude != 0) && (longitude != 0)) {
            fetchShops(true);
        } else if ((latitude == 0) && (longitude == 0)) {
            noRecordMsgView.setText("Please enable location service and pull down to refresh nearby shop list.");
        }
        isFirstTime = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            Common.registerAnalyticsForScreen(getActivity(), "Shop List");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built only once; returning the cached rootView keeps the adapter, listeners
        // and loaded list, so none of the setup below runs again.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_shops_list, container, false);

        searchEditTxt = rootView.findViewById(R.id.searchEditTxt);
        searchEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the Done action starts a new search; returning false leaves the editor's
                // default handling of the action in place.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    hardResetShops();
                }
                return false;
            }
        });

        mRecyclerView = rootView.findViewById(R.id.shop_list_view);
        noRecordView = rootView.findViewById(R.id.no_record_view);
        noRecordMsgView = rootView.findViewById(R.id.no_record_msg);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts with a reference to jsonArray; because fetchShops later replaces that
        // field with a new array, it must call updateDataSet to point the adapter at it.
        mAdapter = new MyAdapter(jsonArray);
        mRecyclerView.setAdapter(mAdapter);
        // The page argument is ignored; fetchShops(false) requests whatever currentPage holds.
        endlessScroller = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                Common.printLog("shopList inside load more");
                fetchShops(false);
            }
        };
        mRecyclerView.addOnScrollListener(endlessScroller);

        ((MainActivity) getActivity()).bindLocationCallback(new LocationAwareActivity.LocationActivityCallback() {
            @Override
            public void onLocationUpdate(Location location) {
                Common.printLog("shopList location update success");
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                hardResetShops();
            }

            @Override
            public void onLocationUpdateFailed(String reason) {
                Common.printLog("shopList location update failed");
                // A failed update only shows the reason; previously held coordinates are kept.
                noRecordMsgView.setText(reason);
            }
        });

        ((MainActivity) getActivity()).bindLogoutCallback(new MainActivity.LogoutCallback() {
            @Override
            public void onLogoutCallback() {
                hardResetShops();
            }
        });

        swipeView = rootView.findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                hardResetShops();
            }
        });

        // Stored coordinates, when both are present, let the list load before any new location
        // update; Double.valueOf throws NumberFormatException on a non-numeric string.
        String latStr = PrefStore.getLatitude(getActivity());
        String lonStr = PrefStore.getLongitude(getActivity());
        if (latStr != null && !latStr.isEmpty() && lonStr != null && !lonStr.isEmpty()) {
            latitude = Double.valueOf(latStr);
            longitude = Double.valueOf(lonStr);
            // On the first creation this fetch starts at page 1 with the default page size, since
            // totalRecords is still 0.
            if (isFirstTime && (latitude != 0) && (longitude != 0)) {
                fetchShops(true);
            }
        }
        if ((latitude == 0) && (longitude == 0)) {
            noRecordMsgView.setText("Please enable location service and pull down to refresh nearby shop list.");
        }
        return rootView;
    }

    /**
     * Clearing totalRecords before fetchShops(true) skips the page-size growth there, so every
     * hard reset asks for page 1 of DEFAULT_PAGE_COUNT records. When the fragment is hidden or
     * paused nothing is fetched now; the next onResume reloads instead.
     */
    private void hardResetShops() {
        totalRecords = 0;
        pageCount = DEFAULT_PAGE_COUNT;
        if (getUserVisibleHint() && isResumed()) {
            Common.printLog("shopList inside hardResetShops");
            mRecyclerView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
            noRecordMsgView.setText("Loading...");
            fetchShops(true);
        }
    }

    /**
     * Sends one search request; isReset decides whether the response replaces the list or is
     * appended to it.
     */
    private void fetchShops(final boolean isReset) {
            noRecordMsgView.setText("Loading...");
            RestClient restClient = new RestClient(ShopsListFragment.this.getActivity(), new RestClient.VolleyCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    // Stops the pull-to-refresh spinner whatever the response holds.
                    swipeView.setRefreshing(false);
                    try {
                        JSONObject shops = result.getJSONObject("shops");
                        totalRecords = shops.getInt("total");
                        if (totalRecords > 0) {
                            noRecordView.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            // length() counts the keys of the shops object, not the entries in its
                            // data array.
                            if (shops.length() > 0) {
                                JSONArray data = shops.getJSONArray("data");
                                // After a reset request currentPage is 1, so a successful reply
                                // leaves it at 2 and the next scroll asks for page 2.
                                currentPage++;
                                if (isReset) {
                                    // The scroll listener was removed when the reset request was
                                    // sent and is added back only here, so load-more cannot fire
                                    // while a reset is pending, and it stays off if that reset
                                    // fails.
                                    mRecyclerView.addOnScrollListener(endlessScroller);
                                    jsonArray = new JSONArray();
                                }
                                jsonArray = Common.concatJsonArray(jsonArray, data);
                                // Needed because jsonArray may now be a new object that the
                                // adapter does not yet reference.
                                mAdapter.updateDataSet(jsonArray);
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            noRecordView.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                            noRecordMsgView.setText("No near by shops found");
                        }
                    } catch (JSONException e) {
                        // Reached when the reply lacks the shops object, its total or its data
                        // array.
                        noRecordView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                        noRecordMsgView.setText("Unable to load the data. If the problem persists contact administrator.");
                    }
                }

                @Override
                public void onError(VolleyError volleyError, String alertTitle, String alertMessage) {
                    swipeView.setRefreshing(false);
                    Common.printLog("alertTitle " + alertTitle + " alertMessage " + alertMessage);
                    // The list is hidden and the error text shown in its place, even if pages were
                    // loaded earlier.
                    noRecordView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    noRecordMsgView.setText(alertMessage);
                }
            });

            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("lat", latitude);
            paramsMap.put("lng", longitude);
            if (isReset) {
                mRecyclerView.removeOnScrollListener(endlessScroller);
                // On a reset with totalRecords still set, as from onResume, the page size grows to
                // cover what was already loaded: with 40 records, size 5 and currentPage 4 after
                // three pages, the request becomes page 1 with 20 records; the next such reload
                // gives 40. Once the size is above 30 it drops back to 5.
                if (totalRecords > pageCount) {
                    if (pageCount > MAX_PAGE_COUNT) {
                        pageCount = DEFAULT_PAGE_COUNT;
                    } else {
                        pageCount = pageCount * currentPage;
                    }
                }
                currentPage = 1;
            }
            paramsMap.put("page", currentPage);
            paramsMap.put("per_page", pageCount);
            // The search text is sent only when non-empty, so an empty box returns all nearby
            // shops.
            if (!searchEditTxt.getText().toString().isEmpty()) {
                paramsMap.put("q", searchEditTxt.getText().toString());
            }
            restClient.fireAPI("get", "https://api.queueapp.example/api/shops/search?organization_id=13", paramsMap);
    }

    /**
     * Without a stored auth token this opens the login screen instead of changing anything;
     * otherwise it reads the tapped record's id and is_fav flag and sends the request that flips
     * it.
     */
    private void favBtnClick(final int itemPosition, final AppCompatImageButton favBtn) {
        if (PrefStore.getAuthToken(getActivity()).isEmpty()) {
            Intent authActivityIntent = new Intent(getActivity(), AuthActivity.class);
            authActivityIntent.putExtra("nextUrl", "");
            startActivity(authActivityIntent);
            Toast.makeText(FacebookSdk.getApplicationContext(), "Login required", Toast.LENGTH_SHORT).show();
        } else {
            try {
                ProgressHud.show(getActivity());
                // itemPosition indexes jsonArray, which is the same array the adapter shows once
                // updateDataSet has run.
                int shopId = jsonArray.getJSONObject(itemPosition).getInt("id");
                int isFav = jsonArray.getJSONObject(itemPosition).optInt("is_fav", 0);
                // A record whose is_fav is 1 is unfavourited with DELETE; any other value, or a
                // missing one, favourites with POST.
                String method = isFav == 1 ? "delete" : "post";
                RestClient favClient = new RestClient(getActivity(), new RestClient.VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // The flag stored in the record is flipped as well as the icon,
                            // because notifyDataSetChanged rebinds every visible card from that
                            // flag.
                            if (isFav == 0) {
                                jsonArray.getJSONObject(itemPosition).put("is_fav", 1);
                                favBtn.setImageResource(R.drawable.favourite);
                            } else {
                                jsonArray.getJSONObject(itemPosition).put("is_fav", 0);
                                favBtn.setImageResource(R.drawable.unfavourtie);
                            }
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the try block, so the progress display is hidden even when
                        // updating the record fails.
                        ProgressHud.hide();
                    }

                    @Override
                    public void onError(VolleyError volleyError, String alertTitle, String alertMessage) {
                        ProgressHud.hide();
                        Common.showAlertDialog(getActivity(), alertTitle, alertMessage, null);
                    }
                });
                // No parameters are sent; the shop id is part of the path.
                favClient.fireAPI(method, "https://api.queueapp.example/api/shops/fav/" + shopId, null);
            } catch (JSONException e) {
                e.printStackTrace();
                // Hides the progress display shown before the record lookup failed.
                ProgressHud.hide();
            }
        }
    }

    /**
     * Holds a reference to the caller's array, not a copy; updateDataSet swaps the reference and
     * callers must notify the adapter afterwards.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private JSONArray mDataset;

        public MyAdapter(JSONArray myDataset) {
            mDataset = myDataset;
        }

        public void updateDataSet(JSONArray myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shop_card, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {
                // A JSONException here, for example a non-object entry, leaves the recycled card
                // showing its previous contents.
                JSONObject shopRecord = mDataset.getJSONObject(position);

                holder.shopName.setText(shopRecord.optString("name", ""));
                holder.satisfaction.setText(shopRecord.optString("satisfaction", ""));
                double distance = shopRecord.optDouble("distance", 0.0);
                // The distance is treated as miles and converted at 1.60934 km per mile: 2.5
                // becomes 4.02335, shown as "4.02 km"; String.format uses the default locale, so
                // the decimal separator can differ.
                distance = distance * 1.60934; // value in km
                holder.distance.setText(String.format("%.2f km", distance));
                // When both suburb and state are missing the card shows ", ".
                String addressStr = shopRecord.optString("suburb", "") + ", " + shopRecord.optString("state", "");
                holder.address.setText(addressStr);
                holder.price.setText(Common.convertPriceRange(shopRecord.optInt("price_range", 0)));
                // A missing wait time becomes -1; Common maps the value to both the text and its
                // colour.
                int waitTimeInt = shopRecord.optInt("wait_time", -1);
                holder.waitTime.setText(Common.getWaitTimeStr(waitTimeInt));
                holder.waitTime.setTextColor(Common.getWaitTimeColor(waitTimeInt));
                // shop is closed: show the next opening time instead
                if (waitTimeInt == -2 && !shopRecord.optString("opens", "").isEmpty()) {
                    // Overrides the text just set, keeping the colour chosen for -2.
                    holder.waitTime.setText("Next: " + shopRecord.getString("opens"));
                }
                String shopBgImgPath = shopRecord.optString("background_image", "");
                // org.json's optString returns the text "null" for a JSON null, so that text is
                // treated as no image.
                if (shopBgImgPath.isEmpty() || (shopBgImgPath.compareToIgnoreCase("null") == 0)) {
                    holder.shopBackground.setImageResource(R.drawable.default_shop_background);
                } else {
                    // use Volley to load shop background image
                    holder.mImageLoader.get(shopBgImgPath,
                            ImageLoader.getImageListener(holder.shopBackground,
                                    R.drawable.default_shop_background,
                                    R.drawable.default_shop_background));
                }
                // Cards are recycled, so visibility is reset to visible first; without it a card
                // reused from a split shop would keep its wait time hidden.
                holder.waitTimeImg.setVisibility(View.VISIBLE);
                holder.waitTime.setVisibility(View.VISIBLE);
                // if is_split_shop is 1 hide the wait time
                if (shopRecord.optInt("is_split_shop", 0) == 1) {
                    holder.waitTimeImg.setVisibility(View.INVISIBLE);
                    holder.waitTime.setVisibility(View.INVISIBLE);
                }
                // Chooses the icon from the record's is_fav flag, which favBtnClick updates before
                // rebinding.
                if (shopRecord.optInt("is_fav", 0) == 1) {
                    holder.favButton.setImageResource(R.drawable.favourite);
                } else {
                    holder.favButton.setImageResource(R.drawable.unfavourtie);
                }
            } catch (JSONException e) {
               e.printStackTrace();
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.length();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView shopName;
            private TextView satisfaction;
            private TextView distance;
            private TextView address;
            private TextView price;
            private TextView waitTime;
            private AppCompatImageButton favButton;
            private ImageView shopBackground;
            private ImageView waitTimeImg;
            private ImageLoader mImageLoader;

            public ViewHolder(View view) {
                super(view);
                shopName = view.findViewById(R.id.shopName);
                satisfaction = view.findViewById(R.id.satisfaction);
                distance = view.findViewById(R.id.distance);
                address = view.findViewById(R.id.address);
                price = view.findViewById(R.id.price);
                waitTime = view.findViewById(R.id.waitTime);
                favButton = view.findViewById(R.id.favButton);
                shopBackground = view.findViewById(R.id.shopBackground);
                waitTimeImg = view.findViewById(R.id.waitTimeImg);
                // The image loader comes from the shared Volley singleton, not one made for each
                // card.
                mImageLoader = VolleySingleton.getInstance(view.getContext()).getImageLoader();
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The card's layout position selects the record; a JSONException, such as
                        // a record without an id, is ignored and nothing opens.
                        int itemPosition = mRecyclerView.getChildLayoutPosition(v);
                        try {
                            int shopId = mDataset.getJSONObject(itemPosition).getInt("id");
                            Intent detailIntent = new Intent(getActivity(), DetailActivity.class);
                            detailIntent.putExtra("shopId", shopId);
                            getActivity().startActivity(detailIntent);
                        } catch (JSONException e) {

                        }
                    }
                });

                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than bind time, so it follows
                        // the card after recycling.
                        final int itemPosition = ViewHolder.this.getAdapterPosition();
                        favBtnClick(itemPosition, (AppCompatImageButton) v);
                    }
                });
            }
        }
    }
}
