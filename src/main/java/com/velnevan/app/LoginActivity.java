/*
 * Runs a sign-in screen with three modes in one layout: login, a registration form, and entry of a
 * one-time code. It switches between them by showing and hiding view groups. Each submit action
 * checks its text fields, and login and registration also add device details. It then sends an
 * asynchronous request through ApiClient. Each callback hides the spinner and either shows an
 * error or passes the body on, ending in handleAuthResponse, which pulls out a token, stores it
 * and opens MainActivity. isRegisterMode and pendingUserId carry the mode through the
 * saved-instance bundle, and a saved token found at start skips the screen entirely.
 */
package com.velnevan.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnevan.app.api.ApiClient;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Native Android login screen that authenticates via the CK API.
 * On successful login, stores the token and launches MainActivity.
 * Also allows self-registration.
 * After registration with verification_required, user enters OTP to verify phone.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * These are bound in onCreate after the saved-token check, so when that check opens
     * MainActivity they are never assigned, and no listener is registered either.
     */
    private TextInputEditText emailInput, passwordInput;
    private TextInputEditText firstNameInput, lastNameInput, phoneInput, countryCodeInput;
    private TextInputEditText otpInput;
    private MaterialButton loginBtn, registerBtn, verifyBtn;
    private MaterialButton backToLoginBtn, backToRegisterBtn;
    private TextView errorText, subtitleText;
    private ProgressBar loading;
    private LinearLayout registerFields, otpSection;

    /**
     * The register button reads this to decide whether its press reveals the form or submits it.
     */
    private boolean isRegisterMode = false;
    /**
     * While non-null, the OTP step is active. The value is sent as user_id when verifying, and it
     * lets a 429 reply to registration reopen the OTP step.
     */
    private String pendingUserId = null; // Set after register returns verification_required

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If already logged in, skip to main
        String savedToken = ApiClient.getSavedToken(this);
        // An empty saved token counts as none. The token is installed on the client before
        // MainActivity starts so its requests carry it, and the return skips setContentView and
        // all view binding.
        if (savedToken != null && !savedToken.isEmpty()) {
            ApiClient.setAuthToken(savedToken);
            launchMain();
            return;
        }

        // Restore state when recreated; a rotation keeps this instance (configChanges in the
        // manifest), so a request in flight answers the screen that is shown.
        if (savedInstanceState != null) {
            pendingUserId = savedInstanceState.getString("pendingUserId");
            isRegisterMode = savedInstanceState.getBoolean("isRegisterMode", false);
        }

        // The layout must be set before the findViewById calls below, or each lookup returns null.
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.input_email);
        passwordInput = findViewById(R.id.input_password);
        firstNameInput = findViewById(R.id.input_first_name);
        lastNameInput = findViewById(R.id.input_last_name);
        phoneInput = findViewById(R.id.input_phone);
        countryCodeInput = findViewById(R.id.input_country_code);
        otpInput = findViewById(R.id.input_otp);
        registerFields = findViewById(R.id.register_fields);
        otpSection = findViewById(R.id.otp_section);
        loginBtn = findViewById(R.id.btn_login);
        registerBtn = findViewById(R.id.btn_register);
        verifyBtn = findViewById(R.id.btn_verify);
        backToLoginBtn = findViewById(R.id.btn_back_to_login);
        backToRegisterBtn = findViewById(R.id.btn_back_to_register);
        errorText = findViewById(R.id.login_error);
        subtitleText = findViewById(R.id.txt_subtitle);
        loading = findViewById(R.id.login_loading);

        loginBtn.setOnClickListener(v -> attemptLogin());

        // One button has two roles: the first press reveals the registration fields and hides
        // login, and a later press, with isRegisterMode true, submits the form.
        registerBtn.setOnClickListener(v -> {
            if (!isRegisterMode) {
                isRegisterMode = true;
                registerFields.setVisibility(View.VISIBLE);
                subtitleText.setText("Create your account");
                registerBtn.setText("Create Account");
                loginBtn.setVisibility(View.GONE);
            } else {
                attemptRegister();
            }
        });

        verifyBtn.setOnClickListener(v -> attemptVerifyOtp());

        // Both back buttons are null-checked here and in showOtpSection, so the layout may leave
        // them out; the other views are used without checks.
        if (backToLoginBtn != null) {
            // This returns to plain login and clears register mode but keeps pendingUserId, so a
            // later 429 on registration can still reopen the OTP step.
            backToLoginBtn.setOnClickListener(v -> {
                isRegisterMode = false;
                registerFields.setVisibility(View.GONE);
                otpSection.setVisibility(View.GONE);
                subtitleText.setText("Sign in to your account");
                registerBtn.setText("Don't have an account? Register");
                registerBtn.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.VISIBLE);
                backToLoginBtn.setVisibility(View.GONE);
                backToRegisterBtn.setVisibility(View.GONE);
                hideError();
            });
        }
        if (backToRegisterBtn != null) {
            // This leaves the OTP step for the form again and keeps pendingUserId, so resubmitting
            // and getting a 429 leads back to code entry.
            backToRegisterBtn.setOnClickListener(v -> {
                otpSection.setVisibility(View.GONE);
                registerFields.setVisibility(View.VISIBLE);
                subtitleText.setText("Create your account");
                registerBtn.setText("Create Account");
                registerBtn.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.GONE);
                backToRegisterBtn.setVisibility(View.GONE);
                backToLoginBtn.setVisibility(View.VISIBLE);
                hideError();
            });
        }

        // Restore UI state after recreation
        if (pendingUserId != null) {
            // A pending user id wins over register mode, so a recreation during OTP entry returns
            // to the OTP step rather than the form.
            showOtpSection();
        } else if (isRegisterMode) {
            // These are the same view changes the register button makes on its first press.
            registerFields.setVisibility(View.VISIBLE);
            subtitleText.setText("Create your account");
            registerBtn.setText("Create Account");
            loginBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null pendingUserId is stored as null and read back as null, so no OTP step is restored
        // for it.
        outState.putString("pendingUserId", pendingUserId);
        outState.putBoolean("isRegisterMode", isRegisterMode);
    }

    private void attemptLogin() {
        // getText() may return null, so each read falls back to the empty string before trimming.
        String email = emailInput.getText() != null ? emailInput.getText().toString().trim() : "";
        String password = passwordInput.getText() != null ? passwordInput.getText().toString().trim() : "";

        if (email.isEmpty() || password.isEmpty()) {
            showError("Please enter email and password");
            return;
        }

        // The spinner is turned on and the buttons are disabled before the request is queued, so a
        // second tap cannot send it twice. Every callback path turns the spinner off first.
        setLoading(true);
        hideError();

        Map<String, String> creds = new HashMap<>();
        creds.put("email", email);
        creds.put("password", password);

        // Device info fields
        Map<String, String> deviceInfo = getDeviceInfo();
        // The device keys are added after the credentials and would overwrite any key with the
        // same name, but getDeviceInfo uses none of these keys.
        creds.putAll(deviceInfo);

        // On Android, Retrofit's enqueue delivers callbacks on the main thread, so they may change
        // views directly.
        ApiClient.get().login(creds).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                setLoading(false);
                Log.d("CK_AUTH", "Login response: code=" + response.code());
                // A 2xx reply with a null body takes the error branch. For example, a 204 has no
                // error body, so the user sees just "HTTP 204".
                if (response.isSuccessful() && response.body() != null) {
                    handleAuthResponse(response.body());
                } else {
                    String errorMsg = extractErrorMessage(response);
                    Log.e("CK_AUTH", "Login failed: " + errorMsg);
                    showError(errorMsg);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                setLoading(false);
                Log.e("CK_AUTH", "Login network error", t);
                // The simple class name keeps the text useful when getMessage() returns null.
                showError("Network error: " + t.getClass().getSimpleName() + " - " + t.getMessage());
            }
        });
    }

    private void attemptRegister() {
        String firstName = firstNameInput.getText() != null ? firstNameInput.getText().toString().trim() : "";
        String lastName = lastNameInput.getText() != null ? lastNameInput.getText().toString().trim() : "";
        String phone = phoneInput.getText() != null ? phoneInput.getText().toString().trim() : "";
        String countryCode = countryCodeInput.getText() != null ? countryCodeInput.getText().toString().trim() : "";
        String email = emailInput.getText() != null ? emailInput.getText().toString().trim() : "";
        String password = passwordInput.getText() != null ? passwordInput.getText().toString().trim() : "";

        // The checks run in order and stop at the first failure, so only one error is shown at a
        // time.
        if (firstName.isEmpty() || lastName.isEmpty() || phone.isEmpty() || countryCode.isEmpty()) {
            showError("Please fill in all fields");
            return;
        }
        if (email.isEmpty() || password.isEmpty()) {
            showError("Please enter email and password");
            return;
        }
        // The length rule applies to the trimmed text: " abc12345 " trims to 8 characters and
        // passes.
        if (password.length() < 8) {
            showError("Password must be at least 8 characters");
            return;
        }

        setLoading(true);
        hideError();

        Map<String, String> userData = new HashMap<>();
        userData.put("first_name", firstName);
        userData.put("last_name", lastName);
        userData.put("phone", phone);
        userData.put("country_code", countryCode);
        userData.put("email", email);
        userData.put("password", password);

        // Device info fields
        Map<String, String> deviceInfo = getDeviceInfo();
        userData.putAll(deviceInfo);

        ApiClient.get().register(userData).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                setLoading(false);
                Log.d("CK_AUTH", "Register response: code=" + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    handleRegisterResponse(response.body());
                } else {
                    // If register returns 429 but we already have a pendingUserId,
                    // user needs to complete OTP verification — show the OTP section
                    if (pendingUserId != null && response.code() == 429) {
                        // This shows the code entry again without requesting a new code, and
                        // verification reuses the stored pendingUserId.
                        showOtpSection();
                        showError("OTP already sent. Check your phone.");
                        return;
                    }
                    String errorMsg = extractErrorMessage(response);
                    Log.e("CK_AUTH", "Register failed: " + errorMsg);
                    showError(errorMsg);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                setLoading(false);
                Log.e("CK_AUTH", "Register network error", t);
                showError("Network error: " + t.getClass().getSimpleName() + " - " + t.getMessage());
            }
        });
    }

    /**
     * The body is Gson's untyped result, where a JSON object becomes a Map, hence the instanceof
     * checks before each cast. The OTP step needs data.verification_required to be boolean true
     * and data.user_id to be a string. A numeric user_id arrives as a Double, for example, so it
     * skips the OTP step and goes to handleAuthResponse.
     */
    @SuppressWarnings("unchecked")
    private void handleRegisterResponse(Object body) {
        // Check for verification_required in the response
        if (body instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) body;
            Object dataObj = map.get("data");
            if (dataObj instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) dataObj;
                Object verRequired = data.get("verification_required");
                Object userId = data.get("user_id");
                if (Boolean.TRUE.equals(verRequired) && userId instanceof String) {
                    // Show OTP section
                    pendingUserId = (String) userId;
                    showOtpSection();
                    showError("OTP sent to your phone. Enter the code below.");
                    return;
                }
            }
            // No verification required — try to log in with token if available
            handleAuthResponse(body);
        } else {
            // This is reached when the reply body is a JSON array or primitive rather than an
            // object.
            showError("Registration succeeded but unexpected response.");
        }
    }

    /**
     * Both submit buttons are hidden, so from here only verify and the back buttons can be
     * pressed.
     */
    private void showOtpSection() {
        registerFields.setVisibility(View.GONE);
        otpSection.setVisibility(View.VISIBLE);
        registerBtn.setVisibility(View.GONE);
        loginBtn.setVisibility(View.GONE);
        subtitleText.setText("Verify your phone");
        if (backToLoginBtn != null)
            backToLoginBtn.setVisibility(View.VISIBLE);
        if (backToRegisterBtn != null)
            backToRegisterBtn.setVisibility(View.VISIBLE);
    }

    private void attemptVerifyOtp() {
        String otp = otpInput.getText() != null ? otpInput.getText().toString().trim() : "";

        if (otp.isEmpty()) {
            showError("Please enter the OTP code");
            return;
        }

        // The request body needs user_id, so there is nothing to send without it.
        if (pendingUserId == null) {
            showError("Session expired. Please register again.");
            return;
        }

        setLoading(true);
        hideError();

        Map<String, String> verifyData = new HashMap<>();
        verifyData.put("user_id", pendingUserId);
        verifyData.put("otp", otp);

        // A successful reply is handled like a login reply: if handleAuthResponse finds a token,
        // this screen finishes.
        ApiClient.get().verifyOtp(verifyData).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                setLoading(false);
                if (response.isSuccessful() && response.body() != null) {
                    handleAuthResponse(response.body());
                } else {
                    String errorMsg = extractErrorMessage(response);
                    showError("Invalid OTP: " + errorMsg);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                setLoading(false);
                // Unlike login and registration, only the exception message is shown here, which
                // may read "null".
                showError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Lookup order is top-level token, then data.token, then data.access_token, then top-level
     * access_token, and the first string found wins. For example,
     * {"data":{"access_token":"a"},"access_token":"b"} yields "a". Values that are not strings,
     * such as numbers, are skipped.
     */
    @SuppressWarnings("unchecked")
    private void handleAuthResponse(Object body) {
        String token = null;
        if (body instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) body;
            // Check top-level "token" first
            Object t = map.get("token");
            if (t instanceof String) token = (String) t;
            // Fallback: check nested data object
            if (token == null) {
                Object data = map.get("data");
                if (data instanceof Map) {
                    Map<String, Object> dataMap = (Map<String, Object>) data;
                    Object dt = dataMap.get("token");
                    if (dt instanceof String) token = (String) dt;
                    if (token == null) {
                        Object dat = dataMap.get("access_token");
                        if (dat instanceof String) token = (String) dat;
                    }
                }
            }
            if (token == null) {
                Object at = map.get("access_token");
                if (at instanceof String) token = (String) at;
            }
        }

        // The token is set on the client for this process and saved for the next start, where
        // onCreate reads it back. An empty string is treated as missing and shows the error.
        if (token != null && !token.isEmpty()) {
            ApiClient.setAuthToken(token);
            ApiClient.saveToken(this, token);
            launchMain();
        } else {
            showError("Login succeeded but no token received.");
        }
    }

    /**
     * Device info fields sent along with auth requests.
     */
    private Map<String, String> getDeviceInfo() {
        // Four keys are always present. app_version falls back to a fixed string when the package
        // lookup throws or versionName is null.
        Map<String, String> info = new HashMap<>();
        info.put("device_os", "Android " + Build.VERSION.RELEASE);
        info.put("device_type", "mobile");
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            info.put("app_version", version != null ? version : "3.1.0");
        } catch (Exception e) {
            info.put("app_version", "3.1.0");
        }
        info.put("device_browser", "WebView");
        return info;
    }

    /**
     * finish() removes the login screen from the back stack, so Back from MainActivity does not
     * return here.
     */
    private void launchMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Only the buttons are toggled; the text fields stay editable during a request.
     */
    private void setLoading(boolean isLoading) {
        loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        loginBtn.setEnabled(!isLoading);
        registerBtn.setEnabled(!isLoading);
        verifyBtn.setEnabled(!isLoading);
    }

    private void showError(String msg) {
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
    }

    /** Extract meaningful error message from API error response body */
    private String extractErrorMessage(Response<?> response) {
        // The result always starts with "HTTP <code>". It then adds a string "error" field, or
        // else a string "message" field, or else the raw body after a dash. For example, a 401
        // with {"message":"Bad"} gives "HTTP 401: Bad".
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP ").append(response.code());
        try {
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                // string() consumes the body, so it is read once and the raw text is kept for the
                // log and the fallbacks.
                String raw = errorBody.string();
                Log.e("CK_AUTH", "Error body raw: " + raw);
                // Parse JSON error body to extract "error" or "message" field
                Gson gson = new Gson();
                @SuppressWarnings("unchecked")
                Map<String, Object> errorMap = gson.fromJson(raw, Map.class);
                if (errorMap != null) {
                    Object err = errorMap.get("error");
                    if (err instanceof String) {
                        sb.append(": ").append(err);
                    } else {
                        Object msg = errorMap.get("message");
                        if (msg instanceof String) {
                            sb.append(": ").append(msg);
                        } else {
                            sb.append(" — ").append(raw);
                        }
                    }
                } else {
                    sb.append(" — ").append(raw);
                }
            }
        } catch (Exception e) {
            sb.append(" (parse error: ").append(e.getMessage()).append(")");
        }
        return sb.toString();
    }
}
