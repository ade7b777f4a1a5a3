/*
 * Holds one process-wide set of wallet fields (ID, currency, status, initialized flag, install
 * fingerprint) in an encrypted preferences file, or in a plain private file if the encrypted one
 * cannot be opened. initializeWallet first makes sure a fingerprint exists, then fetches wallet
 * details asynchronously and stores them. On a 404 or a network failure it instead stores a local
 * ID built from the fingerprint's hash, with default currency and status. Each callback branch
 * sets the initialized flag, so later calls return early until reset clears the file. Getters use
 * the same defaults as the writers, and getWalletId also creates the local ID lazily when none is
 * stored.
 */
package com.velnevan.app.sudo;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.velnevan.app.api.ApiClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps wallet details in EncryptedSharedPreferences and derives a local
 * wallet ID from a stored install fingerprint when the server has none.
 */
public class WalletManager {
    private static final String TAG = "WalletManager";
    private static final String PREFS_NAME = "velnevan_wallet_encrypted";
    private static final String KEY_INSTALL_FINGERPRINT = "install_fingerprint";
    private static final String KEY_INITIALIZED = "wallet_initialized";
    private static final String KEY_WALLET_ID = "wallet_id";
    private static final String KEY_CURRENCY = "wallet_currency";
    private static final String KEY_STATUS = "wallet_status";

    /**
     * Lazily created singleton; getInstance is synchronized so that concurrent first calls build
     * only one object.
     */
    private static WalletManager instance;
    /**
     * Either the encrypted store or the plain fallback, fixed for the object's lifetime; every key
     * above lives here.
     */
    private final SharedPreferences prefs;
    private final Context context;

    private WalletManager(Context context) {
        // The static instance outlives any caller, so it keeps the application context rather than
        // the context it was handed.
        this.context = context.getApplicationContext();
        this.prefs = getEncryptedPrefs(this.context);
    }

    /**
     * Only the first caller's context builds the instance; context arguments on later calls are
     * ignored.
     */
    public static synchronized WalletManager getInstance(Context context) {
        if (instance == null) {
            instance = new WalletManager(context);
        }
        return instance;
    }

    /**
     * Builds an AES256-GCM master key and opens the file with SIV encryption for keys and GCM for
     * values. On a security or I/O error it opens an unencrypted private file under the same name
     * instead, so callers still get a working store.
     */
    private SharedPreferences getEncryptedPrefs(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            return EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Failed to create encrypted prefs, falling back to standard", e);
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns the stored install fingerprint, creating it on first use from
     * the Android ID plus a random suffix.
     */
    private String getInstallFingerprint() {
        String fingerprint = prefs.getString(KEY_INSTALL_FINGERPRINT, null);
        if (fingerprint == null) {
            // Generate from Android ID + a random salt
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The random part means the value cannot be rebuilt later, so writing it to prefs at
            // once is what keeps the fingerprint stable across calls.
            String salt = UUID.randomUUID().toString().substring(0, 8);
            // With no Android ID the result is "unknown_" followed by the eight random characters.
            fingerprint = (androidId != null ? androidId : "unknown") + "_" + salt;
            prefs.edit().putString(KEY_INSTALL_FINGERPRINT, fingerprint).apply();
        }
        return fingerprint;
    }

    public void initializeWallet() {
        // The flag persists in prefs, so this guard skips the request on every later launch, not
        // just later calls in this process.
        if (prefs.getBoolean(KEY_INITIALIZED, false)) {
            Log.d(TAG, "Wallet already initialized");
            return;
        }

        // Called only for its side effect, so the fingerprint is stored before the request and
        // every fallback branch below hashes the same value.
        getInstallFingerprint();

        // Fetch wallet details from the server
        ApiClient.get().getWalletDetails().enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Success needs both a 2xx code and a non-null body; a 2xx with an empty body
                // falls through to the generic branch below.
                if (response.isSuccessful() && response.body() != null) {
                    saveFromResponse(response.body());
                    markInitialized();
                    Log.i(TAG, "Wallet initialized from server");
                } else if (response.code() == 404) {
                    // Server returned 404: no wallet yet, so create a local-only placeholder wallet.
                    String localWalletId = "ck_wallet_" + getInstallFingerprint().hashCode();
                    // String.hashCode is an int and may be negative, giving IDs such as
                    // ck_wallet_-1234567; the same fingerprint always yields the same ID that
                    // getWalletId would build.
                    prefs.edit()
                            .putString(KEY_WALLET_ID, localWalletId)
                            .putString(KEY_CURRENCY, "AUD")
                            .putString(KEY_STATUS, "Active")
                            .apply();
                    markInitialized();
                    Log.i(TAG, "Wallet placeholder created (no server wallet yet): " + localWalletId);
                } else {
                    // Other HTTP error; mark initialized and keep defaults
                    markInitialized();
                    // No wallet fields are written in this branch, so the getters return their
                    // defaults and getWalletId builds the local ID on first read.
                    Log.w(TAG, "Wallet init got HTTP " + response.code() + ", using defaults");
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Network error: create local-only placeholder
                String localWalletId = "ck_wallet_" + getInstallFingerprint().hashCode();
                // Same writes as the 404 branch, so an offline first start and a server with no
                // wallet leave identical stored values.
                prefs.edit()
                        .putString(KEY_WALLET_ID, localWalletId)
                        .putString(KEY_CURRENCY, "AUD")
                        .putString(KEY_STATUS, "Active")
                        .apply();
                markInitialized();
                Log.i(TAG, "Wallet offline placeholder created (network unavailable): " + localWalletId);
            }
        });
    }

    /**
     * Only a Map body is read; any other shape writes nothing, although the caller still marks the
     * wallet initialized.
     */
    @SuppressWarnings("unchecked")
    private void saveFromResponse(Object body) {
        if (body instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) body;
            // Unwrap a nested "data" object if present
            if (data.containsKey("data") && data.get("data") instanceof Map) {
                // Only one level is unwrapped; for a body of {"data":{"id":7}}, the id comes from
                // the inner map.
                data = (Map<String, Object>) data.get("data");
            }
            Object idObj = data.get("id");
            // "id" wins over "wallet_id" when both are present; a JSON null counts as absent.
            String id = idObj != null ? idObj.toString() : (data.get("wallet_id") != null ? data.get("wallet_id").toString() : null);
            Object currObj = data.get("currency");
            String currency = currObj != null ? currObj.toString() : null;
            Object statusObj = data.get("status");
            String status = statusObj != null ? statusObj.toString() : null;
            
            // A missing id is stored as an empty string, which getWalletId treats as absent and
            // replaces with the local ID. Currency and status fall back to the same defaults the
            // getters use.
            prefs.edit()
                    .putString(KEY_WALLET_ID, id != null ? id : "")
                    .putString(KEY_CURRENCY, currency != null ? currency : "AUD")
                    .putString(KEY_STATUS, status != null ? status : "Active")
                    .apply();
        }
    }

    private void markInitialized() {
        // apply writes in the background, but the in-memory prefs see the flag at once, so
        // isInitialized is true right after this call.
        prefs.edit().putBoolean(KEY_INITIALIZED, true).apply();
    }

    public void reset() {
        // Clears every key including the fingerprint, so the next initialization draws a new
        // random suffix and therefore yields a different local wallet ID.
        prefs.edit().clear().apply();
    }

    public String getWalletId() {
        // Empty covers both a missing key and the empty string saveFromResponse writes when the
        // server sent no id.
        String id = prefs.getString(KEY_WALLET_ID, "");
        if (id.isEmpty()) {
            // Generate a local placeholder from fingerprint
            String fingerprint = getInstallFingerprint();
            id = "ck_wallet_" + fingerprint.hashCode();
            prefs.edit().putString(KEY_WALLET_ID, id).apply();
        }
        return id;
    }
    /**
     * These defaults match the ones written on the placeholder and saveFromResponse paths, so an
     * unset field and a defaulted field read the same.
     */
    public String getCurrency() { return prefs.getString(KEY_CURRENCY, "AUD"); }
    public String getStatus() { return prefs.getString(KEY_STATUS, "Active"); }
    public boolean isInitialized() { return prefs.getBoolean(KEY_INITIALIZED, false); }
}
