/*
 * Keeps cards in an insertion-ordered map keyed by an id built from a count and a random part.
 * Create and GET return the stored card with its number and CVV. Freeze and cancel stamp updatedAt
 * and return a copy without them.
 */
package stubs;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the card-issuing API that SudoVirtualCardClient calls in production mode. Cards
 * live in memory; each gets its own number, expiry and CVV, which only the details call returns
 * after creation.
 */
public class CardIssuerStub extends JsonServer {

    private final Map<String, JsonObject> cards = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The stored card, PAN and CVV included, or null. */
    public JsonObject card(String id) {
        return cards.get(id);
    }

    @Override
    Reply handle(Req r) {
        if (r.path.length == 1 && r.path[0].equals("cards") && r.method.equals("POST")) {
            return create(r);
        }
        if (r.path.length < 2 || !r.path[0].equals("cards")) return error(404, "Not found");
        JsonObject card = cards.get(r.path[1]);
        if (card == null) return error(404, "Card not found: " + r.path[1]);
        String action = r.path.length == 3 ? r.method + " " + r.path[2] : r.method;
        switch (action) {
            case "GET":
                return ok(card);
            case "POST freeze":
                if (card.get("status").getAsString().equals("canceled")) return error(409, "Card is canceled");
                card.addProperty("frozen", r.body.get("frozen").getAsBoolean());
                break;
            case "POST cancel":
                card.addProperty("status", "canceled");
                break;
            default:
                return error(404, "Not found");
        }
        card.addProperty("updatedAt", Instant.now().toString());
        return ok(withoutSecrets(card));
    }

    private Reply create(Req r) {
        String name = r.str("cardholderName");
        if (name.isEmpty()) return error(400, "cardholderName is required");
        JsonObject card = new JsonObject();
        String id = "card_" + (cards.size() + 1) + "_" + Integer.toHexString(random.nextInt(0x10000));
        card.addProperty("id", id);
        card.addProperty("cardNumber", "5399" + String.format("%012d", Math.abs(random.nextLong()) % 1_000_000_000_000L));
        card.addProperty("cardholderName", name);
        card.addProperty("expiryMonth", 1 + random.nextInt(12));
        card.addProperty("expiryYear", LocalDate.now().getYear() + 3);
        card.addProperty("cvv", String.format("%03d", random.nextInt(1000)));
        card.addProperty("status", "active");
        card.addProperty("frozen", false);
        card.addProperty("type", "virtual");
        card.addProperty("network", "mastercard");
        card.addProperty("createdAt", Instant.now().toString());
        cards.put(id, card);
        return new Reply(201, card);
    }

    private static JsonObject withoutSecrets(JsonObject card) {
        JsonObject copy = card.deepCopy();
        copy.remove("cardNumber");
        copy.remove("cvv");
        return copy;
    }
}
