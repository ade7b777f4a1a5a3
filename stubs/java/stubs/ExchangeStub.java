/*
 * Answers a listing of all accounts, and a POST transfer on an account path that checks the
 * currency and amount with BigDecimal and lowers the seed's available_balance value in memory.
 * Every other request gets a 404.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the exchange API that CoinbaseManager calls: accounts with balances in several
 * currencies, seeded from stubs/exchange-seed.json, and transfers that check and lower them.
 */
public class ExchangeStub extends JsonServer {

    private final JsonObject state;

    public ExchangeStub(Path seed) throws IOException {
        state = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
    }

    /** The available balance of the account, as the server keeps it. */
    public BigDecimal balance(String uuid) {
        return new BigDecimal(account(uuid).getAsJsonObject("available_balance").get("value").getAsString());
    }

    @Override
    Reply handle(Req r) {
        String route = r.route(3);
        if (route.equals("GET accounts")) return ok(state);
        if (r.path.length == 6 && r.method.equals("POST") && r.path[3].equals("accounts") && r.path[5].equals("transfers")) {
            JsonObject account = account(r.path[4]);
            if (account == null) return error(404, "Account not found");
            JsonObject available = account.getAsJsonObject("available_balance");
            if (!available.get("currency").getAsString().equals(r.str("currency"))) {
                return error(400, "Currency does not match the account");
            }
            BigDecimal amount;
            try {
                amount = new BigDecimal(r.str("amount"));
            } catch (NumberFormatException e) {
                return error(400, "Invalid amount");
            }
            BigDecimal balance = new BigDecimal(available.get("value").getAsString());
            if (amount.signum() <= 0) return error(400, "Amount must be positive");
            if (amount.compareTo(balance) > 0) return error(400, "Insufficient funds");
            available.addProperty("value", balance.subtract(amount).toPlainString());
            return ok(Map.of("success", Map.of("id", "tr_" + UUID.randomUUID(), "type", r.str("type"),
                    "amount", amount.toPlainString(), "currency", r.str("currency"))));
        }
        return error(404, "Not found");
    }

    private JsonObject account(String uuid) {
        for (JsonElement e : state.getAsJsonArray("accounts")) {
            if (e.getAsJsonObject().get("uuid").getAsString().equals(uuid)) return e.getAsJsonObject();
        }
        return null;
    }
}
