/*
 * Builds a list of a shop's services with quantities, taken either from a prior selection passed
 * in the intent or from the price lists of the shop's default service types. The rows share one
 * JSONArray with the adapter: switches and plus/minus buttons write "qty" into it directly. Each
 * change reruns calculateMaxUsage, which spends a limited number of discounted uses across the
 * rows in array order and writes "discount" and "totalDiscount" back into them before the list is
 * redrawn. The done button returns the edited array as a JSON string in the result intent.
 */
package au.com.pelnovex.pelnovex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.pelnovex.utils.Common;

import com.kyleduo.switchbutton.SwitchButton;
import com.zhukic.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends AppCompatActivity {

  private RelativeLayout noRecordView;
  private TextView  noRecordMsgView;
  AppCompatButton doneBtn;
  /**
   * Discount entries keyed by service id as a string, each with a "discounted_price". It stays
   * null when the intent has no "discountServices" extra, which turns discounting off.
   */
  JSONObject discountServices;
  /**
   * Cap on how many units across all rows may be discounted. remainingServiceUsage is rebuilt from
   * it on each calculateMaxUsage and read by the adapter when it formats prices.
   */
  int maxServiceUsage;
  int remainingServiceUsage;


  int shopId = 0;
  /**
   * The same instance is handed to the adapter and edited in place, so the array returned by the
   * done button reflects every change.
   */
  JSONArray serviceJson = new JSONArray();
  String currencySymbol;
  JSONObject shopJson;

  private RecyclerView mRecyclerView;
  ServiceAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_service);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    mRecyclerView = findViewById(R.id.service_list_view);
    mRecyclerView.setHasFixedSize(true);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);

    noRecordView = findViewById(R.id.no_record_view);
    noRecordMsgView = findViewById(R.id.no_record_msg);
    doneBtn = findViewById(R.id.doneBtn);

    Intent i = getIntent();
    shopId = i.getIntExtra("shopId", 0);
    try {
      if (i.hasExtra("discountServices")) {
        // Read only alongside discountServices. It defaults to 0, which leaves no discounted uses.
        maxServiceUsage = i.getIntExtra("maxServiceUsage", 0);
        discountServices = new JSONObject(i.getStringExtra("discountServices"));
      }
      shopJson =  new JSONObject(i.getStringExtra("shopJson"));
      currencySymbol = Common.getCurrencySymbol(shopJson.getString("currency"));
      String defaultServices = shopJson.optString("services", "");
      // Each comma-separated entry must be a key of "prices" holding an array. Otherwise
      // getJSONArray throws and the catch shows the message.
      String[] defaultServiceArr = defaultServices.split(",");
      if (i.hasExtra("selectedServices")) {
        serviceJson = new JSONArray(i.getStringExtra("selectedServices"));
      } else {
        // Get default services
        JSONObject jPrices = shopJson.getJSONObject("prices");
        for (String s: defaultServiceArr) {
          JSONArray jSvc = jPrices.getJSONArray(s);
          // Arrays are appended in the order the types are listed. Sections depend on rows of the
          // same service_type sitting next to each other.
          serviceJson = Common.concatJsonArray(serviceJson, jSvc);
        }
      }

      mRecyclerView.setVisibility(View.VISIBLE);
      noRecordView.setVisibility(View.GONE);
      doneBtn.setVisibility(View.VISIBLE);


      // Discounts must be computed before the adapter exists so the first bind already shows them.
      calculateMaxUsage();
      setupAdapter();
    }
    catch (JSONException e) {
      // On any parse failure no adapter is set. The done listener below is still attached.
      noRecordMsgView.setText("Services are not available, contact BRIXEL");
    }

    doneBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent();
        // Uses the same key this activity reads on launch, so the string can be passed back in to
        // restore the selection.
        i.putExtra("selectedServices", serviceJson.toString());
        setResult(RESULT_OK, i);
        finish();
      }
    });

  }

  @Override
  protected void onResume() {
    super.onResume();
    Common.registerAnalyticsForScreen(this, "Select Service");
  }

  /**
   * Collapses every section, then expands each one holding a row with qty > 0. Section indices
   * come from the order in which each service_type first appears, which matches the adapter only
   * while same-type rows are contiguous. Example: types A, A, B with qty on the B row gives types
   * [A, B] and expands index 1.
   */
  public void setupAdapter() {
    adapter = new ServiceAdapter(serviceJson);
    mRecyclerView.setAdapter(adapter);
    adapter.collapseAllSections();

    List<String> types = new ArrayList<>();
    for (int i = 0; i < serviceJson.length(); i++) {
      JSONObject service = serviceJson.optJSONObject(i);
      String serviceType = service.optString("service_type");
      if (!types.contains(serviceType)) {
        types.add(serviceType);
      }
      if (service.optInt("qty", 0) > 0) {
        adapter.expandSection(types.indexOf(serviceType));
      }
    }
  }

  /**
   * Redraws the whole list, because changing one row's qty can change the discount on later rows.
   */
  public void updateList () {
    calculateMaxUsage ();
    adapter.notifyDataSetChanged();
  }


  /**
   * Example: max 3; row X costs 20, discounted price 15, qty 2; row Y costs 10, discounted price
   * 8, qty 2. X gets discount 5, totalDiscount 10, remaining 1. Y gets discount 2, totalDiscount
   * 2, remaining 0. Rows whose id is not in discountServices are left untouched.
   */
  public void calculateMaxUsage () {
    this.remainingServiceUsage = this.maxServiceUsage;
    try {
      for (int i = 0; i < serviceJson.length(); i++){
        JSONObject service = serviceJson.getJSONObject(i);
        if (discountServices != null && discountServices.has("" + service.getInt("id"))) {
          double totalDiscount = 0.0;
          int qty = service.optInt("qty", 0);

          // With no uses left and no quantity, the row is zeroed so it shows its plain price. A
          // row with qty > 0 falls through and keeps its per-unit discount, but with totalDiscount
          // 0 if nothing remains.
          if (remainingServiceUsage <= 0 && qty <= 0) {
            service.put("totalDiscount", 0.0);
            service.put("discount", 0.0);
            continue;
          }
          JSONObject discountService = discountServices.getJSONObject("" + service.getInt("id"));
          double discountedPrice = discountService.getDouble("discounted_price");

          // discount per single item
          double discount = service.getDouble("cost") - discountedPrice;
          if (qty > 0) {

            for (int j = 0; j < qty; j ++) {

              // Uses can run out partway through a row. Example: qty 3 with 1 remaining gives a
              // totalDiscount of one unit's discount.
              if (remainingServiceUsage == 0) {
                break;
              }

              totalDiscount = totalDiscount + discount;
              remainingServiceUsage--;
            }
          }
          service.put("discount", discount);
          service.put("totalDiscount", totalDiscount);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Item positions are indices into the activity's serviceJson. The library inserts section
   * headers around them.
   */
  public class ServiceAdapter extends SectionedRecyclerViewAdapter<ServiceAdapter.SubheaderViewHolder, ServiceAdapter.ServiceViewHolder> {
    private JSONArray mDataset;

    public class ServiceViewHolder extends RecyclerView.ViewHolder {
      private SwitchButton switchBtn;
      private TextView serviceNameTxt;
      private TextView costTxt;
      private RelativeLayout familyOption;
      private TextView qtyTxt;
      private TextView totalTxt;
      private AppCompatImageButton minusBtn;
      private AppCompatImageButton plusBtn;

      public ServiceViewHolder(View v) {
        super(v);
        switchBtn = (SwitchButton) v.findViewById(R.id.switchBtn);
        serviceNameTxt = (TextView) v.findViewById(R.id.serviceNameTxt);
        costTxt = (TextView) v.findViewById(R.id.costTxt);
        familyOption = (RelativeLayout) v.findViewById(R.id.familyOption);
        qtyTxt = (TextView) v.findViewById(R.id.qtyTxt);
        totalTxt = (TextView) v.findViewById(R.id.totalTxt);
        minusBtn = (AppCompatImageButton) v.findViewById(R.id.minusBtn);
        plusBtn = (AppCompatImageButton) v.findViewById(R.id.plusBtn);
      }
    }

    @Override
    public boolean onPlaceSubheaderBetweenItems(int position) {
      try {
        JSONObject object1 = mDataset.getJSONObject(position);
        JSONObject object2 = mDataset.getJSONObject(position+1);
        if (object1.getString("service_type").compareTo(object2.getString("service_type")) != 0) {
          return true;
        } else {
          return false;
        }
      } catch (JSONException e) {
        return false;
      }
    }

    @Override
    public void onBindSubheaderViewHolder(SubheaderViewHolder subheaderHolder, final int position) {

      try {
        // The title is read from the row at the given position, so the code treats that position
        // as the first row under this header.
        JSONObject object1 = mDataset.getJSONObject((position));
        String title = object1.getString("service_type");
        subheaderHolder.mSubheaderText.setText(title.toUpperCase());

      } catch (JSONException e) {
        e.printStackTrace();
      }

      // The arrow icon follows the section's current expanded state.
      if (isSectionExpanded(getSectionIndex(subheaderHolder.getAdapterPosition()))) {
        subheaderHolder.mArrow.setImageDrawable(ContextCompat.getDrawable(subheaderHolder.itemView.getContext(),R.drawable.ic_expand));
      } else {
        subheaderHolder.mArrow.setImageDrawable(ContextCompat.getDrawable(subheaderHolder.itemView.getContext(),R.drawable.ic_collapse));
      }
    }

    @Override
    public ServiceAdapter.SubheaderViewHolder onCreateSubheaderViewHolder(ViewGroup viewGroup, int viewType) {
      final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.service_header, viewGroup, false);
      return new SubheaderViewHolder(view);
    }

    public ServiceAdapter(JSONArray myDataset) {
      mDataset = myDataset;
    }

    // Create new views
    @Override
    public ServiceViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
      // create a new view
      View v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.service_card, parent, false);
      ServiceViewHolder vh = new ServiceViewHolder(v);
      return vh;
    }

    // Replace the contents of a view
    @Override
    public void onBindItemViewHolder(final ServiceViewHolder holder, final int position) {
      // - get element from your dataset at this position
      // - replace the contents of the view with that element
      try{
        final JSONObject currentObject = mDataset.getJSONObject(position);
        double discount = 0;
        double totalDiscount = 0;
        if (currentObject.has("discount")) {
          discount = currentObject.getDouble("discount");
          totalDiscount = currentObject.getDouble("totalDiscount");
        }
        double unitPrice = currentObject.getDouble("cost");
        holder.serviceNameTxt.setText(currentObject.getString("name"));

        int qty= 0;
        if (currentObject.has("qty")) {
          qty = currentObject.getInt("qty");
        }

        // Example: symbol "$", cost 20, discount 5 shows the struck "$" plus twoDigitStr(20), then
        // red "$" plus twoDigitStr(15).
        String costStr = currencySymbol + " " + Common.twoDigitStr(unitPrice);
        // A discounted service's price is struck through, with its discounted price below, while
        // discount uses remain or this row already has a discount.
        if (discount > 0 && (remainingServiceUsage > 0 || totalDiscount > 0)) {
          String discountedCostStr = currencySymbol + " " + Common.twoDigitStr(unitPrice - discount);
          costStr = "<strike>" + costStr + "</strike><br><font color='#FF0000'>" + discountedCostStr + "</font>";
        }
        holder.costTxt.setText(Html.fromHtml(costStr));

        // getInt throws when "for_family" is missing, which skips the rest of this bind.
        if (currentObject.getInt("for_family") == 1) {
          // for_family
          holder.switchBtn.setVisibility(View.GONE);
          holder.familyOption.setVisibility(View.VISIBLE);

          holder.qtyTxt.setText(qty + "");
          // Example: qty 3 at cost 20 with totalDiscount 5 gives 55.
          double totalPrice = (qty * currentObject.getDouble("cost")) - totalDiscount;
          holder.totalTxt.setText(currencySymbol + " " + Common.twoDigitStr(totalPrice));

        } else {
          holder.switchBtn.setVisibility(View.VISIBLE);
          // The old listener is removed first so that setting the checked state on a recycled
          // holder cannot write qty into the row it showed before.
          holder.switchBtn.setOnCheckedChangeListener(null);
          holder.familyOption.setVisibility(View.GONE);

          if(qty == 0) {
            holder.switchBtn.setCheckedImmediatelyNoEvent(false);
          } else {
            holder.switchBtn.setCheckedImmediatelyNoEvent(true);
          }

          holder.switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

              try {
                // position is captured at bind time. Every edit ends in notifyDataSetChanged,
                // which rebinds with fresh positions.
                final JSONObject currentObject = mDataset.getJSONObject(position);
                if (isChecked) {
                  // A switch row only ever holds qty 0 or 1.
                  currentObject.put("qty", 1);
                } else {
                  currentObject.put("qty", 0);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }

              updateList ();

            }
          });
        }
        // The plus and minus listeners are set on every row, including rows where the family
        // controls are hidden.
        holder.plusBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              final JSONObject currentObject = mDataset.getJSONObject(position);
              int qty = 0;
              if (currentObject.has("qty")) {
                qty = currentObject.getInt("qty");
              }
              // There is no upper bound here. Only the discounted units are capped, in
              // calculateMaxUsage.
              qty = qty + 1;

              currentObject.put("qty", qty);
            }
            catch (Exception e){

            }
            updateList ();
          }
        });
        holder.minusBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try{
            final JSONObject currentObject = mDataset.getJSONObject(position);
            int qty = 0;
            if (currentObject.has("qty")) {
              qty = currentObject.getInt("qty");
            }
            // qty never goes below zero.
            if (qty > 0) {
              qty = qty - 1;
            }

            currentObject.put("qty", qty);
            } catch (Exception e) {}

            updateList ();

          }
        });

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    public class SubheaderViewHolder extends RecyclerView.ViewHolder {
      TextView mSubheaderText;
      ImageView mArrow;

      public SubheaderViewHolder(View v) {
        super(v);
        mSubheaderText = (TextView) v.findViewById(R.id.title);
        mArrow = (ImageView) v.findViewById(R.id.arrow);
        mArrow.setColorFilter(getResources().getColor(R.color.pelnovex_bronze));
        v.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Tapping a header toggles its section between expanded and collapsed.
            int headerPosition = getAdapterPosition();
            if (isSectionExpanded(getSectionIndex(headerPosition))) {
              collapseSection(getSectionIndex(headerPosition));
            } else {
              expandSection(getSectionIndex(headerPosition));
            }
          }
        });
      }
    }

    // Return the size of your dataset
    @Override
    public int getItemSize() {
      // Only data rows are counted. The library adds the headers itself.
      return mDataset.length();
    }
  }
}
