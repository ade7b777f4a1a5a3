/*
 * A bottom-sheet dialog that moves money from one of the user's funded exchange accounts into USDC
 * and then reports the deposit to the app backend. After the view is created, loadAccounts fetches
 * accounts through CoinbaseManager on a single worker thread and posts the results back to the
 * main thread, where they fill the spinner. The spinner selection, the amount field's live fee
 * preview and the Max button all read the shared accounts list and selectedAccount.
 * confirmTransfer validates the input and runs the transfer on the same worker. It then records
 * the deposit, shows the success panel, calls the optional listener and dismisses the sheet after
 * three seconds.
 */
package com.velnevan.app.coinbase;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnevan.app.R;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.ApiService;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * In-app USDC funding dialog.
 *
 * 1. Select source account from user's funded accounts
 * 2. Enter amount (with minimum enforcement)
 * 3. View transfer fee
 * 4. Confirm transfer
 * 5. See progress during processing
 * 6. Success confirmation
 */
public class FundUSDCDialog extends BottomSheetDialogFragment {

    private static final String TAG = "FundUSDCDialog";
    private static final String USDC_CURRENCY = "USDC";
    /**
     * Only confirmTransfer enforces this minimum. The fee preview and the Max button do not check
     * it.
     */
    private static final BigDecimal MIN_AMOUNT = new BigDecimal("1.00");

    /**
     * Called on the main thread after a transfer succeeds. It receives the unrounded plain-string
     * amount and the transfer id, which is empty when the response carries none.
     */
    public interface OnFundSuccessListener {
        void onFundSuccess(String amount, String txHash);
    }

    /** Represents a Coinbase source account */
    private static class CoinbaseAccount {
        /**
         * uuid is an empty string when the account entry has no "uuid". name falls back to the
         * currency code, and balance is always greater than zero for accounts that reach the list.
         */
        final String uuid;
        final String name;
        final String currency;
        final BigDecimal balance;

        CoinbaseAccount(String uuid, String name, String currency, BigDecimal balance) {
            this.uuid = uuid;
            this.name = name;
            this.currency = currency;
            this.balance = balance;
        }
    }

    // UI references
    private Spinner spinnerAccounts;
    private EditText etAmount;
    private TextView tvAvailableBalance;
    private TextView tvFee;
    private TextView tvReceive;
    private TextView tvError;
    private TextView tvProgressMessage;
    private TextView tvSuccessDetails;
    private LinearLayout layoutFee;
    private LinearLayout layoutReceive;
    private LinearLayout layoutProgress;
    private LinearLayout layoutSuccess;
    private View btnConfirm;
    private View btnMax;
    private View btnClose;

    /**
     * Positions in this list match the spinner's adapter positions one for one, so onItemSelected
     * can index it directly.
     */
    private final List<CoinbaseAccount> accounts = new ArrayList<>();
    /**
     * Stays null until the spinner reports a selection, which confirmTransfer and setMaxAmount
     * both check.
     */
    private CoinbaseAccount selectedAccount;
    private OnFundSuccessListener listener;

    /**
     * One thread runs the account load and the transfer in order, so a transfer queued during a
     * load waits behind it. The executor is shut down in onDestroyView.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results from the worker thread are posted through this handler, because views may only be
     * touched on the main thread. The same handler schedules the delayed auto-dismiss.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public void setOnFundSuccessListener(OnFundSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet's container view is looked up when the dialog is shown. The null check leaves
        // the background untouched if that lookup finds nothing.
        dialog.setOnShowListener(d -> {
            View bottomSheet = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackground(null);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fund_usdc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spinnerAccounts = view.findViewById(R.id.spinner_accounts);
        etAmount = view.findViewById(R.id.et_amount);
        tvAvailableBalance = view.findViewById(R.id.tv_available_balance);
        tvFee = view.findViewById(R.id.tv_fee);
        tvReceive = view.findViewById(R.id.tv_receive);
        tvError = view.findViewById(R.id.tv_error);
        tvProgressMessage = view.findViewById(R.id.tv_progress_message);
        tvSuccessDetails = view.findViewById(R.id.tv_success_details);
        layoutFee = view.findViewById(R.id.layout_fee);
        layoutReceive = view.findViewById(R.id.layout_receive);
        layoutProgress = view.findViewById(R.id.layout_progress);
        layoutSuccess = view.findViewById(R.id.layout_success);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        btnMax = view.findViewById(R.id.btn_max);
        btnClose = view.findViewById(R.id.btn_close);

        // These clicks only start UI-thread actions. Network work begins inside confirmTransfer
        // and loadAccounts.
        btnConfirm.setOnClickListener(v -> confirmTransfer());
        btnMax.setOnClickListener(v -> setMaxAmount());
        btnClose.setOnClickListener(v -> dismiss());

        // Live fee estimation as user types
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Runs on every edit, including the text written by setMaxAmount, so the fee and
                // receive rows always follow the field's current contents.
                updateFeeEstimate(s.toString());
            }
        });

        // Spinner selection listener
        spinnerAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check guards against a selection event whose position has no matching
                // entry in accounts.
                if (position >= 0 && position < accounts.size()) {
                    selectedAccount = accounts.get(position);
                    tvAvailableBalance.setText("Available: $" + formatNumber(selectedAccount.balance));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Load accounts
        loadAccounts();
    }

    private void loadAccounts() {
        showProgress("Loading accounts...");
        executor.execute(() -> {
            try {
                // requireContext throws if the fragment has already been detached. The catch below
                // handles that case, and its posted callback then returns at the isAdded check.
                CoinbaseManager cb = CoinbaseManager.getInstance(requireContext());
                String response = cb.getAccounts();
                JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                JsonArray accountsArray = json.has("accounts")
                        ? json.getAsJsonArray("accounts") : new JsonArray();

                // The list is cleared and refilled in place, so the spinner adapter built below
                // always mirrors the latest response.
                accounts.clear();
                for (JsonElement el : accountsArray) {
                    JsonObject acc = el.getAsJsonObject();
                    JsonObject available = acc.has("available_balance")
                            ? acc.getAsJsonObject("available_balance") : null;
                    // Entries without an available_balance object are skipped rather than treated
                    // as empty.
                    if (available == null) continue;

                    String currency = available.has("currency")
                            ? available.get("currency").getAsString() : "";
                    String value = available.has("value")
                            ? available.get("value").getAsString() : "0";
                    // A non-numeric "value" throws NumberFormatException here. The outer catch
                    // then aborts the whole load and shows the error, so no partial list is
                    // displayed.
                    BigDecimal bal = new BigDecimal(value);

                    // Only strictly positive balances are kept. For example, "0" and "0.00" are
                    // dropped, while "0.0001" is kept.
                    if (bal.compareTo(BigDecimal.ZERO) > 0) {
                        accounts.add(new CoinbaseAccount(
                                acc.has("uuid") ? acc.get("uuid").getAsString() : "",
                                acc.has("name") ? acc.get("name").getAsString() : currency,
                                currency,
                                bal
                        ));
                    }
                }

                mainHandler.post(() -> {
                    // The dialog may have been dismissed while the request ran. Returning here
                    // avoids touching released views or calling requireContext on a detached
                    // fragment.
                    if (!isAdded()) return;
                    hideProgress();

                    if (accounts.isEmpty()) {
                        showError("No funded accounts found in Coinbase.");
                        // With no funded accounts there is nothing to transfer from, so confirm
                        // stays disabled for the life of the dialog.
                        btnConfirm.setEnabled(false);
                        return;
                    }

                    // Setup spinner adapter
                    List<String> labels = new ArrayList<>();
                    for (CoinbaseAccount a : accounts) {
                        // A label reads, for example, "Main (12.35 USDC)" for a balance of 12.345,
                        // because formatNumber rounds half up to two places.
                        labels.add(a.name + " (" + formatNumber(a.balance) + " " + a.currency + ")");
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            requireContext(), android.R.layout.simple_spinner_item, labels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerAccounts.setAdapter(adapter);

                    // Pre-select USDC account if available
                    for (int i = 0; i < accounts.size(); i++) {
                        // The first USDC account found wins. If there is none, the spinner keeps
                        // its default first position.
                        if (USDC_CURRENCY.equals(accounts.get(i).currency)) {
                            spinnerAccounts.setSelection(i);
                            break;
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Failed to load accounts", e);
                mainHandler.post(() -> {
                    if (!isAdded()) return;
                    hideProgress();
                    showError("Failed to load accounts: " + e.getMessage());
                });
            }
        });
    }

    private void updateFeeEstimate(String amountStr) {
        // A lone "." or an empty field means the user is still typing, so both preview rows are
        // hidden instead of showing an error.
        if (amountStr.isEmpty() || amountStr.equals(".")) {
            layoutFee.setVisibility(View.GONE);
            layoutReceive.setVisibility(View.GONE);
            return;
        }
        try {
            BigDecimal amount = new BigDecimal(amountStr);
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                layoutFee.setVisibility(View.GONE);
                layoutReceive.setVisibility(View.GONE);
                return;
            }

            // Flat fee estimate of 0.01
            BigDecimal fee = new BigDecimal("0.01");
            // This is a flat preview only. For an amount of "5", the fee shows "~$0.01" and the
            // receive row shows "4.99 USDC".
            BigDecimal receive = amount.subtract(fee);
            // Amounts below the fee are clamped. For example, "0.005" would give -0.005, so the
            // receive row shows "0.00 USDC".
            if (receive.compareTo(BigDecimal.ZERO) < 0) receive = BigDecimal.ZERO;

            tvFee.setText("~$" + formatNumber(fee));
            tvReceive.setText(formatNumber(receive) + " USDC");
            layoutFee.setVisibility(View.VISIBLE);
            layoutReceive.setVisibility(View.VISIBLE);
        } catch (NumberFormatException e) {
            layoutFee.setVisibility(View.GONE);
            layoutReceive.setVisibility(View.GONE);
        }
    }

    private void setMaxAmount() {
        if (selectedAccount != null) {
            // Subtract estimated fee
            BigDecimal max = selectedAccount.balance;
            if (USDC_CURRENCY.equals(selectedAccount.currency)) {
                // The fee is reserved only for USDC accounts. A USDC balance of 25.50 fills 25.49,
                // while a 0.5 balance in another currency fills 0.5 unchanged.
                max = max.subtract(new BigDecimal("0.01")); // reserve fee
            }
            // If the balance is 0.01 USDC or less, the result is not positive and the field is
            // left as it was.
            if (max.compareTo(BigDecimal.ZERO) > 0) {
                etAmount.setText(max.toPlainString());
                // This moves the cursor to the end of the newly inserted text.
                etAmount.setSelection(etAmount.getText().length());
            }
        }
    }

    private void confirmTransfer() {
        // Validate inputs
        if (selectedAccount == null) {
            showError("Please select an account");
            return;
        }

        String amountStr = etAmount.getText().toString().trim();
        if (amountStr.isEmpty()) {
            showError("Please enter an amount");
            return;
        }

        BigDecimal amount;
        try {
            amount = new BigDecimal(amountStr);
        } catch (NumberFormatException e) {
            showError("Invalid amount");
            return;
        }

        // compareTo ignores scale, so "1" and "1.0" both pass, while "0.99" is rejected.
        if (amount.compareTo(MIN_AMOUNT) < 0) {
            showError("Minimum amount is $" + MIN_AMOUNT.toPlainString());
            return;
        }

        // An amount equal to the balance is accepted here. For USDC this is one cent more than the
        // Max button fills in.
        if (amount.compareTo(selectedAccount.balance) > 0) {
            showError("Insufficient balance");
            return;
        }

        // Show progress
        showProgress("Transferring " + formatNumber(amount) + " " + selectedAccount.currency + "...");
        btnConfirm.setEnabled(false);
        // Any earlier validation message is cleared once the transfer actually starts.
        tvError.setVisibility(View.GONE);
        // The worker keeps to the account confirmed here; the spinner can change while it runs.
        final CoinbaseAccount account = selectedAccount;

        executor.execute(() -> {
            try {
                CoinbaseManager cb = CoinbaseManager.getInstance(requireContext());

                // Execute the transfer via Coinbase
                String transferResult = cb.transfer(
                        "withdraw",
                        amount.toPlainString(),
                        account.currency,
                        account.uuid
                );

                Log.d(TAG, "Transfer result: " + transferResult);

                // Parse result to get transaction hash
                JsonObject result = JsonParser.parseString(transferResult).getAsJsonObject();
                // txHash stays empty unless the response has a "success" object carrying an "id".
                // Both the backend record and the success text cope with the empty value.
                String txHash = "";
                if (result.has("success")) {
                    JsonObject success = result.getAsJsonObject("success");
                    txHash = success.has("id") ? success.get("id").getAsString() : "";
                }

                final String finalTxHash = txHash;
                final String finalAmount = formatNumber(amount) + " " + account.currency;

                // Notify the backend of the deposit
                notifyBackendDeposit(amount.toPlainString(), account.currency, finalTxHash);

                mainHandler.post(() -> {
                    if (!isAdded()) return;
                    showSuccess(finalAmount, finalTxHash);
                    if (listener != null) {
                        // The listener receives the unrounded amount, while the panel shows the
                        // two-decimal form. For example, an amount of 2.345 is passed as "2.345"
                        // but shown as "2.35 USDC".
                        listener.onFundSuccess(amount.toPlainString(), finalTxHash);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Transfer failed", e);
                mainHandler.post(() -> {
                    if (!isAdded()) return;
                    hideProgress();
                    // Re-enabling confirm lets the user retry after a failed transfer. Failed
                    // loads leave the button state as it was.
                    btnConfirm.setEnabled(true);
                    showError("Transfer failed: " + e.getMessage());
                });
            }
        });
    }

    private void notifyBackendDeposit(String amount, String currency, String txHash) {
        try {
            // Notify our backend to track the deposit
            ApiService api = ApiClient.get();
            api.recordCryptoDeposit(amount, currency, txHash, "coinbase")
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            Log.d(TAG, "Backend notified: " + response.code());
                        }
                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            // A failure is only logged, and the deposit is not retried.
                            Log.w(TAG, "Backend notification failed (non-critical): " + t.getMessage());
                        }
                    });
        } catch (Exception e) {
            Log.w(TAG, "Backend notification error (non-critical): " + e.getMessage());
        }
    }

    /**
     * Confirm is hidden while work is in progress, so a second transfer cannot be started from the
     * UI until hideProgress runs.
     */
    private void showProgress(String message) {
        layoutProgress.setVisibility(View.VISIBLE);
        layoutSuccess.setVisibility(View.GONE);
        tvProgressMessage.setText(message);
        btnConfirm.setVisibility(View.GONE);
    }

    /**
     * This restores the confirm button but leaves the success panel hidden, because showProgress
     * already hid it.
     */
    private void hideProgress() {
        layoutProgress.setVisibility(View.GONE);
        btnConfirm.setVisibility(View.VISIBLE);
    }

    private void showSuccess(String amount, String txHash) {
        layoutProgress.setVisibility(View.GONE);
        layoutSuccess.setVisibility(View.VISIBLE);
        tvSuccessDetails.setText(amount + " received"
                + (txHash.isEmpty() ? "" : "\nTx: " + txHash.substring(0, Math.min(txHash.length(), 16)) + "..."));
        btnConfirm.setVisibility(View.GONE);

        // Auto-dismiss after 3 seconds
        mainHandler.postDelayed(() -> {
            if (isAdded()) dismiss();
        }, 3000);
    }

    private void showError(String message) {
        tvError.setText(message);
        tvError.setVisibility(View.VISIBLE);
    }

    private String formatNumber(BigDecimal value) {
        // A null value is shown as "0.00" instead of throwing.
        if (value == null) return "0.00";
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // shutdownNow interrupts any running load or transfer. Results that still get posted are
        // ignored through their isAdded checks.
        executor.shutdownNow();
    }
}
