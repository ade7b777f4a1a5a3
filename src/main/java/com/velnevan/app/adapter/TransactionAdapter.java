/*
 * Shows transaction history rows. The adapter keeps its own list, which setTransactions replaces
 * wholesale. Each row shows a description, a date and a signed amount, with a green plus or a red
 * minus marker based on isCredit.
 */
package com.velnevan.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.api.models.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction History Adapter
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TxnHolder> {

    /**
     * Owned by the adapter, so later changes to the list passed to setTransactions do not reach
     * it.
     */
    private final List<Transaction> txns = new ArrayList<>();

    /**
     * Copies the entries and then redraws every row, with no diffing. A null argument makes addAll
     * throw NullPointerException after the old entries are already cleared.
     */
    public void setTransactions(List<Transaction> newTxns) {
        txns.clear();
        txns.addAll(newTxns);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TxnHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false);
        return new TxnHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull TxnHolder h, int i) {
        Transaction t = txns.get(i);
        h.description.setText(t.getDescription() != null ? t.getDescription() : "Transaction");
        // A null creation date shows as empty text, and the string is shown as received, with no
        // date formatting.
        h.date.setText(t.getCreatedAt() != null ? t.getCreatedAt() : "");
        h.amount.setText(t.getAmountSigned());

        int color;
        // A credit gets the success colour and "+", and anything else gets the error colour and a
        // true minus sign rather than a hyphen. The same colour then tints both the marker
        // background and the amount.
        if (t.isCredit()) {
            color = ContextCompat.getColor(h.itemView.getContext(), R.color.success);
            h.indicator.setText("+");
        } else {
            color = ContextCompat.getColor(h.itemView.getContext(), R.color.error);
            h.indicator.setText("\u2212");
        }
        h.indicator.setBackgroundColor(color);
        h.amount.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return txns.size();
    }

    static class TxnHolder extends RecyclerView.ViewHolder {
        /**
         * Package-visible so onBindViewHolder can set the views directly.
         */
        TextView indicator, description, date, amount;

        TxnHolder(View v) {
            super(v);
            indicator = v.findViewById(R.id.txn_indicator);
            description = v.findViewById(R.id.txn_description);
            date = v.findViewById(R.id.txn_date);
            amount = v.findViewById(R.id.txn_amount);
        }
    }
}
