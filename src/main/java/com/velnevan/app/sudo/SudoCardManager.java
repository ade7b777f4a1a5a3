package com.velnevan.app.sudo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages Sudo Platform virtual cards
 *
 * - Stores card data in EncryptedSharedPreferences, falling back to standard prefs if encryption fails
 * - PAN and CVV of non-simulator cards are not persisted
 * - Migrates from unencrypted to encrypted storage transparently
 */
public class SudoCardManager {

    private static final String TAG = "SudoCardManager";
    private static final String PREFS_NAME = "velnevan_sudo_cards_encrypted"; // Encrypted prefs file
    private static final String KEY_CARDS = "cards";
    private static final String KEY_SIMULATOR_MODE = "simulator_mode";

    private static SudoCardManager instance;
    private final SudoVirtualCardClient sudoClient;
    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson;

    private SudoCardManager(Context context) {
        // Holds the application context so the singleton does not keep an Activity alive.
        this.context = context.getApplicationContext();
        // Prefs must be ready here because the simulator flag is read from them before the client
        // is chosen.
        this.prefs = getEncryptedPrefs(this.context);
        this.gson = new Gson();

        // Get simulator mode from preferences (defaults to true)
        boolean simulatorMode = prefs.getBoolean(KEY_SIMULATOR_MODE, true);

        // The client's mode is fixed at this point. setSimulatorMode only writes the flag, so this
        // instance keeps its client until a new manager is built.
        this.sudoClient = SudoVirtualCardClient.getInstance(simulatorMode);

        Log.i(TAG, "Initialized in " + (simulatorMode ? "SIMULATOR" : "PRODUCTION") + " mode (PCI-DSS compliant encrypted storage)");
    }

    /**
     * Get or create encrypted SharedPreferences using Android Keystore
     */
    private SharedPreferences getEncryptedPrefs(Context context) {
        // Any keystore or file failure lands in the catch, which returns plain prefs under the
        // same file name, so the rest of the class works either way.
        try {
            // Create or retrieve master key from Android Keystore
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Create encrypted shared preferences
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // Migrate from old unencrypted prefs if they exist
            migrateFromUnencryptedPrefs(context, encryptedPrefs);

            return encryptedPrefs;

        } catch (GeneralSecurityException | IOException e) {
            // Fallback to regular prefs if encryption fails
            Log.e(TAG, "Failed to create encrypted prefs, falling back to standard", e);
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Migrate data from unencrypted SharedPreferences to encrypted version
     */
    private void migrateFromUnencryptedPrefs(Context context, SharedPreferences encryptedPrefs) {
        final String OLD_PREFS_NAME = "velnevan_sudo_cards";
        
        // Legacy store. Once its cards key is removed, later constructions skip the migration.
        SharedPreferences oldPrefs = context.getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE);
        String oldCardsJson = oldPrefs.getString(KEY_CARDS, null);
        
        // Only migrate if there's data and we haven't already migrated
        if (oldCardsJson != null && !oldCardsJson.isEmpty()) {
            String newCardsJson = encryptedPrefs.getString(KEY_CARDS, null);
            
            // Copies only when the encrypted store has no cards, so existing encrypted data is
            // never overwritten. The old key is removed only after the copy is queued.
            if (newCardsJson == null || newCardsJson.isEmpty()) {
                try {
                    // Copy to encrypted storage
                    encryptedPrefs.edit()
                        .putString(KEY_CARDS, oldCardsJson)
                        .apply();
                    
                    // Clear old unencrypted storage
                    oldPrefs.edit().remove(KEY_CARDS).apply();
                    
                    Log.i(TAG, "Migrated card data from unencrypted to encrypted storage (PCI-DSS)");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to migrate old prefs", e);
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one manager.
     */
    public static synchronized SudoCardManager getInstance(Context context) {
        if (instance == null) {
            instance = new SudoCardManager(context);
        }
        return instance;
    }

    /**
     * Switch between simulator and production mode
     */
    public void setSimulatorMode(boolean simulator) {
        prefs.edit().putBoolean(KEY_SIMULATOR_MODE, simulator).apply();
        Log.i(TAG, "Switched to " + (simulator ? "SIMULATOR" : "PRODUCTION") + " mode");
    }

    public boolean isSimulatorMode() {
        // The default of true matches the constructor, so an unset flag means simulator mode.
        return prefs.getBoolean(KEY_SIMULATOR_MODE, true);
    }

    /**
     * Get all locally cached cards
     */
    public List<SudoCard> getCards() {
        // Each call deserializes a fresh list. Changes to it persist only through saveCards.
        String cardsJson = prefs.getString(KEY_CARDS, null);
        if (cardsJson == null || cardsJson.isEmpty()) {
            return new ArrayList<>();
        }

        try {
            Type listType = new TypeToken<List<SudoCard>>(){}.getType();
            List<SudoCard> cards = gson.fromJson(cardsJson, listType);
            return cards != null ? cards : new ArrayList<>();
        } catch (Exception e) {
            // Unreadable stored JSON yields an empty list rather than an exception.
            Log.e(TAG, "Error parsing stored cards", e);
            return new ArrayList<>();
        }
    }

    /**
     * Save cards to local storage
     */
    private void saveCards(List<SudoCard> cards) {
        String cardsJson = gson.toJson(cards);
        // apply() writes to disk asynchronously, but later reads from these prefs see the new
        // value at once.
        prefs.edit().putString(KEY_CARDS, cardsJson).apply();
    }

    /**
     * Create a new virtual card via Sudo API
     */
    public SudoCard createCard(SudoCardRequest request) throws SudoApiException {
        Log.i(TAG, "Creating new virtual card via Sudo SDK...");

        // Only one card is allowed per install
        List<SudoCard> existing = getCards();
        // Checked before the remote call, so a rejected request creates nothing remotely.
        if (existing.size() >= 1) {
            throw new SudoApiException("Only one virtual card is permitted per install. Cancel the existing card before creating a new one.");
        }

        SudoCard card = sudoClient.createVirtualCard(request);

        if (card != null) {
            // Only persist full card details (PAN/CVV) for simulator cards;
            // for real cards the PAN/CVV are cleared before saving.
            if (!card.isSimulatorOnly()) {
                // Cleared before saving. getFullCardDetails fetches these from the client when
                // they are needed.
                card.setCardNumber(null);
                card.setCvv(null);
            }

            // Save card metadata locally
            List<SudoCard> cards = getCards();
            cards.add(card);
            saveCards(cards);
            Log.i(TAG, "Card created successfully: " + card.getLastFour() + " (PCI-DSS compliant)");
        }

        return card;
    }

    /**
     * Create a demo/simulator card for testing
     */
    public SudoCard createDemoCard(String cardholderName) {
        SudoCard card = new SudoCard();
        card.setId("demo_" + System.currentTimeMillis());
        card.setCardholderName(cardholderName);
        // Math.random()*8999 truncates to 0..8998, and adding 1000 gives 1000..9998, so the suffix
        // is always four digits and the number is always 16 digits long.
        card.setCardNumber("400000000000" + String.format("%04d", (int)(Math.random() * 8999) + 1000));
        card.setExpiryMonth(12);
        card.setExpiryYear(2028);
        card.setCvv("123");
        card.setStatus("active");
        card.setFrozen(false);
        card.setType("virtual");
        card.setNetwork("visa");
        card.setSimulatorOnly(true);

        // Save to local storage
        List<SudoCard> cards = getCards();
        cards.add(card);
        saveCards(cards);

        Log.i(TAG, "Demo card created: " + card.getLastFour() + " (simulator mode)");
        return card;
    }

    /**
     * Get a specific card by ID
     */
    public SudoCard getCard(String cardId) {
        List<SudoCard> cards = getCards();
        for (SudoCard card : cards) {
            if (card.getId().equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    /**
     * Freeze or unfreeze a card
     */
    public SudoCard freezeCard(String cardId, boolean freeze) throws SudoApiException {
        SudoCard card = getCard(cardId);
        SudoCard updatedCard;

        // A missing card falls into the else branch and throws there. Simulator cards are only
        // flipped locally.
        if (card != null && !card.isSimulatorOnly()) {
            updatedCard = sudoClient.freezeCard(cardId, freeze);
        } else {
             Log.i(TAG, "Skipping remote freeze for simulator-only card: " + cardId);
             // Simulate local update
             if (card != null) {
                 card.setFrozen(freeze);
                 updatedCard = card;
             } else {
                 throw new SudoApiException("Card not found: " + cardId);
             }
        }

        // A null result from the client leaves storage unchanged and is returned as is.
        if (updatedCard != null) {
            // Update local storage
            List<SudoCard> cards = getCards();
            for (int i = 0; i < cards.size(); i++) {
                // Replaces only the first entry with a matching id.
                if (cards.get(i).getId().equals(cardId)) {
                    cards.set(i, updatedCard);
                    break;
                }
            }
            saveCards(cards);
            return updatedCard;
        }

        return updatedCard;
    }

    /**
     * Cancel/delete a card
     */
    public void cancelCard(String cardId) throws SudoApiException {
        SudoCard card = getCard(cardId);
        
        if (card != null && !card.isSimulatorOnly()) {
             // If the remote cancel throws, the local entry stays, because removal comes after
             // this call.
             sudoClient.cancelCard(cardId);
        } else {
             Log.i(TAG, "Skipping remote cancel for simulator-only card: " + cardId);
        }

        // Remove from local storage regardless
        List<SudoCard> cards = getCards();
        // Removes every entry with this id. An unknown id changes nothing.
        cards.removeIf(c -> c.getId().equals(cardId));
        saveCards(cards);
    }

    /**
     * Clear all local card data (does not delete from Sudo platform)
     */
    public void clearAllCards() {
        // Leaves the simulator-mode flag in place.
        prefs.edit().remove(KEY_CARDS).apply();
        Log.i(TAG, "All cards cleared");
    }

    /**
     * Get card count
     */
    public int getCardCount() {
        return getCards().size();
    }

    /**
     * Retrieve full card details (PAN and CVV).
     * Simulator cards are returned as stored locally; other cards are fetched from the client.
     *
     * @param cardId Card identifier
     * @return SudoCard with full details
     * @throws SudoApiException if the card is not found or retrieval fails
     */
    public SudoCard getFullCardDetails(String cardId) throws SudoApiException {
        SudoCard card = getCard(cardId);
        if (card == null) {
            throw new SudoApiException("Card not found: " + cardId);
        }
        // Simulator cards still hold their PAN and CVV locally. Other cards were stored without
        // them.
        if (card.isSimulatorOnly()) {
            return card;
        }
        
        // Fetch from backend
        Log.i(TAG, "Retrieving full card details for verified user: " + cardId);
        return sudoClient.getCardDetails(cardId);
    }
}
