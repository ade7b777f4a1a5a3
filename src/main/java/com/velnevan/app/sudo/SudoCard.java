/*
 * Holds one virtual card's details as plain fields, filled either through setters or by fromJson
 * from a Gson JsonObject, and derives display values from them. The masking, last-four and expiry
 * helpers read the current fields on each call, so they reflect whatever was last set, and
 * isActive combines status with the frozen flag.
 */
package com.velnevan.app.sudo;

import com.google.gson.JsonObject;

/**
 * Represents a virtual card from the Sudo Platform API
 */
public class SudoCard {

    private String id;
    private String cardNumber;        // Full PAN
    private String cardholderName;
    /**
     * Not range-checked here; getExpiryDisplay pads it to two digits, so 3 shows as "03".
     */
    private int expiryMonth;
    /**
     * May be stored as four digits or two; the display keeps only the last two, so 2028 and 28
     * both show as "28".
     */
    private int expiryYear;
    private String cvv;
    private String status;
    /**
     * Tracked apart from status; isActive needs both an "active" status and this flag false.
     */
    private boolean frozen;
    private String type;
    private String network;
    private String fundingSourceId;   // linked funding source ID
    private String createdAt;
    private String updatedAt;
    
    // Demo card flag
    private boolean simulatorOnly;    // true for demo cards with fake numbers

    /**
     * Leaves every field at its default: null strings, zero expiry values and false flags, so an
     * unset card masks to "****" and shows expiry "00/00".
     */
    public SudoCard() {
    }

    // Getters
    public String getId() {
        return id;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }

    public String getCvv() {
        return cvv;
    }

    public String getStatus() {
        return status;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public String getType() {
        return type;
    }

    public String getNetwork() {
        return network;
    }

    public String getFundingSourceId() {
        return fundingSourceId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
    
    public boolean isSimulatorOnly() {
        return simulatorOnly;
    }

    // Computed helper methods

    /**
     * Returns masked card number (e.g., **** **** **** 1234)
     */
    public String getMaskedNumber() {
        // Needs at least four characters; a null or shorter number such as "12" falls through to
        // the bare "****". For "1111222233334444" the result is "**** **** **** 4444".
        if (cardNumber != null && cardNumber.length() >= 4) {
            return "**** **** **** " + cardNumber.substring(cardNumber.length() - 4);
        }
        return "****";
    }

    /**
     * Returns last 4 digits of card number
     */
    public String getLastFour() {
        // Same length check as getMaskedNumber; a null or under-four-character number yields
        // "0000" rather than null.
        if (cardNumber != null && cardNumber.length() >= 4) {
            return cardNumber.substring(cardNumber.length() - 4);
        }
        return "0000";
    }
    
    /**
     * Returns formatted expiry date for display (MM/YY)
     */
    public String getExpiryDisplay() {
        // Month 3 with year 2028 gives "03/28". The month is not clipped, so a value over 99
        // prints in full.
        return String.format("%02d/%02d", expiryMonth, expiryYear % 100);
    }

    /**
     * Check if card is active and not frozen
     */
    public boolean isActive() {
        // The constant is the receiver, so a null status returns false instead of throwing;
        // "ACTIVE" with frozen false returns true.
        return "active".equalsIgnoreCase(status) && !frozen;
    }

    // Setters

    public void setId(String id) {
        this.id = id;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public void setExpiryMonth(int expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(int expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setFundingSourceId(String fundingSourceId) {
        this.fundingSourceId = fundingSourceId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
    
    public void setSimulatorOnly(boolean simulatorOnly) {
        this.simulatorOnly = simulatorOnly;
    }

    // Static factory from JSON
    public static SudoCard fromJson(JsonObject json) {
        // Missing keys keep the constructor defaults. A present key must hold a readable
        // primitive: getAsInt accepts 12 or the string "12", while a JSON null or nested object
        // makes the getter throw and the whole call fails.
        SudoCard card = new SudoCard();

        if (json.has("id")) {
            card.id = json.get("id").getAsString();
        }
        if (json.has("cardNumber")) {
            card.cardNumber = json.get("cardNumber").getAsString();
        }
        if (json.has("cardholderName")) {
            card.cardholderName = json.get("cardholderName").getAsString();
        }
        if (json.has("expiryMonth")) {
            card.expiryMonth = json.get("expiryMonth").getAsInt();
        }
        if (json.has("expiryYear")) {
            card.expiryYear = json.get("expiryYear").getAsInt();
        }
        if (json.has("cvv")) {
            card.cvv = json.get("cvv").getAsString();
        }
        if (json.has("status")) {
            card.status = json.get("status").getAsString();
        }
        if (json.has("frozen")) {
            card.frozen = json.get("frozen").getAsBoolean();
        }
        if (json.has("type")) {
            card.type = json.get("type").getAsString();
        }
        if (json.has("network")) {
            card.network = json.get("network").getAsString();
        }
        if (json.has("fundingSourceId")) {
            card.fundingSourceId = json.get("fundingSourceId").getAsString();
        }
        if (json.has("createdAt")) {
            card.createdAt = json.get("createdAt").getAsString();
        }
        if (json.has("updatedAt")) {
            card.updatedAt = json.get("updatedAt").getAsString();
        }
        if (json.has("simulatorOnly")) {
            card.simulatorOnly = json.get("simulatorOnly").getAsBoolean();
        }

        return card;
    }
}
