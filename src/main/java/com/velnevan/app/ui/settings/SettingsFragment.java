/*
 * Shows the signed-in user's profile and wallet details, and lets the user log out. The profile
 * comes from an asynchronous API call whose untyped body parseUserProfile reads as a map. The
 * wallet fields are filled at once from the shared WalletManager instance. Logout resets the
 * wallet, then calls the logout endpoint. Whatever the outcome, it clears the saved token and
 * restarts the app at the login screen in a new task.
 */
package com.velnevan.app.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnevan.app.LoginActivity;
import com.velnevan.app.R;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.sudo.WalletManager;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settings Screen
 * Displays user profile, wallet settings, and logout
 */
public class SettingsFragment extends Fragment {

    // User Profile Views
    private TextView userEmail;
    private TextView userName;
    private TextView userPhone;

    // Wallet Settings Views
    private TextInputEditText walletIdInput;
    private TextInputEditText walletCurrencyInput;
    private TextInputEditText walletStatusInput;

    // Buttons
    private Button logoutBtn;

    // Wallet Manager
    private WalletManager walletManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The wallet manager and every view must be assigned before the two load methods run,
        // since both write straight into these fields.
        super.onViewCreated(view, savedInstanceState);

        // Initialize wallet manager
        walletManager = WalletManager.getInstance(requireContext());

        // Initialize views
        userEmail = view.findViewById(R.id.settings_email);
        userName = view.findViewById(R.id.settings_name);
        userPhone = view.findViewById(R.id.settings_phone);
        walletIdInput = view.findViewById(R.id.settings_wallet_id);
        walletCurrencyInput = view.findViewById(R.id.settings_wallet_currency);
        walletStatusInput = view.findViewById(R.id.settings_wallet_status);
        logoutBtn = view.findViewById(R.id.btn_logout);

        // Load user profile
        loadUserProfile();

        // Load wallet settings
        loadWalletSettings();

        // Setup logout button
        logoutBtn.setOnClickListener(v -> performLogout());

        // Prevent editing wallet ID
        walletIdInput.setEnabled(false);
    }

    /**
     * On an error response or network failure, only the email and name fields are overwritten; the
     * phone field keeps its layout text.
     */
    private void loadUserProfile() {
        // Fetch user profile from the API
        ApiClient.get().getProfile().enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful() && response.body() != null) {
                    parseUserProfile(response.body());
                } else {
                    userEmail.setText("Unable to load profile");
                    userName.setText("");
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                userEmail.setText("Network error");
                userName.setText("");
            }
        });
    }

    /**
     * If the body is not a map, nothing on screen changes.
     */
    @SuppressWarnings("unchecked")
    private void parseUserProfile(Object body) {
        if (body instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) body;

            // Check for nested user object first
            Object userData = data.get("data");
            // A response such as {"data":{"email":"a@b"}} is read from the inner object, while a
            // flat {"email":"a@b"} is read directly.
            if (userData instanceof Map) {
                data = (Map<String, Object>) userData;
            }

            // Extract user info
            Object email = data.get("email");
            Object firstName = data.get("first_name");
            Object lastName = data.get("last_name");
            Object phone = data.get("phone");

            // Also try other common phone field names
            if (phone == null) phone = data.get("phone_number");
            // The first non-null key wins, even if its value is blank. So
            // {"phone":"","mobile":"123"} stops at the empty phone value and shows the no-number
            // text.
            if (phone == null) phone = data.get("mobile");
            if (phone == null) phone = data.get("telephone");

            // Set email
            userEmail.setText(email != null ? email.toString() : "Unknown");

            // Set name
            if (firstName != null || lastName != null) {
                // Missing parts become empty strings and trim removes the extra space. For
                // example, first_name "Ana" with no last_name gives "Ana".
                String fullName = ((firstName != null ? firstName.toString() : "") + " " +
                                   (lastName != null ? lastName.toString() : "")).trim();
                userName.setText(fullName);
            } else {
                userName.setText("");
            }

            // Set phone number
            if (phone != null && !phone.toString().trim().isEmpty()) {
                // Both branches make the phone row visible, so it shows either the number or a
                // placeholder.
                userPhone.setText("📱 " + phone.toString());
                userPhone.setVisibility(View.VISIBLE);
            } else {
                userPhone.setText("📱 No phone number on file");
                userPhone.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads synchronously from the wallet manager and shows the values exactly as it returns them.
     */
    private void loadWalletSettings() {
        // Load wallet settings from the wallet manager
        walletIdInput.setText(walletManager.getWalletId());
        walletCurrencyInput.setText(walletManager.getCurrency());
        walletStatusInput.setText(walletManager.getStatus());
    }

    /**
     * The wallet is reset before the network call, so local wallet state is cleared even if the
     * logout request never completes.
     */
    private void performLogout() {
        // Reset wallet state
        walletManager.reset();
        // Kept for the callbacks, which can run after this screen has been closed.
        Activity activity = requireActivity();

        // Call logout API
        ApiClient.get().logout().enqueue(new Callback<Object>() {
            // Both callbacks lead to the same local logout, so the server's answer does not affect
            // what the user sees.
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Navigate to login regardless of API response
                completeLogout(activity);
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Navigate to login anyway
                completeLogout(activity);
            }
        });
    }

    /**
     * Uses the activity captured before the request, because requireActivity could throw once this
     * fragment is detached.
     */
    private void completeLogout(Activity activity) {
        // Clear saved auth token
        ApiClient.clearSavedToken(activity);

        // Return to login in a fresh task
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the current task, so Back from the
        // login screen cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
