/*
 * Holds one in-app notification decoded by Gson, and lets the read flag be changed locally.
 */
package com.velnevan.app.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * An in-app notification. A null read flag counts as unread.
 */
public class Notification {
    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("message")
    private String message;
    @SerializedName("read")
    private Boolean read;
    @SerializedName("created_at")
    private String createdAt;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public Boolean getRead() { return read; }
    public String getCreatedAt() { return createdAt; }

    /**
     * Changes only this object; once it is set the flag is never null again.
     */
    public void setRead(boolean read) { this.read = read; }
}
