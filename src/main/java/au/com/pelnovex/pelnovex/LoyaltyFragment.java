/*
 * Shows the signed-in user's loyalty progress as a list read from the user.loyalty_progresses
 * array of the current-user response. The list is fetched when the view is first built, on every
 * resume, and on a swipe-down refresh, but only while PrefStore holds an auth token. A placeholder
 * with a message replaces the list when the user is logged out, the array is missing or empty, the
 * response cannot be parsed, or the request fails. A logout callback bound on the host
 * MainActivity switches to the logged-out message.
 */
package au.com.pelnovex.pelnovex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private LoyaltyRecyclerViewAdapter mAdapter;
    private RelativeLayout noRecordView;
    private TextView noRecordMsgView;
    View rootView;
    SwipeRefreshLayout swipeView;
    /**
     * Starts empty so that the adapter built in onCreateView has data before the first response;
     * each successful fetch replaces it.
     */
    JSONArray jsonArray = new JSONArray();

    public static LoyaltyFragment newInstance(int sectionNumber) {
        LoyaltyFragment fragment = new LoyaltyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is logged only when the fragment is both resumed and the visible page;
        // setUserVisibleHint covers the opposite order.
        if (getUserVisibleHint()) {
            Common.registerAnalyticsForScreen(getActivity(), "Loyalty");
        }
        // Relies on the views set in onCreateView. An empty token switches to the logged-out
        // message; otherwise the list is fetched again each time the screen returns.
        if (PrefStore.getAuthToken(getActivity()).isEmpty()) {
            noRecordView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            noRecordMsgView.setText("Log-in to view loyalty");
        } else {
            fetchLoyalty();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleFragment) {
        super.setUserVisibleHint(isVisibleFragment);
        if (isVisibleFragment && isResumed()) {
            Common.registerAnalyticsForScreen(getActivity(), "Loyalty");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused, so the logout binding, refresh listener and first
        // fetch happen only on first creation of this instance.
        if (this.rootView != null) {
            return this.rootView;
        }
        this.rootView = inflater.inflate(R.layout.fragment_loyalty_list, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.loyalty_list_view);
        noRecordView = (RelativeLayout) rootView.findViewById(R.id.no_record_view);
        noRecordMsgView = (TextView) rootView.findViewById(R.id.no_record_msg);

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new LoyaltyRecyclerViewAdapter(getActivity(), jsonArray);
        mRecyclerView.setAdapter(mAdapter);

        // bind log out event declared in parent activity scope
        ((MainActivity) getActivity()).bindLogoutCallback(new MainActivity.LogoutCallback() {
            @Override
            public void onLogoutCallback() {
                noRecordView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                noRecordMsgView.setText("Log-in to view loyalty");
            }
        });

        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchLoyalty();
            }
        });

        // When logged out, only the message text is set here; which view shows is left to the
        // layout until onResume or a logout switches it.
        if (PrefStore.getAuthToken(getActivity()).isEmpty()) {
            noRecordMsgView.setText("Log-in to view loyalty");
        } else {
            fetchLoyalty();
        }
        return this.rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void fetchLoyalty() {
        var restClient = new RestClient(getActivity(), new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                Common.printLog("loyalty " + result.toString());
                // Stops the swipe spinner in every outcome, including fetches that a swipe did not
                // start.
                swipeView.setRefreshing(false);
                try {
                    // A missing user object throws and shows the load error. A missing or
                    // non-array loyalty_progresses gives null and, like an empty array, shows No
                    // Loyalty Found.
                    jsonArray = result.getJSONObject("user").optJSONArray("loyalty_progresses");
                    if (jsonArray == null || jsonArray.length() <= 0) {
                        noRecordView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                        noRecordMsgView.setText("No Loyalty Found");
                    } else {
                        noRecordView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        // A new adapter is built for each result rather than updating the old one.
                        mAdapter = new LoyaltyRecyclerViewAdapter(getActivity(), jsonArray);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                } catch (JSONException e) {
                    noRecordView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    noRecordMsgView.setText("Unable to load the data. If the problem persists contact administrator.");
                }
            }

            @Override
            public void onError(VolleyError err, String alertTitle, String alertMessage) {
                swipeView.setRefreshing(false);
                Common.printLog("alertTitle " + alertTitle + " alertMessage " + alertMessage);
                noRecordView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                // The list is hidden and RestClient's alertMessage is shown in the placeholder
                // instead of in a dialog.
                noRecordMsgView.setText(alertMessage);
            }
        });
        restClient.fireAPI("get", "https://api.venue-app.example/api/me", null);
    }

}
