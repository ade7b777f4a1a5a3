package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * One asset of the crypto wallet, with its USD value, price and 24-hour change in percent.
 */
public class CryptoBalance {
    @SerializedName("asset")
    private String asset;
    @SerializedName("symbol")
    private String symbol;
    @SerializedName("balance")
    private double balance;
    @SerializedName("value_usd")
    private double valueUsd;
    @SerializedName("price_usd")
    private double priceUsd;
    @SerializedName("change_24h")
    private double change24h;

    public String getAsset() { return asset; }
    public String getSymbol() { return symbol; }

    /** Two decimals from 1 up, six below, so small holdings do not show as zero. */
    public String getBalanceFormatted() {
        return String.format(Locale.US, balance >= 1 ? "%.2f" : "%.6f", balance);
    }

    public String getValueFormatted() { return String.format(Locale.US, "$%,.2f", valueUsd); }
    public String getPriceFormatted() { return String.format(Locale.US, "$%,.2f", priceUsd); }
    public String getChangeFormatted() { return String.format(Locale.US, "%+.2f%%", change24h); }

    /** No change counts as positive, matching the "+" that getChangeFormatted prints. */
    public boolean isPositive() { return change24h >= 0; }
}
