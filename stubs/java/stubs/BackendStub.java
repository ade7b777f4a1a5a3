/*
 * Routes each request by its method and its path with the first two segments dropped. Images need
 * no token, and login, register and verify are answered before any token check; every other call
 * needs a bearer token minted by login or verify. Each user, with their wallet, transactions,
 * alerts and notifications, is a JsonObject inside the seed tree. So register, pay, deposit and
 * the alert and notification calls change that tree in place, and nothing is written back to the
 * file. Insights, the weekly report and round-ups are worked out on each call from the user's
 * debits, sorted newest first by their created_at text.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (the "CK API" of BuildConfig.CK_BASE_URL): serves the
 * /api/v1 calls that the app makes, from in-memory state seeded from stubs/backend-seed.json.
 * Seeded transactions carry "days_ago", turned into dates at start. Register writes the one-time
 * code to the console in place of an SMS.
 */
public class BackendStub extends JsonServer {

    private final JsonObject state;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int sequence = 1000;

    public BackendStub(Path seed) throws IOException {
        state = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        Instant now = Instant.now();
        for (JsonElement u : state.getAsJsonArray("users")) {
            JsonArray txns = u.getAsJsonObject().getAsJsonArray("transactions");
            for (int i = 0; i < txns.size(); i++) {
                JsonObject t = txns.get(i).getAsJsonObject();
                Instant at = now.minus(Duration.ofDays(t.remove("days_ago").getAsLong())).minus(Duration.ofMinutes(i + 1));
                t.addProperty("created_at", at.toString());
            }
        }
    }

    /** The one-time code last sent to this email, as the console shows it. */
    public String otpFor(String email) {
        JsonObject user = userByEmail(email);
        return user == null ? null : otps.get(user.get("id").getAsString());
    }

    @Override
    Reply handle(Req r) {
        if (r.path.length == 2 && r.path[0].equals("images")) {
            try {
                return ok(Files.readAllBytes(Path.of("stubs/images", r.path[1])));
            } catch (IOException e) {
                return error(404, "No image " + r.path[1]);
            }
        }
        String route = r.route(2);
        switch (route) {
            case "POST auth/login": return login(r);
            case "POST auth/register": return register(r);
            case "POST auth/verify": return verify(r);
            default: break;
        }
        JsonObject user = r.bearer == null ? null : userById(tokens.get(r.bearer));
        if (user == null) return error(401, "Unauthorized");
        JsonObject wallet = user.has("wallet") ? user.getAsJsonObject("wallet") : null;
        switch (route) {
            case "POST auth/logout":
                tokens.remove(r.bearer);
                return ok(Map.of("message", "Logged out"));
            case "GET users/profile":
                return ok(Map.of("data", profile(user)));
            case "GET wallet/details":
                return wallet == null ? error(404, "No wallet yet") : ok(Map.of("data", wallet));
            case "GET wallet/balance":
                return wallet == null ? error(404, "No wallet yet")
                        : ok(Map.of("balance", wallet.get("balance"), "currency", wallet.get("currency")));
            case "POST payments/process":
                return pay(r, user, wallet);
            case "GET transactions":
                return ok(Map.of("transactions", page(sorted(user), r), "total", user.getAsJsonArray("transactions").size()));
            case "GET velnevan/deals":
                return ok(deals());
            case "GET price-alerts":
                return ok(Map.of("alerts", user.get("price_alerts")));
            case "GET notifications":
                return ok(Map.of("notifications", user.get("notifications")));
            case "GET crypto/wallet":
                return ok(cryptoWallet(user));
            case "POST crypto/deposit":
                return deposit(r, user);
            case "GET velnevan/reports/insights":
                return insights(r, user);
            case "GET velnevan/reports/weekly/latest":
                return ok(weeklyReport(user));
            case "GET wallet/roundup/config":
                return ok(roundUpConfig(user));
            case "GET wallet/roundup/transactions":
                return ok(page(roundUps(user), r));
            default:
                break;
        }
        if (r.path.length == 4 && r.path[2].equals("price-alerts")) {
            JsonObject alert = find(user.getAsJsonArray("price_alerts"), r.path[3]);
            if (alert == null) return error(404, "Price alert not found");
            if (r.method.equals("DELETE")) {
                user.getAsJsonArray("price_alerts").remove(alert);
                return new Reply(204, null);
            }
            if (r.body.has("active")) alert.add("active", r.body.get("active"));
            return ok(alert);
        }
        if (r.path.length == 5 && r.method.equals("PUT") && r.path[2].equals("notifications") && r.path[4].equals("read")) {
            JsonObject notification = find(user.getAsJsonArray("notifications"), r.path[3]);
            if (notification == null) return error(404, "Notification not found");
            notification.addProperty("read", true);
            return ok(notification);
        }
        return error(404, "No route for " + r.method + " /" + String.join("/", r.path));
    }

    // ---- Authentication ----

    private Reply login(Req r) {
        JsonObject user = userByEmail(r.str("email"));
        if (user == null || !user.get("password").getAsString().equals(r.str("password"))) {
            return error(401, "Invalid email or password");
        }
        if (!user.get("verified").getAsBoolean()) return error(403, "Please verify your phone first");
        return ok(Map.of("token", newToken(user), "user", profile(user)));
    }

    private Reply register(Req r) {
        for (String key : new String[]{"first_name", "last_name", "phone", "country_code", "email", "password"}) {
            if (r.str(key).isEmpty()) return error(400, "Missing field: " + key);
        }
        if (r.str("password").length() < 8) return error(400, "Password must be at least 8 characters");
        JsonObject existing = userByEmail(r.str("email"));
        if (existing != null) {
            return existing.get("verified").getAsBoolean() ? error(409, "Email already registered")
                    : error(429, "OTP already sent");
        }
        JsonObject user = new JsonObject();
        String id = "u" + (++sequence);
        user.addProperty("id", id);
        for (String key : new String[]{"email", "password", "first_name", "last_name", "phone", "country_code"}) {
            user.addProperty(key, r.str(key));
        }
        user.addProperty("verified", false);
        for (String list : new String[]{"transactions", "price_alerts", "notifications"}) {
            user.add(list, new JsonArray());
        }
        state.getAsJsonArray("users").add(user);
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(id, code);
        System.out.println("[backend] OTP for " + r.str("email") + ": " + code);
        return new Reply(201, Map.of("data", Map.of("verification_required", true, "user_id", id)));
    }

    private Reply verify(Req r) {
        JsonObject user = userById(r.str("user_id"));
        if (user == null) return error(404, "Unknown user");
        if (!r.str("otp").equals(otps.get(r.str("user_id")))) return error(400, "Invalid OTP code");
        otps.remove(r.str("user_id"));
        user.addProperty("verified", true);
        JsonObject wallet = new JsonObject();
        wallet.addProperty("id", "wal_" + hex(12));
        wallet.addProperty("balance", 0.0);
        wallet.addProperty("currency", "AUD");
        wallet.addProperty("status", "Active");
        user.add("wallet", wallet);
        JsonObject crypto = new JsonObject();
        crypto.addProperty("address", "0x" + hex(40));
        crypto.addProperty("network", "base");
        crypto.add("balances", new JsonArray());
        user.add("crypto_wallet", crypto);
        JsonObject roundUp = new JsonObject();
        roundUp.addProperty("enabled", true);
        roundUp.addProperty("round_up_to_nearest", 1.0);
        roundUp.addProperty("multiplier", 1.0);
        user.add("round_up", roundUp);
        return ok(Map.of("data", Map.of("token", newToken(user))));
    }

    /** Image paths of the seed become URLs of this server's /images. */
    private JsonArray deals() {
        JsonArray deals = state.getAsJsonArray("deals").deepCopy();
        for (JsonElement d : deals) {
            JsonObject deal = d.getAsJsonObject();
            if (deal.has("image_url")) deal.addProperty("image_url", baseUrl() + deal.get("image_url").getAsString());
        }
        return deals;
    }

    // ---- Wallet, payments and crypto ----

    private Reply pay(Req r, JsonObject user, JsonObject wallet) {
        double amount = r.body.has("amount") ? r.body.get("amount").getAsDouble() : 0;
        if (amount <= 0) return error(400, "Amount must be positive");
        if (wallet == null) return error(404, "No wallet yet");
        double balance = money(wallet.get("balance").getAsDouble() + amount);
        wallet.addProperty("balance", balance);
        JsonObject txn = new JsonObject();
        txn.addProperty("id", "txn_" + (++sequence));
        txn.addProperty("amount", amount);
        txn.addProperty("type", "credit");
        txn.addProperty("description", r.str("description").isEmpty() ? "Wallet top-up" : r.str("description"));
        txn.addProperty("category", "Top-up");
        txn.addProperty("created_at", Instant.now().toString());
        user.getAsJsonArray("transactions").add(txn);
        return ok(Map.of("id", "pay_" + sequence, "status", "completed", "amount", amount, "balance", balance));
    }

    private JsonObject cryptoWallet(JsonObject user) {
        JsonObject wallet = user.getAsJsonObject("crypto_wallet").deepCopy();
        double total = 0;
        for (JsonElement e : wallet.getAsJsonArray("balances")) {
            JsonObject b = e.getAsJsonObject();
            double value = money(b.get("balance").getAsDouble() * b.get("price_usd").getAsDouble());
            b.addProperty("value_usd", value);
            total += value;
        }
        wallet.addProperty("total_value_usd", money(total));
        return wallet;
    }

    private Reply deposit(Req r, JsonObject user) {
        double amount = Double.parseDouble(r.query.getOrDefault("amount", "0"));
        String currency = r.query.getOrDefault("currency", "");
        if (amount <= 0 || currency.isEmpty()) return error(400, "amount and currency are required");
        // Fund USDC converts a USD transfer one for one ("You receive N USDC").
        if (currency.equals("USD")) currency = "USDC";
        JsonArray balances = user.getAsJsonObject("crypto_wallet").getAsJsonArray("balances");
        JsonObject balance = null;
        for (JsonElement e : balances) {
            if (e.getAsJsonObject().get("symbol").getAsString().equals(currency)) balance = e.getAsJsonObject();
        }
        if (balance == null) {
            balance = new JsonObject();
            balance.addProperty("asset", currency);
            balance.addProperty("symbol", currency);
            balance.addProperty("balance", 0.0);
            balance.addProperty("price_usd", currency.equals("USDC") ? 1.0 : 0.0);
            balance.addProperty("change_24h", 0.0);
            balances.add(balance);
        }
        balance.addProperty("balance", balance.get("balance").getAsDouble() + amount);
        return new Reply(201, null);
    }

    // ---- Insights, weekly report and round-ups, all from the user's own debits ----

    private Reply insights(Req r, JsonObject user) {
        String period = r.query.getOrDefault("period", "week");
        int days;
        if (period.equals("week")) days = 7;
        else if (period.equals("month")) days = 30;
        else return error(400, "period must be week or month");
        Instant now = Instant.now();
        List<JsonObject> current = debits(user, now.minus(Duration.ofDays(days)), now);
        List<JsonObject> previous = debits(user, now.minus(Duration.ofDays(2L * days)), now.minus(Duration.ofDays(days)));
        double total = sum(current);
        double change = money(total - sum(previous));

        Map<String, List<JsonObject>> byCategory = group(current, "category");
        List<Map<String, Object>> categories = new ArrayList<>();
        byCategory.forEach((category, txns) -> categories.add(Map.of("category", category, "amount", sum(txns),
                "percentage", money(sum(txns) / total * 100), "transaction_count", txns.size())));
        categories.sort(Comparator.comparingDouble(c -> -(double) c.get("amount")));
        List<Map<String, Object>> merchants = new ArrayList<>();
        group(current, "merchant").forEach((merchant, txns) -> merchants.add(Map.of("merchant", merchant,
                "total_spent", sum(txns), "visit_count", txns.size(), "average_spend", money(sum(txns) / txns.size()))));
        merchants.sort(Comparator.comparingDouble(m -> -(double) m.get("total_spent")));

        String trend = change > 0 ? "up" : change < 0 ? "down" : "stable";
        double previousTotal = total - change;
        List<String> tips = new ArrayList<>();
        tips.add(categories.isEmpty() ? "No spending recorded this " + period + "."
                : String.format("Your biggest category is %s at $%.2f (%.1f%% of spending).",
                        categories.get(0).get("category"), categories.get(0).get("amount"), categories.get(0).get("percentage")));
        tips.add(merchants.isEmpty() ? "Keep tracking purchases to see where your money goes."
                : String.format("You visited %s %d times and spent $%.2f.", merchants.get(0).get("merchant"),
                        merchants.get(0).get("visit_count"), merchants.get(0).get("total_spent")));
        tips.add(trend.equals("up") ? String.format("You spent $%.2f more than last %s; a budget could help.", change, period)
                : trend.equals("down") ? String.format("Nice work: $%.2f less than last %s.", -change, period)
                : "Your spending is steady compared with last " + period + ".");

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("period", period);
        body.put("total_spent", total);
        body.put("category_breakdown", categories);
        body.put("top_merchants", merchants.subList(0, Math.min(3, merchants.size())));
        body.put("trends", Map.of("trend", trend, "change_amount", change,
                "change_percentage", previousTotal > 0 ? money(change / previousTotal * 100) : 0.0));
        body.put("tips", tips);
        return ok(body);
    }

    private Map<String, Object> weeklyReport(JsonObject user) {
        Instant now = Instant.now();
        List<JsonObject> week = debits(user, now.minus(Duration.ofDays(7)), now);
        List<JsonObject> all = debits(user, Instant.EPOCH, now);
        List<Map<String, Object>> analysis = new ArrayList<>();
        double savings = 0;
        for (JsonObject t : week) {
            // The cheapest the user paid for the same category at another merchant.
            JsonObject cheapest = null;
            for (JsonObject other : all) {
                if (other.get("category").equals(t.get("category")) && !other.get("merchant").equals(t.get("merchant"))
                        && other.get("amount").getAsDouble() < t.get("amount").getAsDouble()
                        && (cheapest == null || other.get("amount").getAsDouble() < cheapest.get("amount").getAsDouble())) {
                    cheapest = other;
                }
            }
            if (cheapest == null) continue;
            double saving = money(t.get("amount").getAsDouble() - cheapest.get("amount").getAsDouble());
            savings += saving;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("transaction_id", t.get("id").getAsString());
            row.put("merchant", t.get("merchant").getAsString());
            row.put("amount", t.get("amount").getAsDouble());
            row.put("date", t.get("created_at").getAsString().substring(0, 10));
            row.put("current_vendor", t.get("merchant").getAsString());
            row.put("current_cost", t.get("amount").getAsDouble());
            row.put("cheapest_vendor", cheapest.get("merchant").getAsString());
            row.put("cheapest_cost", cheapest.get("amount").getAsDouble());
            row.put("potential_savings", saving);
            analysis.add(row);
        }
        savings = money(savings);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("week_start", today.minusDays(6).toString());
        body.put("week_end", today.toString());
        body.put("total_spent", sum(week));
        body.put("total_potential_savings", savings);
        body.put("adjusted_spent", money(sum(week) - savings));
        body.put("savings_analysis", analysis);
        body.put("projections", Map.of("weekly", savings, "monthly", money(savings * 52 / 12),
                "yearly", money(savings * 52), "assumption", "The same savings every week"));
        body.put("generated_at", now.toString());
        return body;
    }

    private JsonObject roundUpConfig(JsonObject user) {
        JsonObject config = user.getAsJsonObject("round_up").deepCopy();
        double total = 0;
        for (JsonObject r : roundUps(user)) total += r.get("total_saved").getAsDouble();
        config.addProperty("total_saved", money(total));
        return config;
    }

    /** Each debit rounded up to the next multiple of round_up_to_nearest, newest first. */
    private List<JsonObject> roundUps(JsonObject user) {
        JsonObject config = user.getAsJsonObject("round_up");
        double nearest = config.get("round_up_to_nearest").getAsDouble();
        double multiplier = config.get("multiplier").getAsDouble();
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject t : sorted(user)) {
            if (!t.get("type").getAsString().equals("debit")) continue;
            double amount = t.get("amount").getAsDouble();
            double rounded = money(Math.ceil(amount / nearest - 1e-9) * nearest);
            JsonObject r = new JsonObject();
            r.addProperty("id", "ru_" + t.get("id").getAsString());
            r.addProperty("original_transaction_id", t.get("id").getAsString());
            r.addProperty("original_amount", amount);
            r.addProperty("rounded_up_amount", rounded);
            r.addProperty("spare_change", money(rounded - amount));
            r.addProperty("multiplier_applied", multiplier);
            r.addProperty("total_saved", money((rounded - amount) * multiplier));
            r.addProperty("created_at", t.get("created_at").getAsString());
            result.add(r);
        }
        return result;
    }

    // ---- Helpers ----

    private JsonObject userById(String id) {
        for (JsonElement u : state.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("id").getAsString().equals(id)) return u.getAsJsonObject();
        }
        return null;
    }

    private JsonObject userByEmail(String email) {
        for (JsonElement u : state.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return u.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject find(JsonArray items, String id) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private Map<String, Object> profile(JsonObject user) {
        Map<String, Object> profile = new LinkedHashMap<>();
        for (String key : new String[]{"id", "email", "first_name", "last_name", "phone"}) {
            profile.put(key, user.get(key).getAsString());
        }
        return profile;
    }

    private String newToken(JsonObject user) {
        String token = "tok_" + hex(32);
        tokens.put(token, user.get("id").getAsString());
        return token;
    }

    private String hex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    private static List<JsonObject> sorted(JsonObject user) {
        List<JsonObject> txns = new ArrayList<>();
        for (JsonElement e : user.getAsJsonArray("transactions")) txns.add(e.getAsJsonObject());
        txns.sort(Comparator.comparing((JsonObject t) -> t.get("created_at").getAsString()).reversed());
        return txns;
    }

    private static List<JsonObject> debits(JsonObject user, Instant from, Instant to) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject t : sorted(user)) {
            Instant at = Instant.parse(t.get("created_at").getAsString());
            if (t.get("type").getAsString().equals("debit") && !at.isBefore(from) && at.isBefore(to)) result.add(t);
        }
        return result;
    }

    private static Map<String, List<JsonObject>> group(List<JsonObject> txns, String key) {
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (JsonObject t : txns) groups.computeIfAbsent(t.get(key).getAsString(), k -> new ArrayList<>()).add(t);
        return groups;
    }

    private static double sum(List<JsonObject> txns) {
        double total = 0;
        for (JsonObject t : txns) total += t.get("amount").getAsDouble();
        return money(total);
    }

    private static <T> List<T> page(List<T> items, Req r) {
        int page = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
        int limit = Math.max(1, Integer.parseInt(r.query.getOrDefault("limit", "20")));
        int from = Math.min(items.size(), (page - 1) * limit);
        return items.subList(from, Math.min(items.size(), from + limit));
    }

    static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
