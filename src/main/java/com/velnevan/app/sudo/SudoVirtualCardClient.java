/*
 * Creates, freezes, cancels and reads virtual cards. Two instances can exist, one per mode, and
 * getInstance picks between them. Every remote operation goes through call, which builds the
 * request, decodes the answer and turns any failure into a SudoApiException. In simulator mode
 * only createVirtualCard works, because it builds the card locally; every other method reaches
 * call and fails.
 */
package com.velnevan.app.sudo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the card-issuing API. In simulator mode it makes simulator-only cards itself and has
 * no remote cards; in production mode every call is a blocking HTTP request, so callers run it off
 * the main thread. The base URL is DEFAULT_BASE_URL unless the system property sudo.base_url
 * points it elsewhere.
 */
public class SudoVirtualCardClient {

    private static final String DEFAULT_BASE_URL = "https://api.sudo.cards";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * At most one instance per mode; getInstance creates each one on first request.
     */
    private static SudoVirtualCardClient simulator;
    private static SudoVirtualCardClient production;

    private final boolean simulatorMode;
    private final String baseUrl = System.getProperty("sudo.base_url", DEFAULT_BASE_URL);
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Supplies the simulated card number, expiry month and CVV.
     */
    private final SecureRandom random = new SecureRandom();

    private SudoVirtualCardClient(boolean simulatorMode) {
        this.simulatorMode = simulatorMode;
    }

    /**
     * Synchronized so two threads asking at once cannot create two instances of the same mode.
     */
    public static synchronized SudoVirtualCardClient getInstance(boolean simulatorMode) {
        if (simulatorMode) {
            if (simulator == null) simulator = new SudoVirtualCardClient(true);
            return simulator;
        }
        if (production == null) production = new SudoVirtualCardClient(false);
        return production;
    }

    public SudoCard createVirtualCard(SudoCardRequest request) throws SudoApiException {
        if (!simulatorMode) {
            return SudoCard.fromJson(call("POST", "/cards", request.toMap()));
        }
        // Simulator path: no network, and the card is marked simulator-only.
        SudoCard card = new SudoCard();
        card.setId("sim_" + UUID.randomUUID());
        card.setCardholderName(request.getCardholderName());
        // Six fixed digits plus ten zero-padded ones, 16 in all; a random remainder of 42 gives
        // "4000000000000042".
        card.setCardNumber("400000" + String.format("%010d", Math.abs(random.nextLong()) % 10_000_000_000L));
        // nextInt(12) yields 0 to 11, so the month is 1 to 12.
        card.setExpiryMonth(1 + random.nextInt(12));
        card.setExpiryYear(Calendar.getInstance().get(Calendar.YEAR) + 3);
        // 0 to 999, zero-padded to three digits; 7 becomes "007".
        card.setCvv(String.format("%03d", random.nextInt(1000)));
        card.setStatus("active");
        card.setFrozen(false);
        card.setType("virtual");
        card.setNetwork("visa");
        card.setSimulatorOnly(true);
        return card;
    }

    /**
     * Sends the desired state rather than toggling, so repeating the call is harmless.
     */
    public SudoCard freezeCard(String cardId, boolean freeze) throws SudoApiException {
        return SudoCard.fromJson(call("POST", "/cards/" + cardId + "/freeze",
                Collections.singletonMap("frozen", freeze)));
    }

    public void cancelCard(String cardId) throws SudoApiException {
        // POST needs a body in OkHttp, so an empty map is sent as "{}"; the answer is discarded.
        call("POST", "/cards/" + cardId + "/cancel", Collections.emptyMap());
    }

    public SudoCard getCardDetails(String cardId) throws SudoApiException {
        // A null body is required for GET.
        return SudoCard.fromJson(call("GET", "/cards/" + cardId, null));
    }

    /**
     * Sends one request and returns the JSON object of a successful answer. An error answer
     * becomes a SudoApiException with the server's "error" or "message" text.
     */
    private JsonObject call(String method, String path, Map<String, ?> body) throws SudoApiException {
        // Each remote method ends here in simulator mode, so they all fail with this message.
        if (simulatorMode) {
            throw new SudoApiException("Simulator mode has no remote cards");
        }
        Request.Builder request = new Request.Builder().url(baseUrl + path);
        // A null map sends no body; otherwise the map is serialized to JSON.
        request.method(method, body == null ? null : RequestBody.create(JSON, new Gson().toJson(body)));
        try (Response response = http.newCall(request.build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            // An empty reply becomes an empty object, so a bodiless success returns {}.
            JsonElement json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            // Success needs both a 2xx status and a JSON object; a 2xx array falls through to the
            // error path.
            if (response.isSuccessful() && json.isJsonObject()) {
                return json.getAsJsonObject();
            }
            String message = "HTTP " + response.code();
            if (json.isJsonObject()) {
                JsonObject error = json.getAsJsonObject();
                // "error" wins over "message" when both are present; with neither, the message
                // stays "HTTP <code>".
                if (error.has("error")) message = error.get("error").getAsString();
                else if (error.has("message")) message = error.get("message").getAsString();
            }
            throw new SudoApiException(message);
        } catch (IOException | RuntimeException e) {
            throw new SudoApiException("Card service unavailable: " + e.getMessage(), e);
        }
    }
}
