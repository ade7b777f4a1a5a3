/*
 * Models a spending summary for one period as parsed by Gson: an overall total, per-category and
 * per-merchant lists, a trend block and text tips. The nested static classes map nested JSON
 * objects and arrays, and every field is read through a getter with no setters. A list or object
 * missing from the JSON stays null, so code that takes getCategoryBreakdown or getTrends must
 * allow for null, as CategoryBreakdownAdapter does for its list.
 */
package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpendingInsight {
    @SerializedName("period")
    private String period;
    @SerializedName("total_spent")
    private double totalSpent;
    @SerializedName("category_breakdown")
    private List<CategoryBreakdown> categoryBreakdown;
    @SerializedName("top_merchants")
    private List<MerchantSpend> topMerchants;
    @SerializedName("trends")
    private Trends trends;
    @SerializedName("tips")
    private List<String> tips;

    public String getPeriod() { return period; }
    public double getTotalSpent() { return totalSpent; }
    public List<CategoryBreakdown> getCategoryBreakdown() { return categoryBreakdown; }
    public List<MerchantSpend> getTopMerchants() { return topMerchants; }
    public Trends getTrends() { return trends; }
    public List<String> getTips() { return tips; }

    /**
     * One category entry; CategoryBreakdownAdapter renders its name, amount, percentage and
     * transaction count as a row.
     */
    public static class CategoryBreakdown {
        @SerializedName("category")
        private String category;
        @SerializedName("amount")
        private double amount;
        @SerializedName("percentage")
        private double percentage;
        @SerializedName("transaction_count")
        private int transactionCount;

        public String getCategory() { return category; }
        public double getAmount() { return amount; }
        public double getPercentage() { return percentage; }
        public int getTransactionCount() { return transactionCount; }
    }

    /**
     * One merchant's totals for the period; averageSpend is read from the JSON, not derived from
     * totalSpent and visitCount.
     */
    public static class MerchantSpend {
        @SerializedName("merchant")
        private String merchant;
        @SerializedName("total_spent")
        private double totalSpent;
        @SerializedName("visit_count")
        private int visitCount;
        @SerializedName("average_spend")
        private double averageSpend;

        public String getMerchant() { return merchant; }
        public double getTotalSpent() { return totalSpent; }
        public int getVisitCount() { return visitCount; }
        public double getAverageSpend() { return averageSpend; }
    }

    /**
     * Change figures for the period as parsed; trend is a plain string with no check against fixed
     * values here.
     */
    public static class Trends {
        @SerializedName("change_percentage")
        private double changePercentage;
        @SerializedName("change_amount")
        private double changeAmount;
        @SerializedName("trend")
        private String trend;

        public double getChangePercentage() { return changePercentage; }
        public double getChangeAmount() { return changeAmount; }
        public String getTrend() { return trend; }
    }
}
