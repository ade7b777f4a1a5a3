/*
 * Holds one product price alert decoded by Gson, and lets the active flag be changed locally.
 */
package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * A price alert on one product. The flags are null when the JSON leaves them out.
 */
public class PriceAlert {
    @SerializedName("id")
    private String id;
    @SerializedName("product_name")
    private String productName;
    /**
     * Primitive prices become 0 when absent, unlike the boxed flags below.
     */
    @SerializedName("target_price")
    private double targetPrice;
    @SerializedName("current_price")
    private double currentPrice;
    @SerializedName("active")
    private Boolean active;
    @SerializedName("triggered")
    private Boolean triggered;

    public String getId() { return id; }
    public String getProductName() { return productName; }
    public double getTargetPrice() { return targetPrice; }
    public double getCurrentPrice() { return currentPrice; }
    public Boolean getActive() { return active; }
    public Boolean getTriggered() { return triggered; }

    /**
     * Changes only this object; the server is not told.
     */
    public void setActive(boolean active) { this.active = active; }
}
