/*
 * Shows round-up savings: the configured rounding target, multiplier and running total, plus a
 * list of round-up transactions with a sum for the current month. loadData sends two independent
 * requests, one for the configuration and one for the transactions, and each callback fills only
 * its own views, so they may finish in either order. A swipe-to-refresh gesture reruns both, but
 * only the transactions request stops the spinner. The this-month figure is computed on the device
 * from the returned transactions.
 */
package com.velnevan.app.ui.savings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnevan.app.R;
import com.velnevan.app.adapter.RoundUpTransactionAdapter;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.ApiService;
import com.velnevan.app.api.models.RoundUpConfig;
import com.velnevan.app.api.models.RoundUpTransaction;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SavingsFragment extends Fragment {

    private TextView tvTotalSaved;
    private TextView tvThisMonth;
    private TextView tvRoundUpTo;
    private TextView tvMultiplier;
    private RecyclerView rvTransactions;
    private SwipeRefreshLayout swipeRefresh;

    private RoundUpTransactionAdapter adapter;
    /**
     * Shared with the adapter from setupRecyclerView on; each transactions reply refills it in
     * place and calculateThisMonthSavings reads it right after.
     */
    private List<RoundUpTransaction> transactions = new ArrayList<>();
    private ApiService apiService;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_savings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvTotalSaved = view.findViewById(R.id.tv_total_saved);
        tvThisMonth = view.findViewById(R.id.tv_this_month);
        tvRoundUpTo = view.findViewById(R.id.tv_round_up_to);
        tvMultiplier = view.findViewById(R.id.tv_multiplier);
        rvTransactions = view.findViewById(R.id.rv_roundup_transactions);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);

        apiService = ApiClient.get();

        setupRecyclerView();
        setupSwipeRefresh();
        loadData();
    }

    private void setupRecyclerView() {
        adapter = new RoundUpTransactionAdapter(transactions);
        rvTransactions.setLayoutManager(new LinearLayoutManager(getContext()));
        rvTransactions.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        // A pull while a load is still pending sends fresh requests rather than waiting for the
        // earlier ones.
        swipeRefresh.setOnRefreshListener(this::loadData);
    }

    private void loadData() {
        loadConfig();
        loadTransactions();
    }

    private void loadConfig() {
        apiService.getRoundUpConfig().enqueue(new Callback<RoundUpConfig>() {
            @Override
            public void onResponse(@NonNull Call<RoundUpConfig> call, @NonNull Response<RoundUpConfig> response) {
                if (response.isSuccessful() && response.body() != null) {
                    RoundUpConfig config = response.body();
                    // Total and rounding target use two decimals, the multiplier one: a multiplier
                    // of 2 shows as "2.0x" and a target of 1 as "$1.00".
                    tvTotalSaved.setText(String.format("$%.2f", config.getTotalSaved()));
                    tvRoundUpTo.setText(String.format("$%.2f", config.getRoundUpToNearest()));
                    tvMultiplier.setText(String.format("%.1fx", config.getMultiplier()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<RoundUpConfig> call, @NonNull Throwable t) {
                // A screen closed meanwhile has no context for the toast.
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Failed to load savings config", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadTransactions() {
        // The arguments 1 and 50 are fixed, so every refresh sends the same request, and the month
        // total below sums only the transactions this reply contains.
        apiService.getRoundUpTransactions(1, 50).enqueue(new Callback<List<RoundUpTransaction>>() {
            @Override
            public void onResponse(@NonNull Call<List<RoundUpTransaction>> call, @NonNull Response<List<RoundUpTransaction>> response) {
                // Cleared first in both callbacks, so the spinner stops on success, on an error
                // status and on a failed call alike.
                swipeRefresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    transactions.clear();
                    transactions.addAll(response.body());
                    adapter.notifyDataSetChanged();

                    // Calculate this month total
                    double thisMonth = calculateThisMonthSavings(transactions);
                    tvThisMonth.setText(String.format("$%.2f", thisMonth));
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<RoundUpTransaction>> call, @NonNull Throwable t) {
                swipeRefresh.setRefreshing(false);
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Failed to load transactions", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds getTotalSaved for the items whose created_at (an ISO time in UTC) falls in the device's
     * current calendar month. An empty list gives 0.0, shown as "$0.00". Items of this month
     * saving 0.40 and 0.75 give 1.15, shown as "$1.15"; older ones are left out.
     */
    private double calculateThisMonthSavings(List<RoundUpTransaction> transactions) {
        // Parsing with a ParsePosition returns null instead of throwing and reads only up to the
        // seconds, so trailing text such as fractional seconds or a Z is ignored.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Unlike iso, this formatter keeps the device's default time zone, so the current month
        // and each item's month are both taken in local time; on a device two hours ahead of UTC,
        // an item stamped 23:30 UTC on a month's last day counts toward the next month.
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM", Locale.US);
        String thisMonth = month.format(new Date());
        return transactions.stream()
                .filter(t -> {
                    Date created = t.getCreatedAt() == null ? null : iso.parse(t.getCreatedAt(), new ParsePosition(0));
                    // Comparing "yyyy-MM" strings also checks the year, so the same month a year
                    // earlier is excluded; a null or unparsable created_at is dropped rather than
                    // counted.
                    return created != null && month.format(created).equals(thisMonth);
                })
                .mapToDouble(RoundUpTransaction::getTotalSaved)
                .sum();
    }
}
