/*
 * Shows what a booking's purchase costs and lets the user choose how to pay: a saved card, a new
 * card, or cash in the shop. onCreate reads the booking and purchase JSON from the launching
 * intent, builds service rows and totals, then fetchCards appends the saved cards to the spinner.
 * cardNames and cardIds are parallel lists read by spinner position, and negative ids mark the
 * non-card choices (-1 prompt, -2 add card, -3 cash). onItemSelected and onClick route on
 * selectedCard, either to AddCardActivity, whose result adds a card, or to createPayment, which
 * posts the payment and opens the receipt. A positive msToCancel drops the cash choice and starts
 * a countdown that closes the screen when it runs out.
 */
package au.com.pelnovex.pelnovex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCardActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    LinearLayout serviceLL;

    TextView refTxt;
    TextView bookingFeeTxt;
    TextView totalTxt;

    AppCompatButton payBtn;
    AppCompatButton useNewCardBtn;

    Spinner cardSpinner;
    JSONObject resJson;
    JSONObject purchaseObj;

    /**
     * Holds the cardIds value of the current spinner choice; onClick treats -1, -2 and -3 as
     * actions and any other value as a card id to charge.
     */
    int selectedCard = 0;
    int purchaseId = 0;

    ArrayAdapter<String> spinnerAdapter;
    /**
     * Parallel to cardIds: every add must go to both lists in the same order, because
     * MyCustomAdapter and onItemSelected read both at the same position.
     */
    ArrayList<String> cardNames = new ArrayList<>();
    ArrayList<Integer> cardIds = new ArrayList<>();

    /**
     * Request code that onActivityResult matches to pick up the card returned by AddCardActivity.
     */
    final int ADD_CARD_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_card);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        serviceLL = findViewById(R.id.serviceLL);

        refTxt = findViewById(R.id.refTxt);
        bookingFeeTxt = findViewById(R.id.bookingFeeTxt);
        totalTxt = findViewById(R.id.totalTxt);

        payBtn = findViewById(R.id.payBtn);
        payBtn.setOnClickListener(this);

        useNewCardBtn = findViewById(R.id.useNewCardBtn);
        useNewCardBtn.setOnClickListener(this);

        cardSpinner = findViewById(R.id.cardSpinner);
        // The prompt and the add-card entry always sit at positions 0 and 1, so saved cards start
        // at position 2, or 3 when the cash entry is present.
        cardNames.add("Select Payment Type");
        cardIds.add(-1);
        cardNames.add("Add New Card");
        cardIds.add(-2);
        cancelAlertLL = findViewById(R.id.cancelAlertLL);
        cancelTimeTxt = findViewById(R.id.cancelTimeTxt);

        try {
            Intent intent = getIntent();
            cancelAlertLL.setVisibility(View.GONE);
            msToCancel = intent.getLongExtra("msToCancel", 0L);
            // With a payment deadline only card payment is offered, so the cash entry is added
            // only when no countdown runs.
            if(msToCancel > 0) {
                cancelAlertLL.setVisibility(View.VISIBLE);
                reverseTimer(msToCancel);
            } else {
                cardNames.add("Pay by Cash");
                cardIds.add(-3);
            }

            spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cardNames);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The adapter gets a snapshot array of cardNames, so entries added to the lists later
            // appear only once a new adapter is set, as fetchCards and onActivityResult do.
            cardSpinner.setAdapter(new MyCustomAdapter(SelectCardActivity.this, R.layout.spinner_img_txt,
                    cardNames.toArray(new String[cardNames.size()])));
            cardSpinner.setOnItemSelectedListener(this);

            // Any missing JSON field jumps to the catch, which says so and closes the screen, so
            // nothing is paid against a purchase it could not read.
            resJson = new JSONObject(intent.getStringExtra("resJson"));
            String currency = resJson.getJSONObject("shop").getString("currency");
            String currencySymbol = Common.getCurrencySymbol(currency);

            purchaseObj = new JSONObject(intent.getStringExtra("purchaseObj"));
            double total = purchaseObj.getDouble("total_amount");
            purchaseId = purchaseObj.getInt("id");

            refTxt.setText(resJson.getString("id"));

            HashMap<Integer, JSONObject> servicesById = new HashMap<>();
            JSONArray servicesJson = resJson.getJSONArray("services");

            // Child services are appended to the booking's own services, so the same service
            // booked for several children is merged into one row below.
            JSONArray childrenJson = resJson.getJSONArray("children");
            for(int i=0; i<childrenJson.length(); i++) {
                servicesJson = Common.concatJsonArray(servicesJson, childrenJson.getJSONObject(i).getJSONArray("services"));
            }
            // Merge repeated services into one entry with a quantity
            for(int i=0; i<servicesJson.length(); i++) {
                JSONObject s = servicesJson.getJSONObject(i);
                int id = s.getInt("id");
                String name = s.getString("name");
                double price = s.getDouble("cost");
                // For example, two entries with id 7 and cost 10 become one entry with qty 2,
                // shown as "2 x name" with amount 20.00; the cost of the first occurrence is the
                // one kept.
                if(servicesById.containsKey(id)) {
                    JSONObject serviceEntry = servicesById.get(id);
                    serviceEntry.put("qty", serviceEntry.getInt("qty") + 1);
                } else {
                    JSONObject serviceEntry = new JSONObject();
                    serviceEntry.put("name", name);
                    serviceEntry.put("qty", 1);
                    serviceEntry.put("cost", price);
                    servicesById.put(id, serviceEntry);
                }
            }
            // Service rows are inserted starting at position 2 of the container
            int rowIndex = 2;
            // HashMap iteration order does not follow the JSON order, so the rows may appear in
            // any order.
            for (JSONObject s: servicesById.values()) {
                View serviceRowView = View.inflate(this, R.layout.track_service_row, null);
                ((TextView) serviceRowView.findViewById(R.id.serviceNameTxt)).setText(s.getInt("qty") + " x " + s.getString("name"));
                ((TextView) serviceRowView.findViewById(R.id.serviceAmtTxt)).setText(currencySymbol + " " + Common.twoDigitStr(s.getInt("qty") * s.getDouble("cost")));
                // Adding at this index needs the container to already hold at least two children;
                // each later row goes right after the one before it.
                serviceLL.addView(serviceRowView, rowIndex);
                rowIndex++;
            }

            // The fee and total shown come straight from the purchase object and are not summed
            // from the service rows.
            double bookingFee = purchaseObj.getDouble("fees_amount");

            bookingFeeTxt.setText(currencySymbol + " " + Common.twoDigitStr(bookingFee));
            totalTxt.setText(currencySymbol + " " + Common.twoDigitStr(total));
        } catch (JSONException e) {
            e.printStackTrace();
            Common.showAlertDialog(this, "Error", "Unable to load the data. If the problem persists contact administrator.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            // Returning skips fetchCards, so no card request is made for data that could not be
            // read.
            return;
        }

        fetchCards();
    }

    /**
     * Loads the user's saved cards with a GET and appends each as a masked entry, then rebuilds
     * the adapter and selects the default card, or the last card when none is default. An empty
     * card list leaves the spinner unchanged, and a request error shows a dialog whose button
     * closes the screen.
     */
    private void fetchCards() {
        ProgressHud.show(this);
        RestClient client = new RestClient(this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ProgressHud.hide();
                try {
                    JSONArray cardsJson = result.getJSONArray("cards");
                    if(cardsJson.length() > 0) {
                        // No real card sits at position 0, which is the prompt, so selPos == 0
                        // means no default was found. lastCardPos ends at the last card's position.
                        int selPos = 0, lastCardPos = 0;
                        for(int i=0; i<cardsJson.length(); i++) {
                            JSONObject c = cardsJson.getJSONObject(i);
                            int id = c.getInt("id");
                            cardNames.add("**** **** **** " + c.getString("card_last_digits"));
                            cardIds.add(id);
                            if(c.getInt("is_default") == 1) {
                                selectedCard = id;
                                // indexOf returns the first position holding this id, so a
                                // duplicate id in cardIds resolves to the earlier entry.
                                selPos = cardIds.indexOf(id);
                            }
                            lastCardPos = cardIds.indexOf(id);
                        }
                        // Without a default card, select the last one added
                        if(selPos == 0 && lastCardPos != 0) {
                            selPos = lastCardPos;
                        }
                        cardSpinner.setAdapter(new MyCustomAdapter(SelectCardActivity.this, R.layout.spinner_img_txt,
                                cardNames.toArray(new String[cardNames.size()])));
                        // onItemSelected then sets selectedCard from cardIds for this position.
                        cardSpinner.setSelection(selPos);
                    }
                } catch (JSONException e) {
                    // Cards added to the lists before the bad entry stay there but are not shown
                    // until the adapter is next rebuilt.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, String errorTitle, String errorMessage) {
                ProgressHud.hide();
                Common.showAlertDialog(SelectCardActivity.this, errorTitle, errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
            }
        });
        String url = "https://api.booking.example/api/stripe";
        client.fireAPI("get", url, null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Time of the last accepted pay tap, on the elapsed-realtime clock, used to debounce the pay
     * button.
     */
    private long mLastClickTime = 0;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.payBtn) {
            // A second tap within 1000 ms is ignored, so a double tap cannot send two payment
            // requests.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Both the prompt and the add-card choice lead to the add-card screen; cash closes the
            // screen without any request.
            if(selectedCard == -1) {
                redirectToAddCardScreen();
            } else if(selectedCard == -2) {
                redirectToAddCardScreen();
            } else if(selectedCard == -3) {
                finish();
            } else {
                createPayment(selectedCard, purchaseId);
            }
        } else if(id == R.id.useNewCardBtn) {
            redirectToAddCardScreen();
        }
    }

    /**
     * Passes the remaining countdown time on to the add-card screen; the card it returns is
     * handled in onActivityResult.
     */
    private void redirectToAddCardScreen() {
        Intent i = new Intent(this, AddCardActivity.class);
        i.putExtra("msToCancel", msToCancel);
        startActivityForResult(i, ADD_CARD_REQUEST);
    }

    /**
     * Posts a stripe payment for the given card against the purchase. On success it opens the
     * receipt with the total, payment id, booking reference and currency, then finishes this
     * screen; on error it shows a dialog with no action, so the screen stays open and the user can
     * try again.
     */
    private void createPayment(int cardId, int purchaseId) {
        ProgressHud.show(this);
        RestClient client = new RestClient(this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    ProgressHud.hide();
                    JSONObject paymentData = result.getJSONObject("payment");
                    int id = paymentData.getInt("id");
                    double total = purchaseObj.getDouble("total_amount");

                    Intent i = new Intent(SelectCardActivity.this, PaymentReceiptActivity.class);
                    i.putExtra("total", total);
                    i.putExtra("paymentId", id);
                    i.putExtra("refId", resJson.getString("id"));
                    i.putExtra("currency", resJson.getJSONObject("shop").getString("currency"));
                    startActivity(i);
                    // Finishing here keeps Back on the receipt from returning to this payment
                    // screen.
                    SelectCardActivity.this.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, String errorTitle, String errorMessage) {
                ProgressHud.hide();
                Common.showAlertDialog(SelectCardActivity.this, errorTitle, errorMessage, null);
            }
        });

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", "stripe");
        params.put("card_id", cardId);
        String url = "https://api.booking.example/api/purchases/" + purchaseId + "/payments";
        client.fireAPI("post", url, params);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View container, int position, long id) {
        // position indexes both parallel lists; the label is reset first so that only the cash
        // choice shows the in-shop text.
        selectedCard = cardIds.get(position);
        payBtn.setText("PAY NOW");
        if(selectedCard == -2) {
            // Choosing the add-card entry opens the add-card screen at once, without waiting for
            // the pay button.
            redirectToAddCardScreen();
        } else if(selectedCard == -3) {
            payBtn.setText("PAY IN SHOP");
        }
    }

    /**
     * Draws both the closed spinner and its dropdown rows with an icon chosen by the cardIds value
     * at the same position: -1 gets the prompt icon, -3 the cash icon, and every other value,
     * including -2, the card icon.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId,
                   String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return getCustomView(pos, convertView, parent);
        }
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View rowView = inflater.inflate(R.layout.spinner_img_txt, parent, false);
            TextView cardNo = (TextView) rowView.findViewById(R.id.text);
            cardNo.setText(cardNames.get(position));
            ImageView icon = rowView.findViewById(R.id.icon);
            int cardId = cardIds.get(position);
            if(cardId == -1) {
                icon.setImageResource(R.drawable.select_payment);
            } else if(cardId == -3) {
                icon.setImageResource(R.drawable.cash);
            } else {
                icon.setImageResource(R.drawable.card);
            }
            return rowView;
        }
    }

    /**
     * Remaining time until the deadline in milliseconds; each tick overwrites it so the add-card
     * screen receives the current value.
     */
    long msToCancel = 0;
    CountDownTimer cTimer = null;
    LinearLayout cancelAlertLL;
    TextView cancelTimeTxt;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer keeps its ticks and its finish call from running after the activity
        // is destroyed.
        cancelTimer();
    }

    public void cancelTimer() {
        if(cTimer!=null)
            cTimer.cancel();
    }

    public void reverseTimer(long millisecondsInFuture) {
        // The timer runs one second longer than the given time and ticks once a second.
        cTimer = new CountDownTimer(millisecondsInFuture + 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                msToCancel = millisUntilFinished;
                // For example, 125000 ms gives sec 125, min 2 and sec 5, shown as "02:05"; hours
                // are shown only when there is one, so 3725000 ms reads "01:02:05".
                int sec = (int) (millisUntilFinished / 1000);
                int hrs = sec/3600;
                sec = sec - (hrs * 60 * 60);
                int min = sec/60;
                sec = sec - (min * 60);
                cancelTimeTxt.setText("Please pay to confirm in  " + (hrs > 0 ? String.format("%02d:", hrs) : "") + String.format("%02d", min) + ":" + String.format("%02d", sec));
            }

            public void onFinish() {
                // Time ran out, so the screen closes without a payment.
                finish();
            }
        };
        cTimer.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ADD_CARD_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                // AddCardActivity returns the new card's id under "id" (0 if missing) and its
                // shown digits under "number".
                int cardId = data.getIntExtra("id", 0);
                String last4digit = data.getStringExtra("number");
                cardNames.add("**** **** **** " + last4digit);
                cardIds.add(cardId);
                // indexOf returns the first match, so if the returned id is already listed, the
                // earlier entry is the one selected even though a second row is added.
                int sPos = cardIds.indexOf(cardId);
                cardSpinner.setAdapter(new MyCustomAdapter(SelectCardActivity.this, R.layout.spinner_img_txt,
                        cardNames.toArray(new String[cardNames.size()])));
                cardSpinner.setSelection(sPos);
                // selectedCard is set here directly so the pay button charges the new card even
                // before the spinner reports the selection.
                selectedCard = cardId;
            }
        }
    }

}
