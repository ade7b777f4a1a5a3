/*
 * Holds the user's round-up settings and running total, mapped by Gson from the snake_case JSON
 * keys in each SerializedName. Keys absent from the JSON leave Java defaults, so a missing
 * "enabled" reads as false and missing numbers read as 0.
 */
package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

public class RoundUpConfig {
    @SerializedName("enabled")
    private boolean enabled;
    @SerializedName("round_up_to_nearest")
    private double roundUpToNearest;
    @SerializedName("multiplier")
    private double multiplier;
    @SerializedName("daily_cap")
    private double dailyCap;
    @SerializedName("total_saved")
    private double totalSaved;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;

    public boolean isEnabled() { return enabled; }
    public double getRoundUpToNearest() { return roundUpToNearest; }
    public double getMultiplier() { return multiplier; }
    public double getDailyCap() { return dailyCap; }
    public double getTotalSaved() { return totalSaved; }
    public String getCreatedAt() { return createdAt; }
    public String getUpdatedAt() { return updatedAt; }

    /**
     * Only the four settings have setters; totalSaved and both timestamps have none here and keep
     * the parsed values.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setRoundUpToNearest(double roundUpToNearest) { this.roundUpToNearest = roundUpToNearest; }
    public void setMultiplier(double multiplier) { this.multiplier = multiplier; }
    public void setDailyCap(double dailyCap) { this.dailyCap = dailyCap; }
}
