package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

/**
 * The user's crypto wallet: its address on one network and the balance of each asset.
 */
public class CryptoWallet {
    @SerializedName("address")
    private String address;
    @SerializedName("network")
    private String network;
    @SerializedName("total_value_usd")
    private double totalValueUsd;
    @SerializedName("balances")
    private List<CryptoBalance> balances;

    public String getAddress() { return address; }
    public String getNetwork() { return network; }
    public List<CryptoBalance> getBalances() { return balances; }
    public String getTotalValueFormatted() { return String.format(Locale.US, "$%,.2f", totalValueUsd); }
}
