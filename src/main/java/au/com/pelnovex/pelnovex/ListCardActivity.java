/*
 * Lists the user's saved payment cards as masked last digits and lets them add or delete cards.
 * Two lists are kept index-aligned: cardNames, which the adapter displays, and cardIds, which the
 * delete request uses. fetchCards fills both at startup, and a successful AddCardActivity result
 * appends one card to each. A delete is confirmed in a dialog, sent to the server, and only then
 * removed locally. The adapter's item count also toggles the empty-list message.
 */
package au.com.pelnovex.pelnovex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCardActivity extends AppCompatActivity {
    final int ADD_CARD_REQUEST = 1;  // The request code
    MyAdapter mAdapter;
    RecyclerView mRecyclerView;
    AppCompatButton addCardBtn;
    TextView noRecordTxt;

    /**
     * cardNames.get(i) and cardIds.get(i) must describe the same card; every add and remove
     * touches both lists at the same index.
     */
    ArrayList<String> cardNames = new ArrayList<>();
    ArrayList<Integer> cardIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_card);
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        noRecordTxt = (TextView) findViewById(R.id.noRecordTxt);
        mRecyclerView = (RecyclerView) findViewById(R.id.cardListView);
        mRecyclerView.setHasFixedSize(true);
        // Create a layoutManager and adapter for your RecyclerView
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter holds this same list object, so additions and removals appear after
        // notifyDataSetChanged without passing a new list.
        mAdapter = new MyAdapter(cardNames);
        mRecyclerView.setAdapter(mAdapter);

        addCardBtn = (AppCompatButton) findViewById(R.id.addCardBtn);
        addCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ListCardActivity.this, AddCardActivity.class);
                startActivityForResult(i, ADD_CARD_REQUEST);
            }
        });
        fetchCards();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ADD_CARD_REQUEST) {
            // A cancelled add changes nothing; on success the returned id and last digits are
            // appended to the end of both lists.
            if (resultCode == RESULT_OK) {
                int id = intent.getIntExtra("id", 0);
                String cardNumber = intent.getStringExtra("number");
                cardNames.add("**** **** **** "+cardNumber);
                cardIds.add(id);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void fetchCards() {
        // The progress overlay stays until either callback hides it.
        ProgressHud.show(this);
        RestClient client = new RestClient(this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ProgressHud.hide();
                try {
                    JSONArray cardArr = result.getJSONArray("cards");
                    // An empty card array leaves the lists empty, and getItemCount then shows the
                    // no-record text.
                    if (cardArr.length() > 0) {
                        for (int i = 0; i < cardArr.length(); i++) {
                            JSONObject cardObj = cardArr.getJSONObject(i);
                            int id = cardObj.getInt("id");
                            cardNames.add("**** **** **** "+cardObj.getString("card_last_digits"));
                            cardIds.add(id);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, String alertTitle, String alertMessage) {
                ProgressHud.hide();
                // The dialog's button finishes the activity, so a failed load leaves the screen
                // rather than showing an empty list.
                Common.showAlertDialog(ListCardActivity.this, alertTitle, alertMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dia, int which) {
                        finish();
                    }
                });

            }
        });
        String cardsUrl = "https://api.queueapp.example/api/stripe";
        client.fireAPI("get", cardsUrl, null);

    }

    private void deleteCard(int id) {
        ProgressHud.show(this);
        RestClient client = new RestClient(this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ProgressHud.hide();
                // The row is found by card id rather than by the clicked position, because the
                // lists may have changed while the request was in flight. indexOf boxes the id and
                // searches by value, while remove receives an int and removes by index.
                int position = cardIds.indexOf(id);
                cardIds.remove(position);
                cardNames.remove(position);
                Toast.makeText(ListCardActivity.this, "Card is successfully deleted", Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(VolleyError error, String alertTitle, String alertMessage) {
                ProgressHud.hide();
                Common.showAlertDialog(ListCardActivity.this, alertTitle, alertMessage, null);

            }
        });
        String deleteCardUrl = "https://api.queueapp.example/api/stripe/" + id;
        // Local lists change only in onSuccess; a failed delete just shows the alert and keeps the
        // card.
        client.fireAPI("delete", deleteCardUrl, null);

    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private ArrayList<String> mDataset;

        // Provide a reference to the type of views you're using
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView cardNumberTxt;
            private AppCompatImageButton deleteButton;

            public ViewHolder(View itemView) {
                super(itemView);
                cardNumberTxt = (TextView) itemView.findViewById(R.id.cardNumberTxt);
                deleteButton = (AppCompatImageButton) itemView.findViewById(R.id.deleteButton);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The position is captured when the button is tapped and used later when
                        // Yes is pressed, to pick the card id.
                        final int position = getAdapterPosition();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListCardActivity.this);
                        builder.setTitle("Alert");
                        builder.setMessage("Are you sure want to delete this card?");
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        int cardId = cardIds.get(position);
                                        deleteCard(cardId);
                                    }
                                });

                        builder.setNegativeButton(
                                "Close",
                                null);

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public MyAdapter(ArrayList<String> myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.cardNumberTxt.setText(mDataset.get(position));

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // RecyclerView asks for the count after every notify, so these lines switch between
            // the empty message and the list whenever cards are added, loaded or deleted.
            noRecordTxt.setVisibility(mDataset.size() > 0 ? View.GONE : View.VISIBLE);
            mRecyclerView.setVisibility(mDataset.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            return mDataset.size();
        }
    }
}
