/*
 * Binds a list of price alerts to recycled rows showing the name, target and current price, an
 * active switch, a triggered badge and a delete button. The adapter keeps the caller's list by
 * reference, so the owner mutates it and calls a notify method to redraw. Switch changes and
 * delete taps are forwarded, with the bound alert, to an optional listener; the adapter itself
 * changes no data.
 */
package com.velnevan.app.ui.alerts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.api.models.PriceAlert;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;
import java.util.Locale;

public class PriceAlertsAdapter extends RecyclerView.Adapter<PriceAlertsAdapter.ViewHolder> {

    /**
     * Callbacks receive the alert object rather than a position, so they still point at the right
     * item after other rows are removed.
     */
    public interface OnAlertActionListener {
        void onToggleAlert(PriceAlert alert);
        void onDeleteAlert(PriceAlert alert);
    }

    private final List<PriceAlert> alerts;
    private final OnAlertActionListener listener;

    public PriceAlertsAdapter(List<PriceAlert> alerts, OnAlertActionListener listener) {
        // Not copied: later changes the owner makes to this list are what getItemCount and
        // onBindViewHolder see.
        this.alerts = alerts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_price_alert, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PriceAlert alert = alerts.get(position);
        holder.bind(alert);
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView productName;
        private final TextView targetPrice;
        private final TextView currentPrice;
        private final TextView status;
        private final SwitchMaterial activeSwitch;
        private final ImageButton deleteBtn;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.alert_product_name);
            targetPrice = itemView.findViewById(R.id.alert_target_price);
            currentPrice = itemView.findViewById(R.id.alert_current_price);
            status = itemView.findViewById(R.id.alert_status);
            activeSwitch = itemView.findViewById(R.id.alert_active_switch);
            deleteBtn = itemView.findViewById(R.id.btn_delete_alert);
        }

        void bind(PriceAlert alert) {
            productName.setText(alert.getProductName() != null ? alert.getProductName() : "Product");
            // Locale.US fixes the decimal point and two places, so 12.5 shows as "Target: $12.50";
            // the dollar sign is literal text.
            targetPrice.setText(String.format(Locale.US, "Target: $%.2f", alert.getTargetPrice()));
            currentPrice.setText(String.format(Locale.US, "Current: $%.2f", alert.getCurrentPrice()));
            // A null active flag shows as off. The recycled holder's listener is dropped first, so
            // binding another alert does not toggle the previous one.
            activeSwitch.setOnCheckedChangeListener(null);
            activeSwitch.setChecked(alert.getActive() != null && alert.getActive());
            // The callback passes the alert, not isChecked, so the receiver must work out the new
            // state from the alert's own flag.
            activeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (listener != null) {
                    listener.onToggleAlert(alert);
                }
            });

            // A null triggered flag counts as not triggered; GONE is set explicitly because a
            // recycled row may still show the badge from its last alert.
            if (alert.getTriggered() != null && alert.getTriggered()) {
                status.setText("⚡ Price hit!");
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }

            // Replaced on every bind so a recycled row deletes the alert it now shows, not the one
            // it showed before.
            deleteBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDeleteAlert(alert);
                }
            });
        }
    }
}
