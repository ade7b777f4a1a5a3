/*
 * Models a transaction with prediction data, mapped by Gson from snake_case JSON keys. Each
 * TransactionPrediction holds a list of Prediction entries. Each Prediction has a probability and
 * an item-level breakdown built from ItemBreakdown.
 */
package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransactionPrediction {
    @SerializedName("transaction_id")
    private String transactionId;
    @SerializedName("merchant")
    private String merchant;
    @SerializedName("amount")
    private double amount;
    @SerializedName("category")
    private String category;
    @SerializedName("confidence")
    private double confidence;
    @SerializedName("predictions")
    private List<Prediction> predictions;
    @SerializedName("created_at")
    private String createdAt;

    public String getTransactionId() { return transactionId; }
    public String getMerchant() { return merchant; }
    public double getAmount() { return amount; }
    public String getCategory() { return category; }
    public double getConfidence() { return confidence; }
    public List<Prediction> getPredictions() { return predictions; }
    public String getCreatedAt() { return createdAt; }

    /**
     * One candidate outcome; probability and breakdown are plain parsed values with no range or
     * sum checks here.
     */
    public static class Prediction {
        @SerializedName("probability")
        private double probability;
        @SerializedName("breakdown")
        private List<ItemBreakdown> breakdown;

        public double getProbability() { return probability; }
        public List<ItemBreakdown> getBreakdown() { return breakdown; }
    }

    /**
     * Also used by WeeklyReport.SavingsAnalysis for its items list, so changing these fields or
     * their JSON names affects both payloads.
     */
    public static class ItemBreakdown {
        @SerializedName("item")
        private String item;
        @SerializedName("price")
        private double price;
        @SerializedName("category")
        private String category;
        /**
         * An int field, so Gson rejects a non-whole JSON number here instead of rounding it.
         */
        @SerializedName("quantity")
        private int quantity;

        public String getItem() { return item; }
        public double getPrice() { return price; }
        public String getCategory() { return category; }
        public int getQuantity() { return quantity; }
    }
}
