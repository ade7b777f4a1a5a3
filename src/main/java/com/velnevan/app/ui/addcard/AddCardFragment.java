/*
 * Reads a cardholder name, required, plus optional country, state, city and currency, and builds a
 * SudoCardRequest. SudoCardManager creates the card on a single worker thread. The result is
 * posted back to the main thread, which re-enables the button and shows a toast. On success it
 * also clears the name and switches the pager to position 0. The button stays disabled while a
 * request is running, so one tap makes one card.
 */
package com.velnevan.app.ui.addcard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velnevan.app.MainActivity;
import com.velnevan.app.R;
import com.velnevan.app.sudo.SudoCard;
import com.velnevan.app.sudo.SudoCardManager;
import com.velnevan.app.sudo.SudoCardRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Add Card tab: a form for a new virtual card. The card is created off the main thread, as
 * CardDetailFragment does, and on success the Cards tab is shown.
 */
public class AddCardFragment extends Fragment {

    /**
     * One thread runs the requests one at a time; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextInputEditText nameInput, countryInput, stateInput, cityInput, currencyInput;
    private TextInputLayout nameLayout;
    private View submitBtn;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameInput = view.findViewById(R.id.input_cardholder_name);
        nameLayout = view.findViewById(R.id.input_cardholder_name_layout);
        countryInput = view.findViewById(R.id.input_country);
        stateInput = view.findViewById(R.id.input_state);
        cityInput = view.findViewById(R.id.input_city);
        currencyInput = view.findViewById(R.id.input_currency);
        submitBtn = view.findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(v -> submit());
    }

    private void submit() {
        String name = text(nameInput);
        // Null means empty or only spaces, as text returns for blank fields.
        if (name == null) {
            nameLayout.setError("Cardholder name is required");
            return;
        }
        // Clears an error left from an earlier failed attempt.
        nameLayout.setError(null);

        SudoCardRequest request = new SudoCardRequest.Builder()
                .cardholderName(name)
                .country(text(countryInput))
                .state(text(stateInput))
                .city(text(cityInput))
                .currency(text(currencyInput))
                .build();

        // Both result paths re-enable the button, so it stays off only while the request runs.
        submitBtn.setEnabled(false);
        // Looked up on the main thread, because requireContext throws once the fragment is
        // detached, which may have happened by the time the worker runs.
        SudoCardManager cardManager = SudoCardManager.getInstance(requireContext());
        executor.execute(() -> {
            try {
                SudoCard card = cardManager.createCard(request);
                mainHandler.post(() -> {
                    // The fragment may have been removed while the request ran; touching its views
                    // or context then would fail.
                    if (!isAdded()) return;
                    submitBtn.setEnabled(true);
                    Toast.makeText(getContext(), "Card created: " + card.getMaskedNumber(), Toast.LENGTH_SHORT).show();
                    // Only the name is cleared; the optional fields keep their values for the next
                    // card.
                    nameInput.setText("");
                    // Position 0 is the Cards tab, where the new card appears.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).getViewPager().setCurrentItem(0, true);
                    }
                });
            } catch (Exception e) {
                // Any failure, including SudoApiException, is shown as its message.
                mainHandler.post(() -> {
                    if (!isAdded()) return;
                    submitBtn.setEnabled(true);
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /** The trimmed text, or null when the field is empty, so toMap leaves the key out. */
    private static String text(TextInputEditText input) {
        // getText can be null, so that case is treated as empty.
        String value = input.getText() != null ? input.getText().toString().trim() : "";
        return TextUtils.isEmpty(value) ? null : value;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running task may still finish, but its posted callback then stops at the isAdded
        // check.
        executor.shutdown();
    }
}
