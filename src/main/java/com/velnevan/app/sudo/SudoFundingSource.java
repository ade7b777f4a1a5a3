/*
 * Holds one funding source as read from a Gson JsonObject by fromJson, the only code in this class
 * that assigns its fields, and offers read-only getters plus an isActive check on status.
 */
package com.velnevan.app.sudo;

import com.google.gson.JsonObject;

/**
 * Represents a funding source from the Sudo Platform API
 */
public class SudoFundingSource {

    private String id;
    private String type;
    private String currency;
    private String status;
    private String accountNumber;
    private String routingNumber;
    private String bankName;
    private String createdAt;

    /**
     * Leaves all fields null; with no setters, such an instance stays empty.
     */
    public SudoFundingSource() {
    }

    // Getters
    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getCurrency() {
        return currency;
    }

    public String getStatus() {
        return status;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getRoutingNumber() {
        return routingNumber;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Check if funding source is active
     */
    public boolean isActive() {
        // Compared case-insensitively, so "Active" counts; a null status returns false rather than
        // throwing.
        return "active".equalsIgnoreCase(status);
    }

    // Static factory from JSON
    public static SudoFundingSource fromJson(JsonObject json) {
        // Missing keys and JSON nulls leave fields null. A numeric JSON value read with getAsString
        // comes back as its text, so 12345 becomes "12345".
        SudoFundingSource source = new SudoFundingSource();

        // Each key is checked for both presence and JSON null before reading. A key holding a
        // nested object still makes getAsString throw, failing the whole parse.
        if (json.has("id") && !json.get("id").isJsonNull()) {
            source.id = json.get("id").getAsString();
        }
        if (json.has("type") && !json.get("type").isJsonNull()) {
            source.type = json.get("type").getAsString();
        }
        if (json.has("currency") && !json.get("currency").isJsonNull()) {
            source.currency = json.get("currency").getAsString();
        }
        if (json.has("status") && !json.get("status").isJsonNull()) {
            source.status = json.get("status").getAsString();
        }
        if (json.has("accountNumber") && !json.get("accountNumber").isJsonNull()) {
            source.accountNumber = json.get("accountNumber").getAsString();
        }
        if (json.has("routingNumber") && !json.get("routingNumber").isJsonNull()) {
            source.routingNumber = json.get("routingNumber").getAsString();
        }
        if (json.has("bankName") && !json.get("bankName").isJsonNull()) {
            source.bankName = json.get("bankName").getAsString();
        }
        if (json.has("createdAt") && !json.get("createdAt").isJsonNull()) {
            source.createdAt = json.get("createdAt").getAsString();
        }

        // Unknown keys in the input are ignored; only the eight names checked above are read.
        return source;
    }
}
