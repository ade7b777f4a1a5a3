/*
 * Shows the wallet's balance, id, currency and status plus the linked card's masked number, with
 * buttons for the funding dialog and the linked-card overlay. loadWallet asks the details endpoint
 * first; a non-2xx answer, empty body or network failure falls through to the balance endpoint,
 * and a failure there to the values saved by WalletManager with a zero balance. Both successful
 * answers go through bindBalance. The card line is read at view creation and again on each
 * activity back stack change, through a listener added in onViewCreated and removed in
 * onDestroyView.
 */
package com.velnevan.app.ui.wallet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velnevan.app.MainActivity;
import com.velnevan.app.R;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.sudo.WalletManager;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WalletFragment extends Fragment {

    private static final String TAG = "WalletFragment";

    private TextView balanceText, walletId, walletCurrency, walletStatus, tvLinkedCardStatus;
    private ProgressBar loading;
    private View errorView;
    /**
     * Supplies the saved id, currency and status used only by the last fallback,
     * showSavedOrDefaultWallet.
     */
    private WalletManager walletManager;
    /**
     * The linked-card screen is an overlay above the pager, so this page is not resumed when it
     * closes; every change of the activity's back stack reads the card status again.
     */
    private final FragmentManager.OnBackStackChangedListener overlayListener = this::updateLinkedCardStatus;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        walletManager = WalletManager.getInstance(requireContext());

        balanceText = view.findViewById(R.id.balance_amount);
        walletId = view.findViewById(R.id.wallet_id);
        walletCurrency = view.findViewById(R.id.wallet_currency);
        walletStatus = view.findViewById(R.id.wallet_status);
        tvLinkedCardStatus = view.findViewById(R.id.tv_linked_card_status);
        loading = view.findViewById(R.id.wallet_loading);
        errorView = view.findViewById(R.id.wallet_error);

        // Fund Wallet button -> opens fund dialog
        view.findViewById(R.id.btn_fund).setOnClickListener(v -> {
            FundWalletDialog dialog = new FundWalletDialog();
            // A successful payment in the dialog calls back here, and the reload makes the balance
            // include the top-up.
            dialog.setOnFundCompleteListener(() -> loadWallet());
            dialog.show(getParentFragmentManager(), "fund_wallet");
        });

        // Manage Card button -> opens linked card fragment
        view.findViewById(R.id.btn_manage_card).setOnClickListener(v -> {
            // This only runs when hosted by MainActivity. The shared container is made visible and
            // clickable so the overlay shows above the pager and takes the touches aimed at it
            // instead of the views beneath.
            if (getActivity() instanceof MainActivity) {
                View container = getActivity().findViewById(R.id.fragment_container);
                container.setVisibility(View.VISIBLE);
                container.setClickable(true);
                LinkedCardFragment cardFragment = new LinkedCardFragment();
                // Adding to the back stack lets Back pop the overlay; that pop is a back stack
                // change, which fires overlayListener and refreshes the card line.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, cardFragment)
                        .addToBackStack("linked_card")
                        .commit();
            }
        });

        // The card status is read here and again whenever the overlay changes.
        updateLinkedCardStatus();
        loadWallet();
        // The listener sits on the activity's manager, which outlives this view, so it is removed
        // in onDestroyView before these labels go away.
        requireActivity().getSupportFragmentManager().addOnBackStackChangedListener(overlayListener);
    }

    @Override
    public void onDestroyView() {
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(overlayListener);
        super.onDestroyView();
    }

    /**
     * Reads the file and key LinkedCardFragment writes and masks the last four characters, e.g.
     * "1111" shows as "**** **** **** 1111"; an empty or missing number shows "No card linked".
     */
    private void updateLinkedCardStatus() {
        String cardNum = requireContext().getSharedPreferences("velnevan_linked_card", android.content.Context.MODE_PRIVATE)
                .getString("card_number", "");
        if (!TextUtils.isEmpty(cardNum)) {
            String masked = "**** **** **** " + cardNum.substring(cardNum.length() - 4);
            tvLinkedCardStatus.setText(masked);
        } else {
            tvLinkedCardStatus.setText("No card linked");
        }
    }

    /**
     * The spinner is shown and the error view hidden before the first request. On this path only a
     * success hides the spinner; every other outcome leaves it to loadWalletBalance, which hides
     * it in both callbacks.
     */
    private void loadWallet() {
        loading.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        // Try wallet details first
        ApiClient.get().getWalletDetails().enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // A 2xx answer with a null body also falls back, since bindBalance needs a body to
                // read.
                if (response.isSuccessful() && response.body() != null) {
                    loading.setVisibility(View.GONE);
                    bindBalance(response.body());
                } else {
                    // Fallback to balance endpoint
                    loadWalletBalance();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                loadWalletBalance();
            }
        });
    }

    private void loadWalletBalance() {
        ApiClient.get().getWalletBalance().enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                loading.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    bindBalance(response.body());
                } else {
                    showSavedOrDefaultWallet();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                loading.setVisibility(View.GONE);
                showSavedOrDefaultWallet();
            }
        });
    }

    /**
     * No balance is known on this path, so it always shows "$0.00". The saved id is cut to its
     * first 12 characters plus "...", e.g. a 20-character id shows 12 then "..."; an empty id
     * shows a placeholder instead.
     */
    private void showSavedOrDefaultWallet() {
        String savedId = walletManager.getWalletId();
        String savedCurrency = walletManager.getCurrency();
        String savedStatus = walletManager.getStatus();

        balanceText.setText("$0.00");
        walletId.setText(savedId.isEmpty() ? "Wallet initializing..." : savedId.substring(0, Math.min(12, savedId.length())) + "...");
        walletCurrency.setText(savedCurrency);
        walletStatus.setText(savedStatus);
    }

    /**
     * Reads the body only as a Map; each field is taken from the top level first and, when that is
     * null and a nested "data" map exists, from there. A numeric balance shows two decimals (12.5
     * gives "$12.50"), a numeric string is parsed the same way ("7" gives "$7.00"), a string that
     * does not parse is shown as is, and anything else gives "$0.00".
     */
    private void bindBalance(Object body) {
        if (body instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) body;

            // Balance may be top-level or nested under "data"
            Object balanceObj = data.get("balance");
            if (balanceObj == null && data.containsKey("data")) {
                Object dataObj = data.get("data");
                if (dataObj instanceof Map) {
                    balanceObj = ((Map<String, Object>) dataObj).get("balance");
                }
            }
            if (balanceObj instanceof Number) {
                double bal = ((Number) balanceObj).doubleValue();
                balanceText.setText(String.format("$%.2f", bal));
            } else if (balanceObj instanceof String) {
                try {
                    double bal = Double.parseDouble((String) balanceObj);
                    balanceText.setText(String.format("$%.2f", bal));
                } catch (NumberFormatException e) {
                    balanceText.setText(balanceObj.toString());
                }
            } else {
                balanceText.setText("$0.00");
            }

            // Wallet ID
            Object idObj = data.get("id");
            if (idObj == null && data.containsKey("data")) {
                Object dataObj = data.get("data");
                if (dataObj instanceof Map) {
                    idObj = ((Map<String, Object>) dataObj).get("id");
                }
            }
            // The id is cut to its first eight characters plus "...", e.g. "abcdef123456" shows
            // "abcdef12..."; an absent id shows an em dash.
            walletId.setText(idObj != null ? idObj.toString().substring(0, Math.min(8, idObj.toString().length())) + "..." : "\u2014");

            // Currency
            Object currObj = data.get("currency");
            if (currObj == null && data.containsKey("data")) {
                Object dataObj = data.get("data");
                if (dataObj instanceof Map) {
                    currObj = ((Map<String, Object>) dataObj).get("currency");
                }
            }
            // When absent at both levels, currency defaults to "AUD" and, below, status to
            // "Active".
            walletCurrency.setText(currObj != null ? currObj.toString() : "AUD");

            // Status
            Object statusObj = data.get("status");
            if (statusObj == null && data.containsKey("data")) {
                Object dataObj = data.get("data");
                if (dataObj instanceof Map) {
                    statusObj = ((Map<String, Object>) dataObj).get("status");
                }
            }
            walletStatus.setText(statusObj != null ? statusObj.toString() : "Active");

        } else {
            // Raw response - just show default
            balanceText.setText("$0.00");
            // A body that is not a Map gets fixed placeholders.
            walletId.setText("\u2014");
            walletCurrency.setText("\u2014");
            walletStatus.setText("Active");
        }
    }

    /**
     * errorView is cast to TextView, so the wallet_error view must be one.
     */
    private void showError(String msg) {
        errorView.setVisibility(View.VISIBLE);
        ((TextView) errorView).setText(msg);
    }
}
