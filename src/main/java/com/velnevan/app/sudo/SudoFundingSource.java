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
        // The match ignores case. A null status counts as inactive.
        return "active".equalsIgnoreCase(status);
    }

    // Static factory from JSON
    public static SudoFundingSource fromJson(JsonObject json) {
        // Missing keys leave fields null. A numeric JSON value read with getAsString comes back as
        // its text, so 12345 becomes "12345".
        SudoFundingSource source = new SudoFundingSource();

        if (json.has("id")) {
            source.id = json.get("id").getAsString();
        }
        if (json.has("type")) {
            source.type = json.get("type").getAsString();
        }
        if (json.has("currency")) {
            source.currency = json.get("currency").getAsString();
        }
        if (json.has("status")) {
            source.status = json.get("status").getAsString();
        }
        if (json.has("accountNumber")) {
            source.accountNumber = json.get("accountNumber").getAsString();
        }
        if (json.has("routingNumber")) {
            source.routingNumber = json.get("routingNumber").getAsString();
        }
        if (json.has("bankName")) {
            source.bankName = json.get("bankName").getAsString();
        }
        if (json.has("createdAt")) {
            source.createdAt = json.get("createdAt").getAsString();
        }

        return source;
    }
}
