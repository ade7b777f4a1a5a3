/*
 * Shows a list of SudoCard objects as item_card rows in a RecyclerView and passes taps on a row,
 * its freeze button or its delete button to one OnCardActionListener. onCreateViewHolder inflates
 * a row and CardViewHolder looks up its views once. onBindViewHolder then calls bind, which fills
 * in the text and icon with fallbacks for missing values and attaches click handlers that report
 * the bound card.
 */
package com.velnevan.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.sudo.SudoCard;

import java.util.List;

/**
 * Card List Adapter
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    /**
     * This is the caller's own list, not a copy, so a change the caller makes shows only after the
     * caller calls a notify method on this adapter.
     */
    private final List<SudoCard> cards;
    /**
     * May be null; each click handler checks it before calling, so a null listener makes taps do
     * nothing.
     */
    private final OnCardActionListener listener;

    /**
     * Each callback receives the card bound to the tapped row; the adapter itself never changes
     * the list or the card.
     */
    public interface OnCardActionListener {
        void onCardClick(SudoCard card);

        void onDeleteCard(SudoCard card);

        void onFreezeCard(SudoCard card);
    }

    public CardAdapter(List<SudoCard> cards, OnCardActionListener listener) {
        this.cards = cards;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false keeps the layout params of item_card while
        // RecyclerView does the attaching.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        SudoCard card = cards.get(position);
        holder.bind(card, listener);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Looks up its views once; bind may then run many times on the same holder as rows are
     * recycled.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        private final TextView cardNumber;
        private final TextView cardholder;
        private final TextView expiry;
        private final TextView status;
        private final TextView network;
        private final ImageView cardIcon;
        private final View freezeButton;
        private final View deleteButton;

        CardViewHolder(@NonNull View itemView) {
            super(itemView);
            cardNumber = itemView.findViewById(R.id.card_number);
            cardholder = itemView.findViewById(R.id.cardholder_name);
            expiry = itemView.findViewById(R.id.card_expiry);
            status = itemView.findViewById(R.id.card_status);
            network = itemView.findViewById(R.id.card_network);
            // cardIcon, freezeButton and deleteButton are null-checked in bind, so the layout may
            // leave them out.
            cardIcon = itemView.findViewById(R.id.card_icon);
            freezeButton = itemView.findViewById(R.id.btn_freeze);
            deleteButton = itemView.findViewById(R.id.btn_delete);
        }

        void bind(SudoCard card, OnCardActionListener listener) {
            // Set card details
            cardNumber.setText(card.getMaskedNumber());
            cardholder.setText(card.getCardholderName() != null ? card.getCardholderName() : "Cardholder");
            expiry.setText(card.getExpiryDisplay());
            
            // Status - handle frozen state and null status
            String statusText = card.getStatus() != null ? card.getStatus().toUpperCase() : "UNKNOWN";
            // Frozen overrides any status. For example, status "active" with isFrozen true shows
            // FROZEN, and a null status on an unfrozen card shows UNKNOWN.
            if (card.isFrozen()) {
                statusText = "FROZEN";
            }
            status.setText(statusText);
            
            // Network - handle null
            String networkText = card.getNetwork() != null ? card.getNetwork().toUpperCase() : "VISA";
            network.setText(networkText);

            // Card icon based on network
            if (cardIcon != null) {
                // equalsIgnoreCase returns false for null, so a null network gets the Visa icon,
                // "MasterCard" gets the Mastercard icon and any other value such as "amex" gets
                // the Visa icon.
                if ("mastercard".equalsIgnoreCase(card.getNetwork())) {
                    cardIcon.setImageResource(R.drawable.ic_mastercard);
                } else {
                    cardIcon.setImageResource(R.drawable.ic_visa);
                }
            }

            // Freeze button state
            if (freezeButton instanceof TextView) {
                ((TextView) freezeButton).setText(card.isFrozen() ? "Unfreeze" : "Freeze");
            }

            // Click listeners
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onCardClick(card);
            });

            // Listeners are set again on every bind, so a recycled holder reports the card bound
            // last and not the one it showed before.
            if (freezeButton != null) {
                freezeButton.setOnClickListener(v -> {
                    if (listener != null) listener.onFreezeCard(card);
                });
            }

            if (deleteButton != null) {
                deleteButton.setOnClickListener(v -> {
                    if (listener != null) listener.onDeleteCard(card);
                });
            }
        }
    }
}
