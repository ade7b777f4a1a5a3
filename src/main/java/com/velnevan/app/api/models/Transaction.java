package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * One wallet transaction. The amount is always positive; the type says which way it went.
 */
public class Transaction {
    @SerializedName("amount")
    private double amount;
    @SerializedName("type")
    private String type;
    @SerializedName("description")
    private String description;
    @SerializedName("created_at")
    private String createdAt;

    public String getDescription() { return description; }
    public String getCreatedAt() { return createdAt; }

    /** Only "credit", in any case, counts as money in. */
    public boolean isCredit() { return "credit".equalsIgnoreCase(type); }

    /** The amount with the sign of its direction, e.g. "+$20.00" or "-$4.50". */
    public String getAmountSigned() {
        return String.format(Locale.US, "%s$%.2f", isCredit() ? "+" : "-", Math.abs(amount));
    }
}
