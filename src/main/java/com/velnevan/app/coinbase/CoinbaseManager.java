package com.velnevan.app.coinbase;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the exchange API. Each call is a blocking HTTP request (FundUSDCDialog runs them on its
 * worker thread) and returns the answer's JSON text. The base URL is DEFAULT_BASE_URL unless the
 * system property coinbase.base_url points it elsewhere.
 */
public class CoinbaseManager {

    private static final String DEFAULT_BASE_URL = "https://api.coinbase.com";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static CoinbaseManager instance;

    private final String baseUrl = System.getProperty("coinbase.base_url", DEFAULT_BASE_URL);
    private final OkHttpClient http = new OkHttpClient();

    private CoinbaseManager() {}

    public static synchronized CoinbaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new CoinbaseManager();
        }
        return instance;
    }

    /** {"accounts":[{"uuid","name","available_balance":{"value","currency"}}]} */
    public String getAccounts() throws IOException {
        return execute(new Request.Builder().url(baseUrl + "/api/v3/brokerage/accounts").build());
    }

    /** Moves amount of currency out of the account; answers {"success":{"id": ...}}. */
    public String transfer(String type, String amount, String currency, String accountUuid) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("amount", amount);
        body.addProperty("currency", currency);
        return execute(new Request.Builder()
                .url(baseUrl + "/api/v3/brokerage/accounts/" + accountUuid + "/transfers")
                .post(RequestBody.create(JSON, body.toString()))
                .build());
    }

    private String execute(Request request) throws IOException {
        try (Response response = http.newCall(request).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (response.isSuccessful()) {
                return text;
            }
            String message = "HTTP " + response.code();
            try {
                JsonObject error = JsonParser.parseString(text).getAsJsonObject();
                if (error.has("error")) message = error.get("error").getAsString();
            } catch (RuntimeException ignored) {
                // Not JSON: the status alone is the message.
            }
            throw new IOException(message);
        }
    }
}
