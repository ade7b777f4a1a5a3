/*
 * Read-only record of one round-up event, filled by Gson from the JSON keys named in each
 * SerializedName and exposed through getters only. It links back to the spending transaction
 * through originalTransactionId. It carries the amounts before and after rounding, the spare
 * change, the multiplier used and the total saved. RoundUpTransactionAdapter reads several of
 * these fields to build its rows.
 */
package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

public class RoundUpTransaction {
    @SerializedName("id")
    private String id;
    @SerializedName("original_transaction_id")
    private String originalTransactionId;
    @SerializedName("original_amount")
    private double originalAmount;
    @SerializedName("rounded_up_amount")
    private double roundedUpAmount;
    @SerializedName("spare_change")
    private double spareChange;
    @SerializedName("multiplier_applied")
    private double multiplierApplied;
    @SerializedName("total_saved")
    private double totalSaved;
    @SerializedName("created_at")
    private String createdAt;

    public String getId() { return id; }
    public String getOriginalTransactionId() { return originalTransactionId; }
    public double getOriginalAmount() { return originalAmount; }
    public double getRoundedUpAmount() { return roundedUpAmount; }
    public double getSpareChange() { return spareChange; }
    public double getMultiplierApplied() { return multiplierApplied; }
    public double getTotalSaved() { return totalSaved; }
    public String getCreatedAt() { return createdAt; }
}
