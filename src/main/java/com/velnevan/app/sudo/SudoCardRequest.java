/*
 * Collects the inputs for a card-creation request, set through setters or the nested Builder, and
 * flattens them with toMap into a map ready for JSON serialization. The six billing fields are
 * grouped under a nested billingAddress map, while the rest, including a separate top-level
 * country, state and city, sit at the top level. Fields left null are omitted from the map rather
 * than written as nulls.
 */
package com.velnevan.app.sudo;

import java.util.HashMap;
import java.util.Map;

/**
 * Request object for creating a new virtual card
 */
public class SudoCardRequest {

    /**
     * Every field starts null, and toMap skips any field that is still null.
     */
    private String cardholderName;
    /**
     * The billing fields are emitted only inside the nested billingAddress map, under the shorter
     * keys line1, line2, city, state, postalCode and country.
     */
    private String billingAddressLine1;
    private String billingAddressLine2;
    private String billingCity;
    private String billingState;
    private String billingPostalCode;
    private String billingCountry;
    private String fundingSourceId;
    private String clientId;
    private String currency;
    /**
     * Distinct from the billing fields: country, state and city are written as top-level keys, so
     * the map can hold two different values for each.
     */
    private String country;
    private String state;
    private String city;

    public SudoCardRequest() {
    }

    // Getters and Setters

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getBillingAddressLine1() {
        return billingAddressLine1;
    }

    public void setBillingAddressLine1(String billingAddressLine1) {
        this.billingAddressLine1 = billingAddressLine1;
    }

    public String getBillingAddressLine2() {
        return billingAddressLine2;
    }

    public void setBillingAddressLine2(String billingAddressLine2) {
        this.billingAddressLine2 = billingAddressLine2;
    }

    public String getBillingCity() {
        return billingCity;
    }

    public void setBillingCity(String billingCity) {
        this.billingCity = billingCity;
    }

    public String getBillingState() {
        return billingState;
    }

    public void setBillingState(String billingState) {
        this.billingState = billingState;
    }

    public String getBillingPostalCode() {
        return billingPostalCode;
    }

    public void setBillingPostalCode(String billingPostalCode) {
        this.billingPostalCode = billingPostalCode;
    }

    public String getBillingCountry() {
        return billingCountry;
    }

    public void setBillingCountry(String billingCountry) {
        this.billingCountry = billingCountry;
    }

    public String getFundingSourceId() {
        return fundingSourceId;
    }

    public void setFundingSourceId(String fundingSourceId) {
        this.fundingSourceId = fundingSourceId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Convert to Map for JSON serialization
     */
    public Map<String, Object> toMap() {
        // A new HashMap is built on each call, so key order in the result is not fixed and
        // changing the returned map leaves this request untouched.
        Map<String, Object> map = new HashMap<>();

        if (cardholderName != null) map.put("cardholderName", cardholderName);
        
        // Nested billing address
        Map<String, String> billingAddress = new HashMap<>();
        // Only null is filtered; an empty string is kept and sent as an empty value.
        if (billingAddressLine1 != null) billingAddress.put("line1", billingAddressLine1);
        if (billingAddressLine2 != null) billingAddress.put("line2", billingAddressLine2);
        if (billingCity != null) billingAddress.put("city", billingCity);
        if (billingState != null) billingAddress.put("state", billingState);
        if (billingPostalCode != null) billingAddress.put("postalCode", billingPostalCode);
        if (billingCountry != null) billingAddress.put("country", billingCountry);
        // When all six billing fields are null the billingAddress key is left out entirely. With
        // only line1 and city set, billingAddress holds just those two keys.
        if (!billingAddress.isEmpty()) map.put("billingAddress", billingAddress);

        if (fundingSourceId != null) map.put("fundingSourceId", fundingSourceId);
        if (clientId != null) map.put("clientId", clientId);
        if (currency != null) map.put("currency", currency);
        if (country != null) map.put("country", country);
        if (state != null) map.put("state", state);
        if (city != null) map.put("city", city);

        return map;
    }

    /**
     * Builder for easy request construction
     */
    public static class Builder {
        /**
         * Each Builder wraps one request instance and build hands back that same instance, so
         * calling builder methods after build changes the object already returned, and building
         * twice yields the same object.
         */
        private final SudoCardRequest request = new SudoCardRequest();

        public Builder cardholderName(String name) {
            request.setCardholderName(name);
            return this;
        }

        /**
         * Sets five billing fields together; line2 is left to billingAddressLine2. Passing null
         * for any argument clears that field, which then drops out of toMap.
         */
        public Builder billingAddress(String line1, String city, String state,
                                      String postalCode, String country) {
            request.setBillingAddressLine1(line1);
            request.setBillingCity(city);
            request.setBillingState(state);
            request.setBillingPostalCode(postalCode);
            request.setBillingCountry(country);
            return this;
        }

        public Builder billingAddressLine2(String line2) {
            request.setBillingAddressLine2(line2);
            return this;
        }

        public Builder fundingSourceId(String fundingSourceId) {
            request.setFundingSourceId(fundingSourceId);
            return this;
        }

        public Builder clientId(String clientId) {
            request.setClientId(clientId);
            return this;
        }

        public Builder currency(String currency) {
            request.setCurrency(currency);
            return this;
        }

        public Builder country(String country) {
            request.setCountry(country);
            return this;
        }

        public Builder state(String state) {
            request.setState(state);
            return this;
        }

        public Builder city(String city) {
            request.setCity(city);
            return this;
        }

        /**
         * No validation happens here; a request with nothing set builds fine and toMap then
         * returns an empty map.
         */
        public SudoCardRequest build() {
            return request;
        }
    }
}
