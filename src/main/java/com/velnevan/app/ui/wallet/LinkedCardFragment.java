/*
 * Lets the user link one payment card, keeping only the number's last four digits, the cardholder
 * name and the expiry in a private SharedPreferences file. On view creation it trims older stored
 * data, then shows either the saved card or the add-card container, depending on whether a number
 * is stored. Saving validates the inputs, writes the reduced record and shows it; removing clears
 * the file and switches back.
 */
package com.velnevan.app.ui.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velnevan.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Manages the linked credit/debit card for wallet funding.
 * Card data is stored locally in SharedPreferences.
 */
public class LinkedCardFragment extends Fragment {

    private static final String TAG = "LinkedCardFragment";
    /**
     * WalletFragment reads this file name and the "card_number" key directly, so a rename here
     * needs the same change there.
     */
    private static final String PREFS_NAME = "velnevan_linked_card";

    private TextInputEditText inputCardNumber;
    private TextInputEditText inputCardholder;
    private TextInputEditText inputExpiry;
    private TextInputEditText inputCvv;
    private MaterialButton btnSave;
    private MaterialButton btnRemove;
    private View cardDetailsContainer;
    private View noCardContainer;

    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_linked_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This is set before reduceStoredCardData and hasLinkedCard, which both read it; trimming
        // runs first so the saved view only sees reduced data.
        prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        reduceStoredCardData();

        inputCardNumber = view.findViewById(R.id.input_card_number);
        inputCardholder = view.findViewById(R.id.input_cardholder_name);
        inputExpiry = view.findViewById(R.id.input_expiry);
        inputCvv = view.findViewById(R.id.input_cvv);
        btnSave = view.findViewById(R.id.btn_save_card);
        btnRemove = view.findViewById(R.id.btn_remove_card);
        cardDetailsContainer = view.findViewById(R.id.card_details_container);
        noCardContainer = view.findViewById(R.id.no_card_container);

        if (hasLinkedCard()) {
            showExistingCard();
        } else {
            showAddCardForm();
        }

        btnSave.setOnClickListener(v -> saveCard());
        btnRemove.setOnClickListener(v -> removeCard());
    }

    /**
     * A missing key yields "", so a fresh or cleared file counts as no card.
     */
    private boolean hasLinkedCard() {
        String cardNum = prefs.getString("card_number", "");
        return !TextUtils.isEmpty(cardNum);
    }

    /**
     * Drops any "cvv" entry and cuts a number longer than four characters to its last four, e.g.
     * "4111111111111111" becomes "1111"; with four or fewer characters and no cvv stored, nothing
     * is written.
     */
    private void reduceStoredCardData() {
        String cardNum = prefs.getString("card_number", "");
        if (cardNum.length() > 4 || prefs.contains("cvv")) {
            SharedPreferences.Editor editor = prefs.edit().remove("cvv");
            if (cardNum.length() > 4) {
                editor.putString("card_number", cardNum.substring(cardNum.length() - 4));
            }
            editor.apply();
        }
    }

    private void showExistingCard() {
        cardDetailsContainer.setVisibility(View.VISIBLE);
        noCardContainer.setVisibility(View.GONE);

        // The mask below takes the last four characters, so the stored number needs at least four;
        // a saved one is exactly four, so the suffix is all of it.
        String cardNum = prefs.getString("card_number", "");
        String cardholder = prefs.getString("cardholder_name", "");
        String expiry = prefs.getString("expiry", "");

        // Show masked card number
        String masked = "**** **** **** " + cardNum.substring(cardNum.length() - 4);
        TextView tvCardNumber = getView().findViewById(R.id.tv_saved_card_number);
        TextView tvCardholder = getView().findViewById(R.id.tv_saved_cardholder);
        TextView tvExpiry = getView().findViewById(R.id.tv_saved_expiry);

        if (tvCardNumber != null) tvCardNumber.setText(masked);
        if (tvCardholder != null) tvCardholder.setText(cardholder);
        if (tvExpiry != null) tvExpiry.setText(expiry);
    }

    private void showAddCardForm() {
        cardDetailsContainer.setVisibility(View.GONE);
        noCardContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the fields in order and stops at the first failure, marking only that input: a
     * trimmed number of at least 13 characters, a non-empty name, an expiry of two digits, a slash
     * and two digits ("07/27" passes, "7/27" fails), and a CVV of at least three characters.
     */
    private void saveCard() {
        String cardNumber = inputCardNumber.getText().toString().trim();
        String cardholder = inputCardholder.getText().toString().trim();
        String expiry = inputExpiry.getText().toString().trim();
        String cvv = inputCvv.getText().toString().trim();

        // Basic validation
        if (TextUtils.isEmpty(cardNumber) || cardNumber.length() < 13) {
            inputCardNumber.setError("Valid card number required");
            return;
        }
        if (TextUtils.isEmpty(cardholder)) {
            inputCardholder.setError("Cardholder name required");
            return;
        }
        if (TextUtils.isEmpty(expiry) || !expiry.matches("\\d{2}/\\d{2}")) {
            inputExpiry.setError("Valid expiry required (MM/YY)");
            return;
        }
        if (TextUtils.isEmpty(cvv) || cvv.length() < 3) {
            inputCvv.setError("Valid CVV required");
            return;
        }

        // Save to SharedPreferences
        prefs.edit()
                .putString("card_number", cardNumber.substring(cardNumber.length() - 4))
                .putString("cardholder_name", cardholder)
                .putString("expiry", expiry)
                .remove("cvv")
                .apply();

        // The CVV is only validated, never stored. showExistingCard sees the new values at once
        // because apply updates the in-memory preferences before the disk write.
        Toast.makeText(requireContext(), "Card linked successfully!", Toast.LENGTH_SHORT).show();
        showExistingCard();
    }

    private void removeCard() {
        // clear removes every key, name and expiry included, so hasLinkedCard and WalletFragment
        // both see no card afterwards.
        prefs.edit().clear().apply();
        Toast.makeText(requireContext(), "Card removed", Toast.LENGTH_SHORT).show();
        showAddCardForm();
    }
}
