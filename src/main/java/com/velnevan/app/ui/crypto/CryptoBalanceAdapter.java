/*
 * Shows a list of crypto holdings in a RecyclerView, one row per CryptoBalance, each row inflated
 * from item_crypto_balance. The owner swaps in a whole new list through updateData, which redraws
 * every row. Each view holder copies the preformatted strings from a balance into six text views
 * and colors the change text green or red by the balance's positive flag.
 */
package com.velnevan.app.ui.crypto;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.api.models.CryptoBalance;

import java.util.List;

public class CryptoBalanceAdapter extends RecyclerView.Adapter<CryptoBalanceAdapter.ViewHolder> {

    /**
     * Not final so updateData can replace it; it may be null, which getItemCount reports as zero
     * rows.
     */
    private List<CryptoBalance> data;

    public CryptoBalanceAdapter(List<CryptoBalance> data) {
        this.data = data;
    }

    /**
     * Keeps the given list by reference rather than copying it, then redraws every row because no
     * per-item diff is worked out.
     */
    public void updateData(List<CryptoBalance> newData) {
        this.data = newData;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_crypto_balance, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CryptoBalance item = data.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvAsset;
        private final TextView tvSymbol;
        private final TextView tvBalance;
        private final TextView tvValue;
        private final TextView tvPrice;
        private final TextView tvChange;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAsset = itemView.findViewById(R.id.tv_asset_name);
            tvSymbol = itemView.findViewById(R.id.tv_asset_symbol);
            tvBalance = itemView.findViewById(R.id.tv_balance);
            tvValue = itemView.findViewById(R.id.tv_value);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvChange = itemView.findViewById(R.id.tv_change);
        }

        void bind(CryptoBalance item) {
            tvAsset.setText(item.getAsset());
            tvSymbol.setText(item.getSymbol());
            // The amount is followed by the symbol, so a formatted balance of "1.25" with symbol
            // "ETH" reads "1.25 ETH".
            tvBalance.setText(item.getBalanceFormatted() + " " + item.getSymbol());
            tvValue.setText(item.getValueFormatted());
            tvPrice.setText(item.getPriceFormatted());

            String change = item.getChangeFormatted();
            tvChange.setText(change);

            // Both branches set a color because a recycled holder would otherwise keep the color
            // of the row it showed before.
            int color;
            if (item.isPositive()) {
                color = itemView.getContext().getColor(android.R.color.holo_green_dark);
            } else {
                color = itemView.getContext().getColor(android.R.color.holo_red_dark);
            }
            tvChange.setTextColor(color);
        }
    }
}
