/*
 * Shows one RecyclerView row per WeeklyReport.SavingsAnalysis, setting the amount paid beside the
 * cheapest known cost and the possible saving. Rows are inflated in onCreateViewHolder, their four
 * TextViews are cached by ViewHolder, and they are filled in onBindViewHolder. getItemCount
 * reports zero for a null list, so nothing is bound.
 */
package com.velnevan.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.api.models.WeeklyReport;

import java.util.List;

public class SavingsAnalysisAdapter extends RecyclerView.Adapter<SavingsAnalysisAdapter.ViewHolder> {
    private final List<WeeklyReport.SavingsAnalysis> items;

    public SavingsAnalysisAdapter(List<WeeklyReport.SavingsAnalysis> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_savings_analysis, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WeeklyReport.SavingsAnalysis item = items.get(position);
        holder.tvMerchant.setText(item.getMerchant());
        // All three costs use "$%.2f" with the device's default locale, so 7.1 shows as "$7.10"
        // and the decimal mark follows the locale.
        holder.tvCurrentCost.setText(String.format("$%.2f", item.getCurrentCost()));
        holder.tvCheapestCost.setText(String.format("$%.2f", item.getCheapestCost()));
        // Potential savings is displayed as received; it is not worked out here from current minus
        // cheapest cost.
        holder.tvSavings.setText(String.format("$%.2f", item.getPotentialSavings()));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMerchant, tvCurrentCost, tvCheapestCost, tvSavings;
        ViewHolder(View v) {
            super(v);
            tvMerchant = v.findViewById(R.id.tv_item_merchant);
            tvCurrentCost = v.findViewById(R.id.tv_item_current_cost);
            tvCheapestCost = v.findViewById(R.id.tv_item_cheapest_cost);
            tvSavings = v.findViewById(R.id.tv_item_savings);
        }
    }
}
