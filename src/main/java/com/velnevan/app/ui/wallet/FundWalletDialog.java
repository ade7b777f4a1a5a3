package com.velnevan.app.ui.wallet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velnevan.app.R;
import com.velnevan.app.api.ApiClient;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog for selecting a top-up amount and funding the wallet.
 */
public class FundWalletDialog extends DialogFragment {

    /**
     * Holds the last chip tap or the parsed custom text. Zero or less means no usable amount, and
     * the Fund button refuses it.
     */
    private double selectedAmount = 0;
    private OnFundCompleteListener listener;

    public void setOnFundCompleteListener(OnFundCompleteListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_fund_wallet, null);

        ChipGroup chipGroup = view.findViewById(R.id.chip_group_amounts);
        TextInputEditText etCustom = view.findViewById(R.id.et_custom_amount);

        double[] amounts = {10, 20, 50, 100};
        int[] chipIds = {R.id.chip_10, R.id.chip_20, R.id.chip_50, R.id.chip_100};
        for (int i = 0; i < chipIds.length; i++) {
            Chip chip = view.findViewById(chipIds[i]);
            final double amount = amounts[i];
            chip.setOnClickListener(v -> {
                selectedAmount = amount;
                // Clearing the field fires afterTextChanged with empty text while this chip is
                // checked, which is ignored below, so the chip's amount survives.
                etCustom.getText().clear();
            });
        }

        // Custom amount -> auto-clear chip selection
        etCustom.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text keeps a checked chip's amount; with no chip checked, an erased
                // amount leaves none, so Fund asks for one.
                if (s.length() == 0 && chipGroup.getCheckedChipId() == View.NO_ID) {
                    selectedAmount = 0;
                } else if (s.length() > 0) {
                    chipGroup.clearCheck();
                    try {
                        selectedAmount = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        // Unparseable text such as "." sets zero, so Fund prompts instead of
                        // sending an earlier amount.
                        selectedAmount = 0;
                    }
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton("Fund", null) // override below
                .setNegativeButton("Cancel", null)
                .create();

        // The button's click is replaced after show because getButton is only usable then. The
        // default handler would dismiss the dialog even on a missing amount or a failed request.
        dialog.setOnShowListener(d -> {
            Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveBtn.setOnClickListener(v -> {
                if (selectedAmount <= 0) {
                    Toast.makeText(requireContext(), "Please select or enter an amount", Toast.LENGTH_SHORT).show();
                    return;
                }
                // One payment at a time: the button comes back only when one fails.
                positiveBtn.setEnabled(false);
                processTopUp(selectedAmount, dialog);
            });
        });

        return dialog;
    }

    /**
     * Dismisses and notifies the listener only on a 2xx response. Errors and network failures
     * leave the dialog open for another try. The toasts use the dialog's context, which stays
     * valid when the dialog was cancelled before the answer.
     */
    private void processTopUp(double amount, Dialog dialog) {
        Map<String, Object> body = new HashMap<>();
        body.put("amount", amount);
        body.put("currency", "USD");
        body.put("type", "wallet_topup");
        body.put("description", "Wallet top-up via VelneVan app");

        ApiClient.get().processPayment(body).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    // Two decimals, e.g. 12.5 shows as "$12.50".
                    Toast.makeText(dialog.getContext(), String.format("$%.2f added to your wallet!", amount), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    if (listener != null) listener.onFundComplete();
                } else {
                    Toast.makeText(dialog.getContext(), "Funding failed. Please try again.", Toast.LENGTH_SHORT).show();
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Toast.makeText(dialog.getContext(), "Network error. Please check your connection.", Toast.LENGTH_SHORT).show();
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }

    /**
     * Called once per successful top-up, after the dialog is dismissed.
     */
    public interface OnFundCompleteListener {
        void onFundComplete();
    }
}
