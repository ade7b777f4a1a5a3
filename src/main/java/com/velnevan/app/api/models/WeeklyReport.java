/*
 * Models a week's spending report parsed by Gson: totals for the week, a list of per-transaction
 * savings comparisons, and projected savings over longer periods. Each SavingsAnalysis pairs a
 * transaction with the vendor used and the cheapest vendor found, and SavingsAnalysisAdapter shows
 * those entries as rows. Every value, including totals and projections, comes from the JSON;
 * nothing is computed in these classes.
 */
package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WeeklyReport {
    @SerializedName("week_start")
    private String weekStart;
    @SerializedName("week_end")
    private String weekEnd;
    @SerializedName("total_spent")
    private double totalSpent;
    @SerializedName("total_potential_savings")
    private double totalPotentialSavings;
    /**
     * adjustedSpent is parsed as its own value; no relation to totalSpent or totalPotentialSavings
     * is enforced here.
     */
    @SerializedName("adjusted_spent")
    private double adjustedSpent;
    @SerializedName("savings_analysis")
    private List<SavingsAnalysis> savingsAnalysis;
    @SerializedName("projections")
    private Projections projections;
    @SerializedName("generated_at")
    private String generatedAt;

    public String getWeekStart() { return weekStart; }
    public String getWeekEnd() { return weekEnd; }
    public double getTotalSpent() { return totalSpent; }
    public double getTotalPotentialSavings() { return totalPotentialSavings; }
    public double getAdjustedSpent() { return adjustedSpent; }
    public List<SavingsAnalysis> getSavingsAnalysis() { return savingsAnalysis; }
    public Projections getProjections() { return projections; }
    public String getGeneratedAt() { return generatedAt; }

    /**
     * One compared purchase. currentCost, cheapestCost and potentialSavings are separate parsed
     * numbers, and nothing here checks that the saving equals current minus cheapest cost.
     */
    public static class SavingsAnalysis {
        @SerializedName("transaction_id")
        private String transactionId;
        @SerializedName("merchant")
        private String merchant;
        @SerializedName("amount")
        private double amount;
        @SerializedName("date")
        private String date;
        /**
         * Reuses TransactionPrediction.ItemBreakdown for the purchased items; a missing "items"
         * key leaves this null.
         */
        @SerializedName("items")
        private List<TransactionPrediction.ItemBreakdown> items;
        @SerializedName("current_vendor")
        private String currentVendor;
        @SerializedName("current_cost")
        private double currentCost;
        @SerializedName("cheapest_vendor")
        private String cheapestVendor;
        @SerializedName("cheapest_cost")
        private double cheapestCost;
        @SerializedName("potential_savings")
        private double potentialSavings;

        public String getTransactionId() { return transactionId; }
        public String getMerchant() { return merchant; }
        public double getAmount() { return amount; }
        public String getDate() { return date; }
        public List<TransactionPrediction.ItemBreakdown> getItems() { return items; }
        public String getCurrentVendor() { return currentVendor; }
        public double getCurrentCost() { return currentCost; }
        public String getCheapestVendor() { return cheapestVendor; }
        public double getCheapestCost() { return cheapestCost; }
        public double getPotentialSavings() { return potentialSavings; }
    }

    /**
     * Projected figures keyed weekly, monthly and yearly, with assumption carried alongside them
     * as a free-text string; all four are taken as parsed.
     */
    public static class Projections {
        @SerializedName("weekly")
        private double weekly;
        @SerializedName("monthly")
        private double monthly;
        @SerializedName("yearly")
        private double yearly;
        @SerializedName("assumption")
        private String assumption;

        public double getWeekly() { return weekly; }
        public double getMonthly() { return monthly; }
        public double getYearly() { return yearly; }
        public String getAssumption() { return assumption; }
    }
}
