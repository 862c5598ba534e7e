/*
 * Shows an itemised payment breakdown from two JSON strings passed as intent extras: the
 * reservation ("resJson") and the purchase ("purchaseObj"). Services from the reservation and from
 * each of its children are merged and grouped by service id with a quantity. Each group is
 * inflated as a row into serviceLL, and the booking fee and total come from the purchase.
 */
package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import au.com.pelnovex.utils.Common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsActivity extends AppCompatActivity {
    LinearLayout serviceLL;
    TextView refTxt, bookingFeeTxt, totalTxt;
    /**
     * These fields hold the parsed extras for the lifetime of the activity.
     */
    JSONObject resJson = null, purchaseObj = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        serviceLL = (LinearLayout) findViewById(R.id.serviceLL);
        refTxt = (TextView) findViewById(R.id.refTxt);
        bookingFeeTxt = (TextView) findViewById(R.id.bookingFeeTxt);
        totalTxt = (TextView) findViewById(R.id.totalTxt);

        // Any JSONException, such as a missing key, jumps to the catch and leaves the remaining
        // views unfilled. Rows already added stay on screen.
        try {
            Intent intent = getIntent();
            String resJsonStr = intent.getStringExtra("resJson");
            resJson = new JSONObject(resJsonStr);

            String purchaseJsonStr = intent.getStringExtra("purchaseObj");
            purchaseObj = new JSONObject(purchaseJsonStr);
            double amount = purchaseObj.getDouble("total_amount");

            refTxt.setText(resJson.getString("id"));

            Map<Integer, JSONObject> serviceMap = new HashMap<>();
            JSONArray servicesArr = resJson.getJSONArray("services");
            JSONArray membersArr = resJson.getJSONArray("children");
            // Each child's services are folded into servicesArr through Common.concatJsonArray, so
            // the grouping below covers the whole party.
            for (int i = 0; i < membersArr.length(); i++) {
                servicesArr = Common.concatJsonArray(servicesArr, membersArr.getJSONObject(i).getJSONArray("services"));
            }

            for (int i = 0; i < servicesArr.length(); i++) {
                JSONObject obj = servicesArr.getJSONObject(i);
                int serviceId = obj.getInt("id");
                String serviceName = obj.getString("name");
                double cost = obj.getDouble("cost");
                JSONObject serviceJson = null;
                // Two entries with id 5 and cost 20 become one row with qty 2, and the cost of the
                // first occurrence is kept.
                if (serviceMap.containsKey(serviceId)) {
                    serviceJson = serviceMap.get(serviceId);
                    serviceJson.put("qty", serviceJson.getInt("qty") + 1);
                }
                else {
                    serviceJson = new JSONObject();
                    serviceJson.put("name", serviceName);
                    serviceJson.put("qty", 1);
                    serviceJson.put("cost", cost);
                    serviceMap.put(serviceId, serviceJson);
                }
            }

            String currencySymbol = Common.getCurrencySymbol(resJson.getJSONObject("shop").getString("currency"));
            int nextIndex = 1;
            // HashMap iteration order is unspecified, so row order may differ from the JSON order.
            for (JSONObject serviceRow : serviceMap.values()) {
                View view = View.inflate(this, R.layout.track_service_row, null);
                TextView serviceNameTxt = view.findViewById(R.id.serviceNameTxt);
                serviceNameTxt.setText(serviceRow.getInt("qty") + " x " + serviceRow.getString("name"));
                TextView serviceAmtTxt = view.findViewById(R.id.serviceAmtTxt);
                // For example, qty 2 × cost 20.0 = 40.0, which is then formatted with twoDigitStr.
                double serviceAmount = serviceRow.getInt("qty") * serviceRow.getDouble("cost");
                serviceAmtTxt.setText(currencySymbol + " " + Common.twoDigitStr(serviceAmount));
                // Rows are inserted from index 1 onward, after the container's first child, in
                // iteration order.
                serviceLL.addView(view, nextIndex);
                nextIndex++;
            }

            double bookingFeeAmount = purchaseObj.getDouble("fees_amount");
            bookingFeeTxt.setText(currencySymbol + " " + Common.twoDigitStr(bookingFeeAmount));
            // The total is taken from total_amount and is not summed from the rows above.
            totalTxt.setText(currencySymbol + " " + Common.twoDigitStr(amount));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
