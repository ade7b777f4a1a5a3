/*
 * Shows a spending summary: once its view exists it binds the labels and the category list, then
 * requests insights for the "week" period through the shared API service. A successful reply fills
 * the total, the trend lines, the category rows and three tips. A failed call shows a toast, while
 * an error status or empty body leaves the screen as laid out. The category adapter is built
 * before the request is sent, because displayInsights notifies it.
 */
package com.velnevan.app.ui.insights;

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

import com.velnevan.app.R;
import com.velnevan.app.adapter.CategoryBreakdownAdapter;
import com.velnevan.app.api.ApiClient;
import com.velnevan.app.api.ApiService;
import com.velnevan.app.api.models.SpendingInsight;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InsightsFragment extends Fragment {

    private TextView tvTotalSpent;
    private TextView tvTrend;
    private TextView tvTrendAmount;
    private RecyclerView rvCategories;
    private RecyclerView rvMerchants;
    private TextView tvTip1;
    private TextView tvTip2;
    private TextView tvTip3;

    private CategoryBreakdownAdapter categoryAdapter;
    /**
     * Handed to the adapter in setupRecyclerView and afterwards only cleared and refilled, never
     * reassigned.
     */
    private List<SpendingInsight.CategoryBreakdown> categories = new ArrayList<>();
    private ApiService apiService;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_insights, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvTotalSpent = view.findViewById(R.id.tv_total_spent);
        tvTrend = view.findViewById(R.id.tv_trend);
        tvTrendAmount = view.findViewById(R.id.tv_trend_amount);
        rvCategories = view.findViewById(R.id.rv_categories);
        rvMerchants = view.findViewById(R.id.rv_merchants);
        tvTip1 = view.findViewById(R.id.tv_tip1);
        tvTip2 = view.findViewById(R.id.tv_tip2);
        tvTip3 = view.findViewById(R.id.tv_tip3);

        apiService = ApiClient.get();

        setupRecyclerView();
        loadInsights("week");
    }

    private void setupRecyclerView() {
        categoryAdapter = new CategoryBreakdownAdapter(categories);
        rvCategories.setLayoutManager(new LinearLayoutManager(getContext()));
        rvCategories.setAdapter(categoryAdapter);
    }

    private void loadInsights(String period) {
        // Retrofit runs the call in the background and, on Android, delivers both callbacks on the
        // main thread, so they can set views directly.
        apiService.getSpendingInsights(period).enqueue(new Callback<SpendingInsight>() {
            @Override
            public void onResponse(@NonNull Call<SpendingInsight> call, @NonNull Response<SpendingInsight> response) {
                // An error status such as 404, or a successful reply without a body, falls through
                // silently: no toast and no change to the views.
                if (response.isSuccessful() && response.body() != null) {
                    SpendingInsight insight = response.body();
                    displayInsights(insight);
                }
            }

            @Override
            public void onFailure(@NonNull Call<SpendingInsight> call, @NonNull Throwable t) {
                // A screen closed meanwhile has no context for the toast.
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Failed to load insights", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void displayInsights(SpendingInsight insight) {
        // Two decimals with a dollar sign in the default locale, so 1234.5 shows as "$1234.50",
        // with no grouping separator.
        tvTotalSpent.setText(String.format("$%.2f", insight.getTotalSpent()));

        // Display trends
        if (insight.getTrends() != null) {
            String trend = insight.getTrends().getTrend();
            double changeAmount = insight.getTrends().getChangeAmount();

            // Only the exact strings "up" and "down" pick a direction; any other value, null
            // included, shows the stable text, and with no trends object both labels keep their
            // layout text. For "down" the amount is made positive, so a change of -12.5 or 12.5
            // both read "-$12.50 from last week".
            if ("up".equals(trend)) {
                tvTrend.setText("↑ Spending up");
                tvTrendAmount.setText(String.format("+$%.2f from last week", changeAmount));
            } else if ("down".equals(trend)) {
                tvTrend.setText("↓ Spending down");
                tvTrendAmount.setText(String.format("-$%.2f from last week", Math.abs(changeAmount)));
            } else {
                tvTrend.setText("→ Spending stable");
                tvTrendAmount.setText("Similar to last week");
            }
        }

        // Display categories
        if (insight.getCategoryBreakdown() != null) {
            // Refilled in place, since the adapter was built with this same list;
            // notifyDataSetChanged then rebinds every row. A null breakdown keeps the previous
            // rows.
            categories.clear();
            categories.addAll(insight.getCategoryBreakdown());
            categoryAdapter.notifyDataSetChanged();
        }

        // Display tips
        List<String> tips = insight.getTips();
        // With fewer than three tips none of the three views is updated, and tips past the third
        // are ignored, so of five tips only the first three show.
        if (tips != null && tips.size() >= 3) {
            tvTip1.setText(tips.get(0));
            tvTip2.setText(tips.get(1));
            tvTip3.setText(tips.get(2));
        }
    }
}
