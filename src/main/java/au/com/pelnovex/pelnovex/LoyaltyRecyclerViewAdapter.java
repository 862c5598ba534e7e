package au.com.pelnovex.pelnovex;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the user's loyalty_progresses: program name and description and the reward state. A
 * ready reward of a shop's program has a claim button that opens that shop's queue with the whole
 * entry as awardEntity; an organisation-wide one is offered by any shop's queue screen instead.
 */
public class LoyaltyRecyclerViewAdapter extends RecyclerView.Adapter<LoyaltyRecyclerViewAdapter.ViewHolder> {
    private Context mContext;
    private JSONArray mDataset;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView programNameTxt, descriptionTxt, statusTxt, discountCodeTxt;
        private AppCompatButton claimBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            programNameTxt = itemView.findViewById(R.id.programNameTxt);
            descriptionTxt = itemView.findViewById(R.id.descriptionTxt);
            statusTxt = itemView.findViewById(R.id.statusTxt);
            discountCodeTxt = itemView.findViewById(R.id.discountCodeTxt);
            claimBtn = itemView.findViewById(R.id.claimBtn);
            claimBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // QueueActivity's award route reads program.shop (the shop to queue at),
                    // is_award_eligible, is_award_taken and discount_code from this entry.
                    JSONObject obj = mDataset.optJSONObject(getAdapterPosition());
                    if (obj != null) {
                        Intent intent = new Intent(mContext, QueueActivity.class);
                        intent.putExtra("awardEntity", obj.toString());
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }

    public LoyaltyRecyclerViewAdapter(Context context, JSONArray myDataset) {
        mContext = context;
        mDataset = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loyalty_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject obj = mDataset.optJSONObject(position);
        JSONObject program = obj.optJSONObject("program");
        holder.programNameTxt.setText(program == null ? "" : program.optString("name"));
        holder.descriptionTxt.setText(program == null ? "" : program.optString("description"));

        // Same test as QueueActivity: ready while eligible and not yet taken. Holders are
        // recycled, so the code and the button are set on every bind.
        int isAwardEligible = obj.optInt("is_award_eligible");
        int isAwardTaken = obj.optInt("is_award_taken");
        if (isAwardEligible == 1 && isAwardTaken != 1) {
            holder.statusTxt.setText("Reward ready");
            holder.discountCodeTxt.setText("Code: " + obj.optString("discount_code"));
            holder.discountCodeTxt.setVisibility(View.VISIBLE);
            holder.claimBtn.setVisibility(program != null && program.has("shop") ? View.VISIBLE : View.GONE);
        } else {
            holder.statusTxt.setText(isAwardTaken == 1 ? "Reward claimed" : "In progress");
            holder.discountCodeTxt.setVisibility(View.GONE);
            holder.claimBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.length();
    }
}
