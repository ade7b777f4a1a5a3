/*
 * Renders Deal items as cards in a RecyclerView, each inflated from item_deal. A card shows the
 * title, shop, a discount badge, the price, the expiry, an image loaded by Coil, and a claim
 * button whose look follows the deal's claimed flag. The list is held by reference, so the owning
 * fragment can change its contents and then call notifyDataSetChanged. Taps on a whole card go to
 * the OnDealClickListener given at construction.
 */
package com.velnevan.app.ui.deals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import coil.Coil;
import coil.ImageLoader;
import coil.request.ImageRequest;

import com.velnevan.app.R;
import com.velnevan.app.api.models.Deal;

import java.util.List;
import java.util.Locale;

public class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.ViewHolder> {

    /**
     * Shared with the caller, not copied; getItemCount reads its size directly, so it must not be
     * null.
     */
    private final List<Deal> deals;
    private final OnDealClickListener listener;

    /**
     * Called with the deal behind a tapped card; a null listener makes taps do nothing.
     */
    public interface OnDealClickListener {
        void onDealClick(Deal deal);
    }

    public DealsAdapter(List<Deal> deals, OnDealClickListener listener) {
        this.deals = deals;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_deal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Deal deal = deals.get(position);
        holder.bind(deal);
    }

    @Override
    public int getItemCount() {
        return deals.size();
    }

    /**
     * An inner, non-static class so that bind can reach the adapter's listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView shop;
        private final TextView discount;
        private final TextView price;
        private final TextView expiry;
        private final ImageView image;
        private final Button claimBtn;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.deal_title);
            shop = itemView.findViewById(R.id.deal_shop);
            discount = itemView.findViewById(R.id.deal_discount);
            price = itemView.findViewById(R.id.deal_price);
            expiry = itemView.findViewById(R.id.deal_expiry);
            image = itemView.findViewById(R.id.deal_image);
            claimBtn = itemView.findViewById(R.id.btn_claim);
        }

        void bind(Deal deal) {
            // A missing title or shop name falls back to a fixed label.
            title.setText(deal.getTitle() != null ? deal.getTitle() : "Deal");
            shop.setText(deal.getShopName() != null ? deal.getShopName() : "VelneVan");

            // Discount badge
            if (deal.getDiscountPercent() != null) {
                // A percentage wins over a fixed amount: a percent of 20 shows "-20%", and
                // otherwise an amount of 5.5 shows "-$5.50". With neither, the badge reads SALE.
                // Locale.US keeps the dot as the decimal separator.
                discount.setText(String.format(Locale.US, "-%d%%", deal.getDiscountPercent()));
            } else if (deal.getDiscountAmount() != null) {
                discount.setText(String.format(Locale.US, "-$%.2f", deal.getDiscountAmount()));
            } else {
                discount.setText("SALE");
            }

            // Price display
            if (deal.getDealPrice() != null) {
                // Holders are reused, so a view hidden for one deal has to be made visible again
                // for the next; expiry and image follow the same rule.
                price.setText(String.format(Locale.US, "$%.2f", deal.getDealPrice()));
                price.setVisibility(View.VISIBLE);
            } else {
                price.setVisibility(View.GONE);
            }

            // Expiry display
            if (deal.getExpiresAt() != null) {
                // expiresAt is shown exactly as received, with no date formatting.
                expiry.setText("Expires: " + deal.getExpiresAt());
                expiry.setVisibility(View.VISIBLE);
            } else {
                expiry.setVisibility(View.GONE);
            }

            // Load image
            if (deal.getImageUrl() != null && !deal.getImageUrl().isEmpty()) {
                // Each bind queues a new Coil request that targets this ImageView, with a
                // crossfade; a null or empty URL hides the image instead.
                image.setVisibility(View.VISIBLE);
                ImageLoader imageLoader = Coil.imageLoader(itemView.getContext());
                ImageRequest request = new ImageRequest.Builder(itemView.getContext())
                        .data(deal.getImageUrl())
                        .target(image)
                        .crossfade(true)
                        .build();
                imageLoader.enqueue(request);
            } else {
                image.setVisibility(View.GONE);
            }

            // Claim button state
            boolean claimed = deal.getClaimed() != null && deal.getClaimed();
            // A null claimed flag counts as not claimed. A claimed deal gets a disabled,
            // half-transparent button labelled Claimed.
            claimBtn.setEnabled(!claimed);
            claimBtn.setText(claimed ? "Claimed" : "Claim Deal");
            claimBtn.setAlpha(claimed ? 0.5f : 1.0f);

            // Item click
            itemView.setOnClickListener(v -> {
                // The listener is set again on every bind so that a recycled card reports the deal
                // it now shows, not an earlier one.
                if (listener != null) listener.onDealClick(deal);
            });
        }
    }
}
