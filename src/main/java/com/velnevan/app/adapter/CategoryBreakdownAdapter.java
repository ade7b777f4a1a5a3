/*
 * Shows spending categories in a RecyclerView, one row per SpendingInsight.CategoryBreakdown.
 * RecyclerView asks getItemCount for the size and inflates rows through onCreateViewHolder, where
 * ViewHolder looks up the four TextViews once. It then calls onBindViewHolder to write each item's
 * formatted values into a possibly recycled holder.
 */
package com.velnevan.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.api.models.SpendingInsight;

import java.util.List;

public class CategoryBreakdownAdapter extends RecyclerView.Adapter<CategoryBreakdownAdapter.ViewHolder> {
    /**
     * The caller's own list is kept, not a copy, and a null list is allowed: getItemCount turns it
     * into zero rows, so bind is never reached.
     */
    private final List<SpendingInsight.CategoryBreakdown> items;

    public CategoryBreakdownAdapter(List<SpendingInsight.CategoryBreakdown> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_breakdown, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SpendingInsight.CategoryBreakdown item = items.get(position);
        holder.tvCategory.setText(item.getCategory());
        // Amounts print with two decimals after a dollar sign, so 4.5 becomes "$4.50". The
        // percentage uses one decimal, with %% giving a literal sign, so 33.333 becomes "33.3%".
        holder.tvAmount.setText(String.format("$%.2f", item.getAmount()));
        holder.tvPercentage.setText(String.format("%.1f%%", item.getPercentage()));
        holder.tvCount.setText(String.valueOf(item.getTransactionCount()));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCategory, tvAmount, tvPercentage, tvCount;
        ViewHolder(View v) {
            super(v);
            tvCategory = v.findViewById(R.id.tv_item_category);
            tvAmount = v.findViewById(R.id.tv_item_amount);
            tvPercentage = v.findViewById(R.id.tv_item_percentage);
            tvCount = v.findViewById(R.id.tv_item_count);
        }
    }
}
