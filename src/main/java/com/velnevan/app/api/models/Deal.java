/*
 * Holds one shop deal as decoded by Gson, with a plain getter for each field and no logic of its
 * own.
 */
package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * A shop's deal. Every field may be missing from the JSON and is then null.
 */
public class Deal {
    @SerializedName("title")
    private String title;
    @SerializedName("shop_name")
    private String shopName;
    /**
     * Boxed types let an absent key stay null instead of becoming 0 or false, so callers must
     * check for null before unboxing.
     */
    @SerializedName("discount_percent")
    private Integer discountPercent;
    @SerializedName("discount_amount")
    private Double discountAmount;
    @SerializedName("deal_price")
    private Double dealPrice;
    @SerializedName("expires_at")
    private String expiresAt;
    @SerializedName("image_url")
    private String imageUrl;
    /**
     * Null means the JSON gave no value, which differs from an explicit false.
     */
    @SerializedName("claimed")
    private Boolean claimed;

    public String getTitle() { return title; }
    public String getShopName() { return shopName; }
    public Integer getDiscountPercent() { return discountPercent; }
    public Double getDiscountAmount() { return discountAmount; }
    public Double getDealPrice() { return dealPrice; }
    public String getExpiresAt() { return expiresAt; }
    public String getImageUrl() { return imageUrl; }
    public Boolean getClaimed() { return claimed; }
}
