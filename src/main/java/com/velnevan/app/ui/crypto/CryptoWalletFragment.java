/*
 * Fetches the user's crypto wallet from the backend and shows its total value, shortened address,
 * network and per-asset balances, with loading, error and empty states. onViewCreated binds the
 * views, wires the buttons and starts the first load. loadWallet runs from that first start, from
 * the retry button and after a successful deposit from FundUSDCDialog, and hands its result to
 * displayWallet or showError. Copying the address sends its own wallet request because the screen
 * holds only the shortened form. Each async callback checks isAdded before it touches views or the
 * context.
 */
package com.velnevan.app.ui.crypto;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevan.app.R;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.ApiService;
import com.velnevan.app.api.models.CryptoBalance;
import com.velnevan.app.api.models.CryptoWallet;
import com.velnevan.app.coinbase.CoinbaseManager;
import com.velnevan.app.coinbase.FundUSDCDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CryptoWalletFragment extends Fragment {

    private static final String TAG = "CryptoWalletFragment";

    private TextView tvTotalValue;
    private TextView tvWalletAddress;
    private TextView tvNetwork;
    private RecyclerView rvBalances;
    private CryptoBalanceAdapter adapter;
    private ProgressBar loading;
    private View errorView;
    private View emptyView;
    private CoinbaseManager coinbaseManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crypto_wallet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coinbaseManager = CoinbaseManager.getInstance(requireContext());

        tvTotalValue = view.findViewById(R.id.tv_total_value);
        tvWalletAddress = view.findViewById(R.id.tv_wallet_address);
        tvNetwork = view.findViewById(R.id.tv_network);
        rvBalances = view.findViewById(R.id.rv_crypto_balances);
        loading = view.findViewById(R.id.crypto_loading);
        errorView = view.findViewById(R.id.crypto_error);
        emptyView = view.findViewById(R.id.crypto_empty);

        // Starts with an empty list so the RecyclerView has an adapter before the first response
        // arrives; displayWallet later swaps in the real balances.
        adapter = new CryptoBalanceAdapter(new ArrayList<>());
        rvBalances.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvBalances.setAdapter(adapter);

        // Copy address button
        view.findViewById(R.id.btn_copy_address).setOnClickListener(v -> copyAddress());

        // Deposit button - opens the USDC funding dialog
        view.findViewById(R.id.btn_deposit).setOnClickListener(v -> {
            FundUSDCDialog dialog = new FundUSDCDialog();
            // The reported amount and hash are not used; the wallet is simply reloaded so the new
            // balance comes from the server.
            dialog.setOnFundSuccessListener((amount, txHash) -> {
                // Refresh wallet after successful deposit
                loadWallet();
            });
            // Uses the child fragment manager so the dialog belongs to this fragment rather than
            // to the activity.
            dialog.show(getChildFragmentManager(), "fund_usdc");
        });

        // Send button - not available yet
        view.findViewById(R.id.btn_send).setOnClickListener(v -> {
            Toast.makeText(requireContext(), "Send feature coming soon", Toast.LENGTH_SHORT).show();
        });

        // Retry button
        view.findViewById(R.id.btn_retry).setOnClickListener(v -> loadWallet());

        loadWallet();
    }

    private void loadWallet() {
        // Resets the status views before each request: the spinner shows and the error and empty
        // views hide. The list is left alone, so on a retry the old balances stay visible until
        // new ones arrive.
        loading.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        ApiService api = ApiClient.get();

        api.getCryptoWallet().enqueue(new Callback<CryptoWallet>() {
            @Override
            public void onResponse(Call<CryptoWallet> call, Response<CryptoWallet> response) {
                // The response can arrive after the fragment is detached; stopping here keeps it
                // from updating a screen that is gone.
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);

                // A non-2xx status and an empty body both count as failure; only a parsed wallet
                // reaches displayWallet.
                if (response.isSuccessful() && response.body() != null) {
                    CryptoWallet wallet = response.body();
                    displayWallet(wallet);
                } else {
                    showError("Failed to load wallet");
                }
            }

            @Override
            public void onFailure(Call<CryptoWallet> call, Throwable t) {
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                // If the throwable has no message, the concatenation shows "Network error: null".
                showError("Network error: " + t.getMessage());
            }
        });
    }

    private void displayWallet(CryptoWallet wallet) {
        tvTotalValue.setText(wallet.getTotalValueFormatted());
        tvWalletAddress.setText(formatAddress(wallet.getAddress()));
        // The network name is upper-cased for display, and a missing one falls back to BASE.
        tvNetwork.setText(wallet.getNetwork() != null ? wallet.getNetwork().toUpperCase() : "BASE");

        List<CryptoBalance> balances = wallet.getBalances();
        // A null balances list and an empty one are handled alike: the list hides, the empty view
        // shows, and the adapter keeps its previous data.
        if (balances == null || balances.isEmpty()) {
            rvBalances.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            adapter.updateData(balances);
            rvBalances.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The error view is shown here and never hidden here; loadWallet hides it at the start of the
     * next attempt. The message view is looked up inside errorView and skipped if the layout has
     * none.
     */
    private void showError(String message) {
        errorView.setVisibility(View.VISIBLE);
        TextView errorMsg = errorView.findViewById(R.id.error_message);
        if (errorMsg != null) {
            errorMsg.setText(message);
        }
    }

    /**
     * Fetches the wallet again to get the full address, because the screen shows only the
     * shortened one, then puts it on the clipboard under the label Crypto Address. Network
     * failures, error statuses and a null body give no feedback.
     */
    private void copyAddress() {
        // Get the address from API
        ApiService api = ApiClient.get();
        api.getCryptoWallet().enqueue(new Callback<CryptoWallet>() {
            @Override
            public void onResponse(Call<CryptoWallet> call, Response<CryptoWallet> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    String address = response.body().getAddress();
                    ClipboardManager clipboard = (ClipboardManager)
                            requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Crypto Address", address);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(requireContext(), "Address copied", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CryptoWallet> call, Throwable t) {
                // Ignore
            }
        });
    }

    private String formatAddress(String address) {
        // Addresses shorter than 12 characters are shown whole, and null becomes empty text.
        if (address == null || address.length() < 12) return address != null ? address : "";
        // Keeps the first 6 and last 4 characters, so a 42-character address becomes 6 + 3 + 4 =
        // 13 characters.
        return address.substring(0, 6) + "..." + address.substring(address.length() - 4);
    }

    /**
     * Shows a dialog with the full address and the network, using the same BASE fallback as
     * displayWallet. Its Copy button runs copyAddress, which fetches the wallet once more.
     */
    private void showDepositInfo() {
        ApiService api = ApiClient.get();
        api.getCryptoWallet().enqueue(new Callback<CryptoWallet>() {
            @Override
            public void onResponse(Call<CryptoWallet> call, Response<CryptoWallet> response) {
                // requireContext below throws when the fragment is not attached, so the callback
                // stops first.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    CryptoWallet wallet = response.body();
                    String msg = "Send crypto to:\n\n" +
                            wallet.getAddress() + "\n\n" +
                            "Network: " + (wallet.getNetwork() != null ? wallet.getNetwork().toUpperCase() : "BASE");

                    new AlertDialog.Builder(requireContext())
                            .setTitle("Deposit Address")
                            .setMessage(msg)
                            .setPositiveButton("Copy", (dialog, which) -> copyAddress())
                            .setNegativeButton("Close", null)
                            .show();
                }
            }

            @Override
            public void onFailure(Call<CryptoWallet> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Failed to load address", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
