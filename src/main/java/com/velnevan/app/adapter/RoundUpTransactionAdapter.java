/*
 * Lists round-up savings entries, one row per RoundUpTransaction, using the same flow: inflate a
 * row, cache its views in ViewHolder, then bind by position. Each row shows the source transaction
 * id, the original amount, a plus-signed saved amount and the creation time. A boost label appears
 * only when a multiplier above one was applied.
 */
package com.velnevan.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.api.models.RoundUpTransaction;

import java.util.List;

public class RoundUpTransactionAdapter extends RecyclerView.Adapter<RoundUpTransactionAdapter.ViewHolder> {
    /**
     * Held by reference and must be non-null, because getItemCount calls size on it directly.
     */
    private List<RoundUpTransaction> transactions;

    public RoundUpTransactionAdapter(List<RoundUpTransaction> transactions) {
        this.transactions = transactions;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_roundup_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RoundUpTransaction txn = transactions.get(position);
        
        // RoundUpTransaction has no merchant name, so the original transaction id is shown instead.
        holder.tvMerchant.setText(txn.getOriginalTransactionId());
        holder.tvOriginalAmount.setText(String.format("$%.2f", txn.getOriginalAmount()));
        holder.tvSpareChange.setText(String.format("+$%.2f", txn.getTotalSaved()));
        // createdAt is shown exactly as the string received, with no date formatting.
        holder.tvDate.setText(txn.getCreatedAt());

        // The test is strictly greater than one: 1.0 hides the label, while 1.5 shows "1.5x
        // boost".
        if (txn.getMultiplierApplied() > 1.0) {
            holder.tvMultiplier.setVisibility(View.VISIBLE);
            holder.tvMultiplier.setText(String.format("%.1fx boost", txn.getMultiplierApplied()));
        } else {
            // Holders are reused, so the label must be hidden here explicitly. Without this, a row
            // bound after a boosted one would keep the old visible label.
            holder.tvMultiplier.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMerchant, tvOriginalAmount, tvSpareChange, tvDate, tvMultiplier;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMerchant = itemView.findViewById(R.id.tv_merchant);
            tvOriginalAmount = itemView.findViewById(R.id.tv_original_amount);
            tvSpareChange = itemView.findViewById(R.id.tv_spare_change);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvMultiplier = itemView.findViewById(R.id.tv_multiplier);
        }
    }
}
